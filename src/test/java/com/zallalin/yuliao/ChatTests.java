package com.zallalin.yuliao;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/** Helpers shared by the chat, hall and call tests: users on the stand-ins and what a screen shows. */
public final class ChatTests {

    private ChatTests() {
    }

    /** A user on the backend stand-in with a name, a sex and a gold balance; gives its id. */
    public static String user(String name, String sex, int gold, String... more) {
        Map<String, String> fields = new HashMap<>();
        fields.put("name", name);
        fields.put("sex", sex);
        fields.put("goldcoin", String.valueOf(gold));
        // Extra fields come as key, value pairs; a trailing key without a value is ignored, e.g.
        // user("A", "1", 100, "vip", "1").
        for (int i = 0; i + 1 < more.length; i += 2) {
            fields.put(more[i], more[i + 1]);
        }
        return BackendServer.addUser(fields);
    }

    /** Sets one field of a stand-in user. */
    public static void set(String userId, String key, String value) {
        Map<String, String> fields = new HashMap<>();
        fields.put(key, value);
        BackendServer.setUser(userId, fields);
    }

    /** Row i of a list, as its adapter draws it. */
    public static View row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row, so no recycled state leaks into
        // the result.
        return list.getAdapter().getView(i, null, list);
    }

    /** All texts under a view, joined by "|". */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** All texts of the newest dialog, or "" when none was shown. */
    public static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed counts as none, so this returns "".
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Clicks the view with the given id in the newest dialog. */
    public static void clickInDialog(int id) {
        // Throws a NullPointerException if no dialog was shown or the id is not in it.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id).performClick();
    }

    private static void collect(View view, StringBuilder out) {
        // A GONE or INVISIBLE view hides its whole subtree, so its texts are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Every text is followed by "|", the last one too: "Hi|OK|".
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
