/*
 * Robolectric checks of the coin task screen, where tasks show as "go do it", "claim now" or
 * "claimed". Its state comes from the backend, and resuming reloads it. A woman sees the extra
 * female tasks and Y-coin rewards, a man gold rewards. Claims go to the backend, and the balance
 * there is checked. The last test covers a refused claim and a selfie still under review.
 */
package com.zallalin.yuliao.activity.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.info.MyPrivatePhotosActivity;
import com.zallalin.yuliao.activity.leftmenu.AccountBindByPhoneActivity;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import backend.BackendServer;

public class CoinTaskActivityTest extends AppTestBase {

    /**
     * Reads a TextView's text on the given screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void womanGoesToATaskAndClaimsADoneOne() throws Exception {
        String me = login("13900000001", "小红", "0").userId;
        // A userpic on the backend counts the avatar task as done, so it can be claimed.
        BackendServer.setUser(me, Collections.singletonMap("userpic", "http://server.example/files/a.jpg"));
        CoinTaskActivity activity = Robolectric.buildActivity(CoinTaskActivity.class).setup().get();
        // up_head_text turns clickable once the task states have loaded.
        waitUntil(() -> activity.findViewById(R.id.up_head_text).isClickable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.female_layout).getVisibility());
        assertEquals("+200Y币", text(activity, R.id.userpic_y_text));
        assertEquals("立即领取", text(activity, R.id.up_head_text));
        assertEquals("去完成", text(activity, R.id.photos_text));
        assertEquals("立即领取", text(activity, R.id.newday_text));

        activity.findViewById(R.id.photos_text).performClick();
        assertEquals(MyPrivatePhotosActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.up_head_text).performClick();
        waitUntil(() -> "已领取".equals(text(activity, R.id.up_head_text)));
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        // A claimed task stays unclickable.
        assertFalse(activity.findViewById(R.id.up_head_text).isClickable());
        assertEquals(1, BackendServer.requests("/tasks!addrealpictask.htm").size());
        // The avatar claim credits 200 Y-coin, matching the +200Y币 label.
        assertEquals("200", BackendServer.user(me).get("ycoin"));

        // a chat task closes the screen for the hub to go chatting
        activity.findViewById(R.id.video_chat_text).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void manBindsHisPhoneThenClaimsGold() throws Exception {
        String me = login("13800000001", "小明", "1").userId;
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<CoinTaskActivity> controller = Robolectric.buildActivity(CoinTaskActivity.class).setup();
        CoinTaskActivity activity = controller.get();
        waitUntil(() -> activity.findViewById(R.id.phone_bind_text).isClickable());
        assertEquals(View.GONE, activity.findViewById(R.id.female_layout).getVisibility());
        assertEquals("+500金币", text(activity, R.id.bind_y_text));
        activity.findViewById(R.id.phone_bind_text).performClick();
        assertEquals(AccountBindByPhoneActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Binding is recorded on the backend directly, as if done on the bind screen.
        BackendServer.setUser(me, Collections.singletonMap("isPhone", "13800000001"));
        // Resuming reloads the states, so the bind task becomes claimable.
        controller.pause().resume();
        waitUntil(() -> "立即领取".equals(text(activity, R.id.phone_bind_text)));
        activity.findViewById(R.id.phone_bind_text).performClick();
        waitUntil(() -> "已领取".equals(text(activity, R.id.phone_bind_text)));
        assertEquals(1, BackendServer.requests("/tasks!addmanbindphonetask.htm").size());
        // The claim credits 500 gold, matching the +500金币 label.
        assertEquals("500", BackendServer.user(me).get("goldcoin"));
    }

    @Test
    public void refusedClaimsShowTheServerMessageAndAPendingSelfieIsUnderReview() throws Exception {
        String me = login("13900000002", "小兰", "0").userId;
        // a selfie sent for review
        UserInfoHelper.currentUser.videoAuthStatus = "0";
        CoinTaskActivity activity = Robolectric.buildActivity(CoinTaskActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.newday_text).isClickable());
        assertEquals("审核中", text(activity, R.id.selfie_text));
        // the video switch is off: its claim is sent anyway and refused
        activity.findViewById(R.id.openvideo_text).performClick();
        // The refusal toast carries the server's message, and the row stays on "去完成".
        waitUntil(() -> "任务还没有完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("去完成", text(activity, R.id.openvideo_text));

        activity.findViewById(R.id.newday_text).performClick();
        waitUntil(() -> "已领取".equals(text(activity, R.id.newday_text)));
        assertEquals("200", BackendServer.user(me).get("ycoin"));
        CoinTaskActivity later = Robolectric.buildActivity(CoinTaskActivity.class).setup().get();
        waitUntil(() -> later.findViewById(R.id.phone_bind_text).isClickable());
        // A new screen shows the daily claim as already taken, because the state comes from the
        // backend.
        assertEquals("已领取", text(later, R.id.newday_text));
    }
}
