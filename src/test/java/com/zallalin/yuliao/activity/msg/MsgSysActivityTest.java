/*
 * Robolectric tests of the system message screen, MsgSysActivity, with messages pushed from the
 * admin id through the chat test server before the screen opens. Each row acts on its ctype
 * attribute. url rows open a web page, sysshow rows open a share dialog, and hongbao rows run the
 * red packet flow, which first needs a WeChat binding. The second test completes that binding by
 * building WXEntryActivity with an authorisation result. It then claims the packet and finally
 * receives the packet-content message.
 */
package com.zallalin.yuliao.activity.msg;

import static com.zallalin.yuliao.ChatTests.clickInDialog;
import static com.zallalin.yuliao.ChatTests.dialogTexts;
import static com.zallalin.yuliao.ChatTests.row;
import static com.zallalin.yuliao.ChatTests.set;
import static com.zallalin.yuliao.ChatTests.texts;
import static com.zallalin.yuliao.ThirdPartyLoginTest.wechatAuthResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.web.MakeMomeyWebViewActivity;
import com.zallalin.yuliao.activity.web.SimpleWebViewActivity;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

public class MsgSysActivityTest extends AppTestBase {

    /**
     * System messages come from the "admin" id, so the screen is opened on that conversation.
     */
    private static ActivityController<MsgSysActivity> open() {
        return Robolectric.buildActivity(MsgSysActivity.class, new Intent().putExtra("userid", "admin")).setup();
    }

    @Test
    public void urlAndShowMessagesOpenTheirPagesAndTheShareDialog() throws Exception {
        UserInfo me = login("13800000001", "小明", "1");
        chatLogin(me.userId);
        // With item_url set, this row opens that address in SimpleWebViewActivity under
        // simple_url. The next url message has no item_url and opens MakeMomeyWebViewActivity
        // instead.
        EMClient.Server.receive("admin", null, "新功能上线了", "ctype", "url", "item_name", "帮助",
                "item_url", "http://server.example/help.html");
        EMClient.Server.receive("admin", null, "教你赚钱", "ctype", "url", "item_name", "赚钱秘籍");
        // The sysshow message carries the share label, title, URL and image, and its row shows the
        // label.
        EMClient.Server.receive("admin", null, "你的秀上了推荐", "ctype", "sysshow", "item_id", "12",
                "item_url", "http://server.example/files/gift1.png", "item_share_show", "分享给好友",
                "item_share_title", "看我的秀", "item_share_url", "http://server.example/show/12");
        ActivityController<MsgSysActivity> controller = open();
        MsgSysActivity sys = controller.get();
        ListView list = (ListView) sys.findViewById(R.id.msg_list);
        assertEquals(3, list.getAdapter().getCount());

        assertTrue(texts(row(list, 0)).contains("帮助|新功能上线了|"));
        row(list, 0).findViewById(R.id.msg_url_left).performClick();
        Intent page = shadowOf(sys).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://server.example/help.html", page.getStringExtra("simple_url"));
        row(list, 1).findViewById(R.id.msg_url_left).performClick();
        assertEquals(MakeMomeyWebViewActivity.class.getName(),
                shadowOf(sys).getNextStartedActivity().getComponent().getClassName());

        assertTrue(texts(row(list, 2)).contains("你的秀上了推荐|分享给好友|"));
        row(list, 2).findViewById(R.id.msg_url_left).performClick();
        // The share dialog appears asynchronously; the test recognises it by its Cancel_View.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.Cancel_View) != null);
        // Pausing the screen marks the admin conversation read.
        controller.pause();
        assertEquals(0, EMClient.getInstance().chatManager().getUnreadMessageCount());
    }

    @Test
    public void redPacketAsksToBindWechatThenClaimsOrTellsWhatWasWon() throws Exception {
        UserInfo me = login("13800000001", "小明", "1");
        chatLogin(me.userId);
        EMClient.Server.receive("admin", null, "[红包]", "ctype", "hongbao");
        MsgSysActivity sys = open().get();
        ListView list = (ListView) sys.findViewById(R.id.msg_list);

        // With no WeChat bound, the tap only asks to bind. Confirming starts the binding and shows
        // a progress dialog.
        row(list, 0).findViewById(R.id.hongbao_image).performClick();
        assertTrue(dialogTexts().contains("需要绑定微信才可以领取哦～"));
        clickInDialog(R.id.right_btn);
        assertTrue(dialogTexts().contains("正在绑定..."));
        // The authorisation reply arrives through WXEntryActivity with a code BackendServer makes
        // from the openid. After binding, wechatNickname equals that openid, while the app
        // nickname is unchanged.
        Robolectric.buildActivity(WXEntryActivity.class,
                wechatAuthResult(BaseResp.ErrCode.ERR_OK, BackendServer.wechatCode("wx-openid-ming"))).setup();
        waitUntil(() -> "wx-openid-ming".equals(me.wechatNickname));
        assertEquals("小明", me.nickname);

        // Once bound, the first claim sends one addHongbao request and shows the random packet
        // result. Botton_Text then opens the share sheet.
        row(list, 0).findViewById(R.id.hongbao_image).performClick();
        waitUntil(() -> dialogTexts().contains("恭喜获得一个随机微信现金红包|"));
        assertEquals(1, BackendServer.requests("/hongbao!addHongbao.htm").size());
        clickInDialog(R.id.Botton_Text);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.share_friends));

        set(me.userId, "hongbao", "1.88");
        row(list, 0).findViewById(R.id.hongbao_image).performClick();
        waitUntil(() -> dialogTexts().contains("恭喜获得一个微信现金红包|"));
        assertTrue(dialogTexts().contains("1.88|"));

        // The hongbao_content message with money 1.88 is appended as a second row, which states
        // the amount received.
        EMClient.Server.receive("admin", null, "", "ctype", "hongbao_content", "money", "1.88");
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertTrue(texts(row(list, 1)).contains("您已经领取了遇聊送出的红包1.88元。"));
    }
}
