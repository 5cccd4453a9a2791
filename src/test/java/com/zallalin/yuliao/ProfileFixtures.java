package com.zallalin.yuliao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.zallalin.yuliao.activity.info.UserPageActivity;
import com.zallalin.yuliao.model.UserInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/** Users on the backend stand-in, logging in as one of them, and opening a profile page, for the profile jobs' tests. */
public final class ProfileFixtures {

    private ProfileFixtures() {
    }

    /** A user on the stand-in (phone is the login name); kv are more of its fields. */
    public static String user(String phone, String name, String sex, String... kv) {
        Map<String, String> fields = new HashMap<>();
        fields.put("username", phone);
        fields.put("name", name);
        fields.put("sex", sex);
        // Extra fields come as key, value pairs; an odd trailing key is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            fields.put(kv[i], kv[i + 1]);
        }
        return BackendServer.addUser(fields);
    }

    /** Logs in as the stand-in's user with this phone through the app's phone login, then to chat. */
    public static UserInfo loginAs(String phone) throws Exception {
        // Chat login needs the user id, which only exists once the phone login has returned the
        // user.
        UserInfo user = AppTestBase.relogin(phone);
        AppTestBase.chatLogin(user.userId);
        return user;
    }

    /** Opens a profile page as the home grids do and waits until it shows the user. */
    public static UserPageActivity openPage(String userId) throws Exception {
        // The extras are the ones the home grids set, so the page behaves as it does when opened
        // from there.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPageActivity.class)
                .putExtra("extra_user_id", userId).putExtra("extra_from_type", "UserPageFromHomeHot");
        return showPage(intent);
    }

    public static UserPageActivity showPage(Intent intent) throws Exception {
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class, intent).setup().get();
        // Either the title or the name being non-empty shows the user's data has loaded, whichever
        // field the page fills first.
        AppTestBase.waitUntil(() -> ((TextView) page.findViewById(R.id.Title_Text)).getText().length()
                + ((TextView) page.findViewById(R.id.Name_Text)).getText().length() > 0);
        return page;
    }

    /** The latest dialog once it holds a view with this id. */
    public static Dialog dialogWith(int id) throws Exception {
        // Waits until the newest dialog is showing and holds the id; dialogs shown earlier are
        // ignored.
        AppTestBase.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The last chat message sent to this user, once there is one. */
    public static EMMessage lastMessageTo(String userId) throws Exception {
        AppTestBase.waitUntil(() -> EMClient.getInstance().chatManager().getConversation(userId) != null);
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userId);
        // Waits only until the conversation exists, so this returns whatever message is last at
        // that moment.
        return conversation.getLastMessage();
    }

    /** The class name of the next activity started from this one. */
    public static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Each call takes one intent off the started queue, so a second call sees the next one;
        // gives null when none was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
