package com.zallalin.yuliao.activity.msg;

import static com.zallalin.yuliao.ChatTests.chatLogin;
import static com.zallalin.yuliao.ChatTests.dialogTexts;
import static com.zallalin.yuliao.ChatTests.row;
import static com.zallalin.yuliao.ChatTests.set;
import static com.zallalin.yuliao.ChatTests.texts;
import static com.zallalin.yuliao.ChatTests.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.view.MyTwinklingRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class MsgMoreActivityTest extends AppTestBase {

    static ActivityController<MsgMoreActivity> open(String userId, String name) throws Exception {
        Intent intent = new Intent().putExtra("userid", userId).putExtra("username", name).putExtra("userpic", "");
        ActivityController<MsgMoreActivity> controller = Robolectric.buildActivity(MsgMoreActivity.class, intent).setup();
        View exchange = controller.get().findViewById(R.id.Right_Image2);
        waitUntil(() -> BackendServer.requests("/user!userMain.htm").size() > 0 && exchange.getVisibility() != View.GONE);
        return controller;
    }

    static void send(MsgMoreActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.msg_edit)).setText(text);
        chat.findViewById(R.id.more_btn).performClick();
    }

    @Test
    public void textIsChargedSentAndShownWithItsCost() throws Exception {
        UserInfo me = login("13800000001", "小明", "1");
        set(me.userId, "goldcoin", "1000");
        String her = user("小红", "0", 0);
        chatLogin(me.userId);

        MsgMoreActivity chat = open(her, "小红").get();
        TextView goldText = (TextView) chat.findViewById(R.id.goldcount_text);
        TextView hint = (TextView) chat.findViewById(R.id.gift_video_guide);
        waitUntil(() -> "1000".equals(goldText.getText().toString()));
        assertEquals("小红", ((TextView) chat.findViewById(R.id.Center_Text)).getText().toString());
        assertEquals("送个礼物，表达你的心意 >", hint.getText().toString());
        assertTrue(hint.isShown());

        send(chat, "你好");
        ListView list = (ListView) chat.findViewById(R.id.msg_list);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("你好", BackendServer.requests("/chat!textChat.htm").get(0).get("content"));
        assertEquals(her, BackendServer.requests("/chat!textChat.htm").get(0).get("tuserid"));
        assertEquals("900", goldText.getText().toString());
        assertEquals("100", BackendServer.user(her).get("ycoin"));
        assertEquals("", ((EditText) chat.findViewById(R.id.msg_edit)).getText().toString());
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("你好|-100金币|"));
        assertEquals("小红", EMClient.getInstance().chatManager().getConversation(her).getLastMessage()
                .getStringAttribute("username_to", ""));
    }

    @Test
    public void shortOfGoldAsksToRechargeAndBadWordsLeaveAnIllegalNotice() throws Exception {
        UserInfo me = login("13800000001", "小明", "1");
        set(me.userId, "goldcoin", "50");
        String her = user("小红", "0", 0);
        chatLogin(me.userId);
        MsgMoreActivity chat = open(her, "小红").get();
        ListView list = (ListView) chat.findViewById(R.id.msg_list);

        send(chat, "你好");
        waitUntil(() -> dialogTexts().contains("金币余额不足，消息发送失败，请充值后再试"));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("你好", ((EditText) chat.findViewById(R.id.msg_edit)).getText().toString());

        set(me.userId, "goldcoin", "1000");
        send(chat, "这是违禁的话");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View bubble = row(list, 0);
        assertTrue(texts(bubble).contains("这是违禁的话|"));
        View icon = bubble.findViewById(R.id.Illegal_Image);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        assertEquals("消息含有违规内容", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) chat.findViewById(R.id.msg_edit)).getText().toString());
        assertEquals("1000", BackendServer.user(me.userId).get("goldcoin"));
    }

    @Test
    public void incomingMessagesPullOlderOnesAndAreReadOnLeaving() throws Exception {
        UserInfo me = login("13900000002", "小红", "0");
        String him = user("小明", "1", 0);
        chatLogin(me.userId);
        for (int i = 0; i < 25; i++) {
            EMClient.Server.receive(him, null, "m" + i, "username_from", "小明");
        }
        ActivityController<MsgMoreActivity> controller = open(him, "小明");
        MsgMoreActivity chat = controller.get();
        ListView list = (ListView) chat.findViewById(R.id.msg_list);
        assertEquals(21, list.getAdapter().getCount());
        assertTrue(texts(row(list, 20)).contains("m24|"));
        assertEquals(View.GONE, chat.findViewById(R.id.mygold_layout).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.gift_video_guide).getVisibility());

        ((MyTwinklingRefreshLayout) chat.findViewById(R.id.TwinklingRefreshLayout)).startRefresh();
        waitUntil(() -> list.getAdapter().getCount() == 25);
        assertTrue(texts(row(list, 0)).contains("m0|"));

        EMClient.Server.receive(him, null, "还在吗", "username_from", "小明");
        waitUntil(() -> list.getAdapter().getCount() == 26);
        assertEquals(26, EMClient.getInstance().chatManager().getUnreadMessageCount());
        controller.pause();
        assertEquals(0, EMClient.getInstance().chatManager().getUnreadMessageCount());
    }
}
