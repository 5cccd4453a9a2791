/*
 * Drives the one-to-one video call screen under Robolectric against BackendServer and the
 * EMClient.Server hooks. It covers outgoing and incoming calls, per-minute gold billing, refusals
 * when video is off or gold is short, rejection, and teardown. Each test logs a user in, seeds the
 * other party on the backend and connects chat. It then builds VideoChatActivity from the intent
 * the app itself launched, or from a hand-built ring intent, and pushes call states into it.
 * Assertions read on-screen text, toasts, dialog texts, backend request logs and balances, and the
 * last message in the conversation with the other party.
 */
package com.zallalin.yuliao.activity.msg;

import static com.zallalin.yuliao.ChatTests.clickInDialog;
import static com.zallalin.yuliao.ChatTests.dialogTexts;
import static com.zallalin.yuliao.ChatTests.set;
import static com.zallalin.yuliao.ChatTests.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.chat.EMCallStateChangeListener.CallError;
import com.hyphenate.chat.EMCallStateChangeListener.CallState;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;

public class VideoChatActivityTest extends AppTestBase {

    /**
     * Shared by the permission setup and nextStarted, which reads the started-activity queue kept
     * by this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test so a call screen opens with camera, microphone and storage granted;
     * the gift test below denies CAMERA afterwards to reach the state where permissions are being
     * asked for.
     */
    @Before
    public void grantCameraAndMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns the next queued intent that targets VideoChatActivity. The one-element array lets
     * the lambda keep what it popped. Each evaluation takes one intent off the queue, so intents
     * for other screens started along the way are consumed and passed over.
     */
    private Intent nextStarted() throws Exception {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(VideoChatActivity.class.getName()));
        return started[0];
    }

    /**
     * Current text of a TextView on the call screen; the cast fails if the id names a different
     * kind of view.
     */
    private static String text(VideoChatActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    @Test
    public void outgoingCallIsBilledEachMinuteAndEndsWithItsSummaryAndRecord() throws Exception {
        // The caller starts with 10000 gold and the callee has videoflag 1, so the check passes
        // and each worked figure below starts from 10000.
        UserInfo me = login("13800000001", "小明", "1");
        set(me.userId, "goldcoin", "10000");
        String her = user("小红", "0", 0, "videoflag", "1");
        chatLogin(me.userId);
        MsgMoreActivity chat = MsgMoreActivityTest.open(her, "小红").get();
        // ImageView2 on the chat screen starts the call; before the call screen is launched the
        // app sends videoChatCheck with her id as tuserid.
        chat.findViewById(R.id.ImageView2).performClick();
        Intent started = nextStarted();
        assertEquals(her, BackendServer.requests("/chat!videoChatCheck.htm").get(0).get("tuserid"));

        // setup() runs create, start and resume with the intent the app launched.
        VideoChatActivity call = Robolectric.buildActivity(VideoChatActivity.class, started).setup().get();
        waitUntil(() -> "小红".equals(text(call, R.id.name_text)));
        assertEquals("正在等待对方接受邀请", text(call, R.id.state_text));
        // ACCEPTED stands for her picking up; the value the hook hands back must be her id.
        assertEquals(her, EMClient.Server.callState(CallState.ACCEPTED, CallError.ERROR_NONE));
        // Accepting bills the first minute at once: 10000 − 2000 = 8000, logged as a videoChat
        // request with isStart 1, while the state line shows the rate and the cancel button
        // becomes hang-up.
        waitUntil(() -> "8000".equals(BackendServer.user(me.userId).get("goldcoin")));
        assertEquals("1", BackendServer.requests("/chat!videoChat.htm").get(0).get("isStart"));
        assertEquals("-2000金币/分钟", text(call, R.id.state_text));
        assertEquals("挂断", text(call, R.id.cancel_text));

        // Advances the main looper's clock by a minute, which moves the timer to 01:00 and fires
        // the second charge: 8000 − 2000 = 6000, sent with isStart 0.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("01:00", text(call, R.id.time_text));
        waitUntil(() -> "6000".equals(BackendServer.user(me.userId).get("goldcoin")));
        assertEquals("0", BackendServer.requests("/chat!videoChat.htm").get(1).get("isStart"));

        // Hanging up after one minute shows a summary of two charges, 2 × 2000 = 4000 gold,
        // credits her 2000 Y coins and ends with a toast.
        call.findViewById(R.id.cancel_layout).performClick();
        waitUntil(() -> dialogTexts().contains("本次视频聊天 01:00 \n花了4000金币"));
        assertEquals("通话结束", ShadowToast.getTextOfLatestToast());
        assertEquals("2000", BackendServer.user(her).get("ycoin"));
        // The call leaves a record message in her conversation tagged as a video item with its
        // 4000 gold cost.
        EMMessage record = EMClient.getInstance().chatManager().getConversation(her).getLastMessage();
        assertEquals("video", record.getStringAttribute("ctype", ""));
        assertEquals("4000", record.getStringAttribute("item_cost_gold_coin", ""));
        // Closing the summary dialog is what finishes the call screen.
        clickInDialog(R.id.center_btn);
        assertTrue(call.isFinishing());
    }

    @Test
    public void callIsRefusedWhenSheIsOffOrHeIsShortOfGoldAndEndsUnanswered() throws Exception {
        UserInfo me = login("13800000001", "小明", "1");
        String her = user("小红", "0", 0, "videoflag", "0");
        chatLogin(me.userId);
        MsgMoreActivity chat = MsgMoreActivityTest.open(her, "小红").get();
        chat.findViewById(R.id.ImageView2).performClick();
        // With her videoflag at 0 the press never reaches the backend's check.
        assertEquals(0, BackendServer.requests("/chat!videoChatCheck.htm").size());

        set(her, "videoflag", "1");
        chat = MsgMoreActivityTest.open(her, "小红").get();
        chat.findViewById(R.id.ImageView2).performClick();
        // Before any gold is set for him the check fails with a recharge dialog and no call screen
        // is launched.
        waitUntil(() -> dialogTexts().contains("金币余额不足，发起视频聊天失败，请充值后再试"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        set(me.userId, "goldcoin", "5000");
        // With 5000 gold the same press on the same chat screen launches the call screen.
        chat.findViewById(R.id.ImageView2).performClick();
        VideoChatActivity call = Robolectric.buildActivity(VideoChatActivity.class, nextStarted()).setup().get();
        waitUntil(() -> "小红".equals(text(call, R.id.name_text)));
        // No ACCEPTED state is pushed; after 30 seconds of looper time the screen gives up,
        // finishes, leaves a cancelled text message in her conversation and sends no billing
        // request.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitUntil(call::isFinishing);
        assertEquals("对方手机可能不在身边，建议稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals("已取消", ((com.hyphenate.chat.EMTextMessageBody) EMClient.getInstance().chatManager()
                .getConversation(her).getLastMessage().getBody()).getMessage());
        assertEquals(0, BackendServer.requests("/chat!videoChat.htm").size());
    }

    @Test
    public void incomingCallRingsFromHomeIsAnsweredAndEndsWithHerEarnings() throws Exception {
        String him = user("小明", "1", 10000);
        UserInfo me = login("13900000002", "小红", "0");
        chatLogin(me.userId);
        // HomeActivity is up so the ring arriving through EMClient.Server is turned into a launch
        // of the call screen with action_type 2.
        Robolectric.buildActivity(HomeActivity.class).setup();
        EMClient.Server.incomingCall(app, him);
        Intent started = nextStarted();
        assertEquals(2, started.getIntExtra("action_type", 0));

        VideoChatActivity call = Robolectric.buildActivity(VideoChatActivity.class, started).setup().get();
        waitUntil(() -> "小明".equals(text(call, R.id.name_text)));
        // Before answering, the screen shows the invitation, her rate of +1000 Y coins a minute
        // and a reject button.
        assertEquals("邀请你进行视频聊天", text(call, R.id.time_text));
        assertEquals("+1000Y币/分钟", text(call, R.id.state_text));
        assertEquals("拒绝", text(call, R.id.cancel_text));
        // Answering bills him at once, 10000 − 2000 = 8000, logs isStart 1 and turns the reject
        // button into hang-up.
        call.findViewById(R.id.answer_layout).performClick();
        waitUntil(() -> "挂断".equals(text(call, R.id.cancel_text)));
        assertEquals("1", BackendServer.requests("/chat!videoChat.htm").get(0).get("isStart"));
        assertEquals("8000", BackendServer.user(him).get("goldcoin"));

        // DISCONNECTED with no error stands for him hanging up: she gets a toast and a summary of
        // 1000 Y coins earned.
        EMClient.Server.callState(CallState.DISCONNECTED, CallError.ERROR_NONE);
        waitUntil(() -> dialogTexts().contains("赚取了1000Y币"));
        assertEquals("对方已经挂断，通话结束", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectedCallClosesWhenItsBillCannotBeHad() throws Exception {
        String him = user("小明", "1", 10000);
        UserInfo me = login("13900000002", "小红", "0");
        chatLogin(me.userId);
        EMClient.Server.incomingCall(app, him);
        // Built by hand with the caller's id and action_type 2, the incoming value asserted in the
        // previous test.
        Intent ring = new Intent().putExtra("userid", him).putExtra("action_type", 2);
        VideoChatActivity call = Robolectric.buildActivity(VideoChatActivity.class, ring).setup().get();
        waitUntil(() -> "小明".equals(text(call, R.id.name_text)));
        call.findViewById(R.id.answer_layout).performClick();
        waitUntil(() -> "挂断".equals(text(call, R.id.cancel_text)));
        // Stops BackendServer so the request made as the call disconnects cannot be answered; the
        // screen must still finish.
        BackendServer.stop();
        EMClient.Server.callState(CallState.DISCONNECTED, CallError.ERROR_NONE);
        waitUntil(call::isFinishing);
    }

    @Test
    public void aGiftWhileThePermissionsAreAskedForWaits() throws Exception {
        String him = user("小明", "1", 10000);
        UserInfo me = login("13900000002", "小红", "0");
        chatLogin(me.userId);
        // With CAMERA denied the screen is left asking for permissions; a gift message arriving
        // then must not close it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Intent ring = new Intent().putExtra("userid", him).putExtra("action_type", 2);
        VideoChatActivity call = Robolectric.buildActivity(VideoChatActivity.class, ring).setup().get();
        EMClient.Server.receive(him, null, "", "ctype", "gift", "item_name", "玫瑰");
        // Drains the main looper so any handling of the gift message has run before the check.
        ShadowLooper.idleMainLooper();
        assertFalse(call.isFinishing());
    }

    @Test
    public void incomingCallCanBeRejectedAndCannotBeAnsweredWhenHeIsShort() throws Exception {
        // He has only 100 gold, enough to ring her but not to pay for an answered minute.
        String him = user("小明", "1", 100);
        UserInfo me = login("13900000002", "小红", "0");
        chatLogin(me.userId);
        EMClient.Server.incomingCall(app, him);
        Intent ring = new Intent().putExtra("userid", him).putExtra("action_type", 2);
        VideoChatActivity call = Robolectric.buildActivity(VideoChatActivity.class, ring).setup().get();
        waitUntil(() -> "小明".equals(text(call, R.id.name_text)));
        // On a ringing call the cancel layout rejects it: a toast and a rejected text message in
        // his conversation.
        call.findViewById(R.id.cancel_layout).performClick();
        waitUntil(call::isFinishing);
        assertEquals("已拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals("已拒绝", ((com.hyphenate.chat.EMTextMessageBody) EMClient.getInstance().chatManager()
                .getConversation(him).getLastMessage().getBody()).getMessage());

        EMClient.Server.incomingCall(app, him);
        // A second ring reuses the same intent for a fresh screen.
        VideoChatActivity second = Robolectric.buildActivity(VideoChatActivity.class, ring).setup().get();
        waitUntil(() -> "小明".equals(text(second, R.id.name_text)));
        // Answering with 100 gold fails with a recharge dialog; the answer button stays visible
        // and his balance stays 100.
        second.findViewById(R.id.answer_layout).performClick();
        waitUntil(() -> dialogTexts().contains("金币余额不足，接听视频聊天失败，请充值后再试"));
        assertEquals(View.VISIBLE, second.findViewById(R.id.answer_layout).getVisibility());
        assertEquals("100", BackendServer.user(him).get("goldcoin"));
    }
}
