/*
 * Robolectric tests of the invite-reward screen, run against the BackendServer test backend.
 * Friends are registered with an inviter field, the screen is opened, and its header row is
 * checked. WeChat share replies are then fed back through WXEntryActivity, and the backend's
 * request log is checked. The first test reaches the screen from MyMoneyActivity and ends with a
 * friends share. The second completes a show share first, then claims the coins twice to show that
 * the second claim sends no request.
 */
package com.zallalin.yuliao.activity.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.leftmenu.MyMoneyActivity;
import com.zallalin.yuliao.utils.ShareHelper;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.wxapi.WXEntryActivity;
import com.zallalin.yuliao.wxapi.WeChat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

public class ShareActivityTest extends AppTestBase {

    /**
     * Registers a user whose inviter field holds the given id, which is what counts it as that
     * user's invitation.
     */
    private static void invite(String inviter, String name) {
        Map<String, String> friend = new HashMap<>();
        friend.put("name", name);
        friend.put("inviter", inviter);
        BackendServer.addUser(friend);
    }

    /**
     * Callers pass list rows or a dialog's decor view, so the lookup works inside any view tree.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** WeChat reports a share of the given transaction as done. */
    private static void shared(String transaction) {
        // The reply's transaction must equal the id ShareHelper stored when sending, so callers
        // pass that stored id back.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.transaction = transaction;
        WeChat.answer(WXEntryActivity.class, resp);
    }

    @Test
    public void invitedFriendsAndTheShareSheetUpToWeChat() throws Exception {
        String me = login("13800000001", "小明", "1").userId;
        invite(me, "小丽");
        invite(me, "小芳");
        // Reaching the screen through the menu click also exercises the intent MyMoneyActivity
        // builds.
        MyMoneyActivity money = Robolectric.buildActivity(MyMoneyActivity.class).setup().get();
        money.findViewById(R.id.yq_layout).performClick();
        Intent intent = shadowOf(money).getNextStartedActivity();
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.List_View);
        // Child 0 of the list is the header, and the invited friends follow from child 1.
        View header = list.getChildAt(0);
        // The totals arrive asynchronously, so the test waits on the count before reading the rest
        // of the header. With two invites the total is 16000, which is 8000 per friend, the same
        // amount a single invite gives in the second test.
        waitUntil(() -> "2".equals(text(header, R.id.All_Count_Text)));
        assertEquals("16000", text(header, R.id.All_Coin_Text));
        assertEquals("金币", text(header, R.id.flag_text3));
        assertEquals(View.GONE, header.findViewById(R.id.No_Data_Text).getVisibility());
        // Runs the queued main-thread work so the friend rows exist before child 1 is read. 小芳,
        // invited second, is the first row.
        ShadowLooper.idleMainLooper();
        assertEquals("小芳 邀请成功", text(list.getChildAt(1), R.id.Name_Text));
        assertTrue(text(list.getChildAt(1), R.id.Time_Text).matches("\\d\\d:\\d\\d"));

        header.findViewById(R.id.Tips_Image).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        header.findViewById(R.id.Share_WeChat_Friends).performClick();
        // The friends share records its transaction id in shareUtilId, and the simulated reply
        // must echo that id.
        assertTrue(ShareHelper.shareUtilId.startsWith("ShareUtil"));
        shared(ShareHelper.shareUtilId);
        // Exactly one finishShare request shows that the reply reached the backend once.
        waitUntil(() -> BackendServer.requests("/hongbao!finishShare.htm").size() == 1);
    }

    @Test
    public void claimAfterAShowShareThenNothingLeft() throws Exception {
        String me = login("13900000001", "小红", "0").userId;
        invite(me, "小刚");
        // Sends a show share directly, with no screen open. Its reply carries showShareId and
        // leads to one shareShowEnd request.
        ShareHelper.sendWebPage(RuntimeEnvironment.getApplication(), 0, true, null);
        shared(ShareHelper.showShareId);
        waitUntil(() -> BackendServer.requests("/user!shareShowEnd.htm").size() == 1);

        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        View header = ((ListView) activity.findViewById(R.id.List_View)).getChildAt(0);
        // One invite makes 8000 claimable, shown in enable_coin_text.
        waitUntil(() -> "8000".equals(text(header, R.id.enable_coin_text)));
        assertEquals(View.VISIBLE, header.findViewById(R.id.View2).getVisibility());
        assertEquals("1", text(header, R.id.Share_Count_Text));
        assertEquals("Y币", text(header, R.id.flag_text2));

        // The first claim zeroes the claimable amount and adds the 8000 to the Y-coin balance,
        // both on currentUser and on the backend.
        header.findViewById(R.id.Receive_Text2).performClick();
        waitUntil(() -> "0".equals(text(header, R.id.enable_coin_text)));
        assertEquals("你已经成功领取了8000Y币", ShadowToast.getTextOfLatestToast());
        assertEquals("8000", UserInfoHelper.currentUser.yCoin);
        assertEquals("8000", BackendServer.user(me).get("ycoin"));
        // With nothing left to claim, a second click shows the empty dialog instead of sending
        // another recvcoin request, so the log still holds one.
        header.findViewById(R.id.Receive_Text2).performClick();
        assertEquals("当前没有可领取的金币", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.content_text));
        assertEquals(1, BackendServer.requests("/invite!recvcoin.htm").size());
    }
}
