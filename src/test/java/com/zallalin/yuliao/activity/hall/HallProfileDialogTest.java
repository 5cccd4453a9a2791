/*
 * Checks following someone from the hall's profile dialog. A user with a signature posts to the
 * hall; another user opens the hall, taps her avatar and follows her from the dialog. The follow
 * button hides once the follow request has been answered, and the server records her id as the
 * followed user.
 */
package com.zallalin.yuliao.activity.hall;

import static com.zallalin.yuliao.ProfileFixtures.dialogWith;
import static com.zallalin.yuliao.ProfileFixtures.loginAs;
import static com.zallalin.yuliao.ProfileFixtures.user;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.api.MessageApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

public class HallProfileDialogTest extends AppTestBase {

    @Test
    public void followFromTheHallProfileDialog() throws Exception {
        String her = user("13900000002", "小红", "0", "sign", "你好呀");
        loginAs("13900000002");
        MessageApi.sendHallMessage(RuntimeEnvironment.getApplication(), "大家好", "0");
        user("13900000001", "小明", "1");
        loginAs("13900000001");
        HallActivity hall = Robolectric.buildActivity(HallActivity.class).setup().get();
        ListView list = hall.findViewById(R.id.List_View);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // A freshly inflated row is enough, because the avatar's click handler is set when the row
        // is bound.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.Head_Image).performClick();

        // The dialog is looked up by its follow button, View1, which must be visible before the
        // click.
        Dialog profile = dialogWith(R.id.View1);
        assertEquals("小红", ((TextView) profile.findViewById(R.id.Name_Text)).getText().toString());
        assertEquals("你好呀", ((TextView) profile.findViewById(R.id.Sign_Text)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.View1).getVisibility());
        profile.findViewById(R.id.View1).performClick();
        // The button hides only after the server has answered, so the test waits for that before
        // it reads the recorded addfocus request.
        waitUntil(() -> profile.findViewById(R.id.View1).getVisibility() == View.GONE);
        assertEquals(her, BackendServer.requests("/focus!addfocus.htm").get(0).get("userid"));
    }
}
