/*
 * Fills the chat client with one sent conversation and several received ones, opens Home as if
 * from a push, and checks the message tab's list. Each conversation gets one row showing name,
 * last text and unread count. The test also checks the tab bar total, tapping into the chat or
 * system screens, ignoring all unread messages, and deleting a conversation. Messages arrive
 * through EMClient.Server.receive, and the list and badges update asynchronously. That is why the
 * steps idle the main looper and poll with waitUntil between them.
 */
package com.zallalin.yuliao.fragment.home;

import static com.zallalin.yuliao.ChatTests.clickInDialog;
import static com.zallalin.yuliao.ChatTests.dialogTexts;
import static com.zallalin.yuliao.ChatTests.texts;
import static com.zallalin.yuliao.ChatTests.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.activity.msg.MsgMoreActivity;
import com.zallalin.yuliao.activity.msg.MsgSysActivity;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.ChatHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class HomeMessageFragmentTest extends AppTestBase {

    /** The row of the list whose texts contain the given one. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                return row;
            }
        }
        // Fails with the wanted text in the message instead of returning null.
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void conversationsShowNamesAndUnreadCountsAndCanBeIgnoredOpenedOrDeleted() throws Exception {
        UserInfo me = login("13800000001", "小明", "1");
        String her = user("小红", "0", 0);
        String li = user("小丽", "0", 0);
        chatLogin(me.userId);
        // This message is sent by the logged-in user, so 小红's row shows its text but no unread
        // count.
        ChatHelper.sendTypedMessage(RuntimeEnvironment.getApplication(), "0", "你好", ApiService.getUserInfo(her), "100", "0", "");
        // Messages from admin and admin1 appear as the rows 系统消息 and 谁看过我, each with count 1.
        EMClient.Server.receive("admin", null, "欢迎来到遇聊");
        EMClient.Server.receive("admin1", null, "有人看过你");
        EMClient.Server.receive(li, null, "在吗", "username_from", "小丽");
        // 小丽 sends two messages, so her row counts 2; the last one carries ctype video, and the
        // row shows only "[视频聊天]" rather than its full text.
        EMClient.Server.receive(li, null, "[视频聊天]来吗", "username_from", "小丽", "ctype", "video");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("frompush", true)).setup().get();
        HomeMessageFragment tab = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeMessageFragment) tab = (HomeMessageFragment) fragment;
        }
        ListView list = (ListView) tab.getView().findViewById(R.id.msg_list);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Four rows: one each for 小红, 小丽, admin and admin1.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertTrue(texts(row(list, "小红|")).contains("你好|"));
        assertEquals(View.GONE, row(list, "小红|").findViewById(R.id.count_layout).getVisibility());
        assertTrue(texts(row(list, "2|小丽|")).endsWith("|[视频聊天]|"));
        assertTrue(texts(row(list, "1|系统消息|")).endsWith("|欢迎来到遇聊|"));
        assertTrue(texts(row(list, "1|谁看过我|")).endsWith("|有人看过你|"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View tabBar = (View) home.findViewById(R.id.guangchang_img).getParent();
        // The tab bar total is 2 from 小丽 plus 1 each from admin and admin1; the sent message adds
        // nothing.
        assertEquals("4", ((TextView) tabBar.findViewById(R.id.count_text)).getText().toString());

        // A chat row opens MsgMoreActivity with the peer's id and name as extras, while the admin
        // row opens MsgSysActivity with userid admin.
        row(list, "小丽|").findViewById(R.id.msg_layout).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(MsgMoreActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(li, chat.getStringExtra("userid"));
        assertEquals("小丽", chat.getStringExtra("username"));
        row(list, "系统消息|").findViewById(R.id.msg_layout).performClick();
        Intent sys = shadowOf(home).getNextStartedActivity();
        assertEquals(MsgSysActivity.class.getName(), sys.getComponent().getClassName());
        assertEquals("admin", sys.getStringExtra("userid"));

        // msg_right_text asks to ignore all unread messages; confirming with right_btn clears
        // every row's count and hides the tab bar badge.
        home.findViewById(R.id.msg_right_text).performClick();
        assertTrue(dialogTexts().contains("是否忽略所有未读消息"));
        clickInDialog(R.id.right_btn);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Clearing happens asynchronously, so the test waits on a row's badge, then idles again so
        // the tab bar can update.
        waitUntil(() -> row(list, "小丽|").findViewById(R.id.count_layout).getVisibility() == View.GONE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, tabBar.findViewById(R.id.count_layout).getVisibility());

        // A long click asks before deleting. Confirming drops the row at once (4 to 3) and removes
        // the conversation from the chat manager, so getConversation returns null.
        row(list, "小红|").findViewById(R.id.msg_layout).performLongClick();
        assertTrue(dialogTexts().contains("是否删除此消息"));
        clickInDialog(R.id.right_btn);
        assertEquals(3, list.getAdapter().getCount());
        assertNull(EMClient.getInstance().chatManager().getConversation(her));
    }
}
