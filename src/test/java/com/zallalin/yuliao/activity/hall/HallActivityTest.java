/*
 * Drives the public hall chat against the backend server and the chat client. A message posted
 * earlier shows up as history, and then a radio button picks one of three send modes: a normal
 * row, a flying barrage or a pinned message, with gold coins taken for the sends. A second test
 * covers join notices, which arrive as chat messages of type 3, and the avatar dialog that leads
 * to a private chat. Each test logs users in one after another, because the last login is the
 * sender of any API call, and logs the viewer into chat before building the hall.
 */
package com.zallalin.yuliao.activity.hall;

import static com.zallalin.yuliao.ChatTests.clickInDialog;
import static com.zallalin.yuliao.ChatTests.dialogTexts;
import static com.zallalin.yuliao.ChatTests.row;
import static com.zallalin.yuliao.ChatTests.set;
import static com.zallalin.yuliao.ChatTests.texts;
import static com.zallalin.yuliao.ChatTests.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.hyphenate.chat.EMClient;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.msg.MsgMoreActivity;
import com.zallalin.yuliao.api.MessageApi;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

public class HallActivityTest extends AppTestBase {

    /**
     * Sends one hall message. The radio button picks the mode (button0 normal, button1 barrage,
     * button2 pinned, as the tests use them), the text goes into the input box and the send icon
     * is tapped.
     */
    private static void send(HallActivity hall, int button, String text) {
        ((RadioButton) hall.findViewById(button)).setChecked(true);
        ((EditText) hall.findViewById(R.id.Content_Edit)).setText(text);
        hall.findViewById(R.id.Send_Image).performClick();
    }

    @Test
    public void historyThenNormalBarrageAndPinnedMessagesAtTheirPrices() throws Exception {
        UserInfo her = login("13900000002", "小红", "0");
        // Posted while she is the logged-in user, so the hall later lists it as history under her
        // name.
        MessageApi.sendHallMessage(RuntimeEnvironment.getApplication(), "大家好", "0");
        // Logged in last, so he is the sender from here on; his coins are then set to 9000, which
        // covers the three sends but, as the end of the test shows, not a second pinned one.
        UserInfo me = login("13800000001", "小明", "1");
        set(me.userId, "goldcoin", "9000");
        chatLogin(me.userId);

        HallActivity hall = Robolectric.buildActivity(HallActivity.class).setup().get();
        ListView list = (ListView) hall.findViewById(R.id.List_View);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // The row's texts joined with | must be her name, a time in HH:mm form and the message;
        // the regex keeps the test free of the clock, and the joined texts serve as the failure
        // message.
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).matches("小红\\|\\d\\d:\\d\\d\\|大家好\\|"));

        send(hall, R.id.button0, "你们好");
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertTrue(texts(row(list, 1)).contains("小明|"));
        assertTrue(texts(row(list, 1)).contains("你们好|"));
        // A successful send clears the input box.
        assertEquals("", ((EditText) hall.findViewById(R.id.Content_Edit)).getText().toString());
        View barrage = hall.findViewById(R.id.barrageview);
        // Barrage items are added as children of the barrage view and may be removed once they
        // have flown, so the listener records each child's texts as it is added instead of reading
        // the view afterwards.
        StringBuilder flown = new StringBuilder();
        ((ViewGroup) barrage).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                flown.append(texts(child));
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        send(hall, R.id.button1, "弹幕来了");
        waitUntil(() -> flown.toString().equals("小明|弹幕来了|"));
        send(hall, R.id.button2, "置顶一下");
        ViewPager pinned = (ViewPager) hall.findViewById(R.id.View_Pager);
        waitUntil(() -> pinned.getAdapter().getCount() == 1);
        // 9000 − 2900 = 6100 coins taken in all for the three sends.
        assertEquals("2900", BackendServer.user(me.userId).get("goldcoin"));
        // The hall-chat requests are read by position: index 3 must carry type "1" and index 2
        // type "2", which ties the two paid modes to their type codes.
        assertEquals("1", BackendServer.requests("/chat!hallChat.htm").get(3).get("type"));
        assertEquals("2", BackendServer.requests("/chat!hallChat.htm").get(2).get("type"));
        // Neither the barrage nor the pinned message adds a list row; the list still holds the
        // history row and the normal message.
        assertEquals(2, list.getAdapter().getCount());

        // With 2900 coins left, the second pinned send is refused with the low-balance dialog, and
        // the pinned pager keeps its single page.
        send(hall, R.id.button2, "再置顶");
        waitUntil(() -> dialogTexts().contains("金币余额不足，消息发送失败，请充值后再试"));
        assertEquals(1, pinned.getAdapter().getCount());
    }

    @Test
    public void othersJoiningAreAnnouncedAndAnAvatarOpensTheirProfile() throws Exception {
        UserInfo her = login("13900000002", "小红", "0");
        MessageApi.sendHallMessage(RuntimeEnvironment.getApplication(), "大家好", "0");
        UserInfo me = login("13800000001", "小明", "1");
        chatLogin(me.userId);
        HallActivity hall = Robolectric.buildActivity(HallActivity.class).setup().get();
        ListView list = (ListView) hall.findViewById(R.id.List_View);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // my own arrival is told to the room, and not shown to me
        assertEquals("小明来了", ((com.hyphenate.chat.EMTextMessageBody) EMClient.getInstance().chatManager()
                .getConversation(ApiUrls.appKey).getLastMessage().getBody()).getMessage());
        // The join banner stays hidden for the user's own arrival; it appears only for others, as
        // checked next.
        assertEquals(View.GONE, hall.findViewById(R.id.Join_View).getVisibility());

        // A fixture user for the newcomer; his id is the sender of the message injected next.
        String him = user("小刚", "1", 0);
        // Injects an incoming message into the hall conversation with msg_type 3, which the hall
        // shows as a join notice with the newcomer's name; msg_user_more starts with his id,
        // followed by comma-separated fields.
        EMClient.Server.receive(him, ApiUrls.appKey, "小刚来了", "msg_type", "3", "username_from", "小刚",
                "msg_user_more", him + ",20,1,0,1,0");
        waitUntil(() -> hall.findViewById(R.id.Join_View).getVisibility() == View.VISIBLE);
        assertTrue(texts(hall.findViewById(R.id.Join_View)).contains("小刚进来了|"));

        // Tapping the history row's avatar opens a profile dialog for its sender, and View3 in
        // that dialog starts the private chat screen with her id under "userid".
        row(list, 0).findViewById(R.id.Head_Image).performClick();
        waitUntil(() -> dialogTexts().contains("小红|"));
        clickInDialog(R.id.View3);
        Intent chat = shadowOf(hall).getNextStartedActivity();
        assertEquals(MsgMoreActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(her.userId, chat.getStringExtra("userid"));
    }
}
