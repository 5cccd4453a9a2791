/*
 * Checks the dialogs HomeActivity shows on start, which depend on the user's sex and on saved
 * flags. A man's first three starts each show a numbered picture and grant gold through
 * /user!firstSendGold.htm. A woman instead gets a dialog that opens MakeMomeyWebViewActivity. Once
 * hongbaotip is set on the backend and the user logs in again, a red packet prompt follows that
 * opens the system messages.
 */
package com.zallalin.yuliao.activity;

import static com.zallalin.yuliao.ChatTests.clickInDialog;
import static com.zallalin.yuliao.ChatTests.dialogTexts;
import static com.zallalin.yuliao.ChatTests.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.msg.MsgSysActivity;
import com.zallalin.yuliao.activity.web.MakeMomeyWebViewActivity;
import com.zallalin.yuliao.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

public class HomeMoneyAlertTest extends AppTestBase {

    /**
     * Dialogs appear once background answers come in, so this polls until the latest dialog is
     * showing and holds the wanted view, then returns it.
     */
    private static Dialog dialogWith(int id) throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void manIsGivenFreeGoldOnHisFirstThreeStartsThenToldOfHisRedPacket() throws Exception {
        // The tests pair login's third argument "1" with the man and "0" with the woman.
        UserInfo me = login("13800000001", "小明", "1");
        int[] pictures = {R.drawable.login_alert_male1, R.drawable.login_alert_male2, R.drawable.login_alert_male3};
        // Each start adds 1000 gold: after starts 0, 1 and 2 the record holds 1000, 2000 and 3000,
        // and the expected picture follows the same index.
        for (int start = 0; start < 3; start++) {
            Robolectric.buildActivity(HomeActivity.class).setup();
            Dialog alert = dialogWith(R.id.alert_img);
            ImageView picture = (ImageView) alert.findViewById(R.id.alert_img);
            assertEquals(pictures[start], shadowOf(picture.getDrawable()).getCreatedFromResId());
            assertEquals(String.valueOf(1000 * (start + 1)), BackendServer.user(me.userId).get("goldcoin"));
            // The alert has to close through its yes button before the next start.
            alert.findViewById(R.id.yes_view).performClick();
            assertTrue(!alert.isShowing());
        }

        set(me.userId, "hongbaotip", "1");
        // The flag is changed on the backend, and logging in again lets the client load it.
        relogin("13800000001");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil(() -> dialogTexts().contains("你有一个待领取的红包，是否查看"));
        // Three gold requests in all: the fourth start shows the red packet prompt and grants no
        // more.
        assertEquals(3, BackendServer.requests("/user!firstSendGold.htm").size());
        clickInDialog(R.id.right_btn);
        Intent sys = shadowOf(home).getNextStartedActivity();
        assertEquals(MsgSysActivity.class.getName(), sys.getComponent().getClassName());
        // The prompt's right button opens the system message screen with userid admin.
        assertEquals("admin", sys.getStringExtra("userid"));
    }

    @Test
    public void womanIsShownHowToEarnOnceThenTheRedPacketPrompt() throws Exception {
        UserInfo me = login("13900000002", "小红", "0");
        set(me.userId, "hongbaotip", "1");
        relogin("13900000002");
        // The woman's start shows the earning dialog first, and the red packet prompt follows
        // after it is tapped.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog alert = dialogWith(R.id.open_miji_text);
        alert.findViewById(R.id.open_miji_text).performClick();
        assertEquals(MakeMomeyWebViewActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        waitUntil(() -> dialogTexts().contains("你有一个待领取的红包，是否查看"));
        ShadowDialog.getLatestDialog().dismiss();

        // The second start is checked for dialog texts and gold requests; across both of her
        // starts no free gold is requested.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("", dialogTexts());
        assertEquals(0, BackendServer.requests("/user!firstSendGold.htm").size());
    }
}
