/*
 * Robolectric walk-through of the video-chat switch on the Y-coin page, for a woman. The switch
 * starts off. Each tap opens an explanation dialog, and only a confirming button changes the
 * state. The enabling dialog confirms with center_btn. The disabling dialog offers left_btn to
 * cancel and right_btn to confirm. The test checks both the backend's videoflag and the local
 * UserInfo that login returned.
 */
package com.zallalin.yuliao.activity.leftmenu;

import static com.zallalin.yuliao.ChatTests.clickInDialog;
import static com.zallalin.yuliao.ChatTests.dialogTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;

/** The video-chat switch of the Y-coin page (MyMoney4YActivity). */
public class VideoChatSwitchTest extends AppTestBase {

    @Test
    public void womanTurnsVideoChatOnAndOffAfterItsExplanations() throws Exception {
        UserInfo me = login("13900000002", "小红", "0");
        MyMoney4YActivity money = Robolectric.buildActivity(MyMoney4YActivity.class).setup().get();
        ImageView toggle = (ImageView) money.findViewById(R.id.Video_Chat_Image);
        // A new account starts with the switch off.
        assertEquals(R.drawable.icon_close, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        toggle.performClick();
        assertTrue(dialogTexts().contains("开启后男性用户可以发起视频一对一的聊天视频可以赚取丰厚的Y币"));
        // center_btn confirms turning the switch on. The icon changes only after the backend
        // replies, hence the wait.
        clickInDialog(R.id.center_btn);
        waitUntil(() -> shadowOf(toggle.getDrawable()).getCreatedFromResId() == R.drawable.icon_open_pink);
        assertEquals("1", BackendServer.user(me.userId).get("videoflag"));

        toggle.performClick();
        assertTrue(dialogTexts().contains("关闭后男生无法主动向你发送视频聊天，将影响你赚取Y币哦"));
        clickInDialog(R.id.left_btn);
        // left_btn cancels, so the only updVideoFlag request so far is the one that turned the
        // switch on.
        assertEquals(1, BackendServer.requests("/user!updVideoFlag.htm").size());
        toggle.performClick();
        clickInDialog(R.id.right_btn);
        waitUntil(() -> shadowOf(toggle.getDrawable()).getCreatedFromResId() == R.drawable.icon_close);
        assertEquals("0", BackendServer.user(me.userId).get("videoflag"));
        // The UserInfo object returned by login is updated in place as well as on the backend.
        assertEquals("0", me.videoChatFlag);
    }
}
