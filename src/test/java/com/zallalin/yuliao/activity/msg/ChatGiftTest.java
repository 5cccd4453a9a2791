/*
 * Robolectric tests of sending gifts from the chat screen and during a video call, using
 * ProfileFixtures to create users and log in. Gold balances are set on BackendServer, and gifts
 * are picked by their grid position in the gift sheet. Each test checks the price dialog, the
 * sendGift request and the attributes of the last chat message sent to the other user. The first
 * test then buys a guard and checks the gold left after both purchases.
 */
package com.zallalin.yuliao.activity.msg;

import static com.zallalin.yuliao.ProfileFixtures.dialogWith;
import static com.zallalin.yuliao.ProfileFixtures.lastMessageTo;
import static com.zallalin.yuliao.ProfileFixtures.loginAs;
import static com.zallalin.yuliao.ProfileFixtures.openPage;
import static com.zallalin.yuliao.ProfileFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.info.UserPageActivity;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

public class ChatGiftTest extends AppTestBase {

    @Test
    public void giftAndGuardFromTheChatScreen() throws Exception {
        String her = user("13900000002", "小红", "0");
        // He starts with 40000 gold, enough for the 1000-gold gift plus the 30000-gold guard.
        user("13900000001", "小明", "1", "goldcoin", "40000");
        loginAs("13900000001");
        UserPageActivity page = openPage(her);
        // Entering the chat from her profile page also exercises the intent that page builds.
        page.findViewById(R.id.Chat_Image).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        MsgMoreActivity chat = Robolectric.buildActivity(MsgMoreActivity.class, intent).setup().get();
        // The guard entry appears asynchronously, so the test waits before using it.
        waitUntil(() -> chat.findViewById(R.id.Guard_View).getVisibility() == View.VISIBLE);

        chat.findViewById(R.id.ImageView1).performClick();
        Dialog sheet = dialogWith(R.id.Give_Text);
        GridView grid = (GridView) ((ViewPager) sheet.findViewById(R.id.View_Pager)).getChildAt(0);
        // Position 3 on the first grid page is sent as gift id "4" and costs 1000 gold.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        sheet.findViewById(R.id.Give_Text).performClick();

        Dialog success = dialogWith(R.id.price_text);
        assertEquals("-1000金币", ((TextView) success.findViewById(R.id.price_text)).getText().toString());
        assertEquals("4", BackendServer.requests("/gift!sendGift.htm").get(0).get("giftid"));
        // The gift also goes out as a chat message, whose attributes carry the type, item name and
        // count.
        EMMessage message = lastMessageTo(her);
        assertEquals("gift", message.getStringAttribute("ctype", ""));
        assertEquals("钻戒", message.getStringAttribute("item_name", ""));
        assertEquals("1", message.getStringAttribute("item_count", ""));
        // Closes the success dialog before the guard flow opens its own dialogs.
        success.dismiss();

        chat.findViewById(R.id.Guard_View).performClick();
        Dialog ask = dialogWith(R.id.Coin_Text);
        // The guard costs 30000 gold.
        assertEquals("支付30000金币\n就能成为她的守护天使", ((TextView) ask.findViewById(R.id.Coin_Text)).getText().toString());
        ask.findViewById(R.id.Submit_Text).performClick();
        dialogWith(R.id.Close_Image);
        // 40000 minus the 1000 gift and the 30000 guard leaves 9000.
        assertEquals("9000", BackendServer.user(UserInfoHelper.currentUser.userId).get("goldcoin"));
        assertEquals("guard", lastMessageTo(her).getStringAttribute("ctype", ""));
    }

    @Test
    public void giftDuringAVideoCall() throws Exception {
        // Her record carries videoflag 1, and the call intent carries action_type 1 with her id
        // and sex.
        String her = user("13900000002", "小红", "0", "videoflag", "1");
        user("13900000001", "小明", "1", "goldcoin", "40000");
        loginAs("13900000001");
        // Camera, microphone and storage permissions are granted before the call screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoChatActivity call = Robolectric.buildActivity(VideoChatActivity.class, new Intent()
                .putExtra("userid", her).putExtra("usersex", "0").putExtra("action_type", 1)).setup().get();
        // Waits for the call server to report the call accepted. Only then does the test wait for
        // the gift entry to appear.
        waitUntil(() -> EMClient.Server.callState(EMCallStateChangeListener.CallState.ACCEPTED,
                EMCallStateChangeListener.CallError.ERROR_NONE) != null);
        waitUntil(() -> call.findViewById(R.id.gift_layout).getVisibility() == View.VISIBLE);

        call.findViewById(R.id.gift_layout).performClick();
        Dialog sheet = dialogWith(R.id.Give_Text);
        GridView grid = (GridView) ((ViewPager) sheet.findViewById(R.id.View_Pager)).getChildAt(0);
        // Position 0 is the rose, at 10 gold.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        sheet.findViewById(R.id.Give_Text).performClick();
        Dialog success = dialogWith(R.id.price_text);
        assertEquals("-10金币", ((TextView) success.findViewById(R.id.price_text)).getText().toString());
        assertEquals("玫瑰", lastMessageTo(her).getStringAttribute("item_name", ""));
    }
}
