/*
 * Checks the push intent service end to end: client ids it receives are kept in preferences, and
 * message payloads become notifications. push runs one synchronous service lifecycle per callback,
 * with payloads built by message. The second test instead lets MainActivity start the push SDK,
 * runs the service starts it queued, and follows the client id to the backend report.
 */
package com.zallalin.yuliao.getui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.MainActivity;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.utils.PreferenceUtils;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import backend.BackendServer;

public class PushTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The push server hands the service one callback. */
    private void push(String key, Object value) {
        // value must be a String or a byte[], since any other type fails the cast below. Client
        // ids are passed as text and payloads as bytes.
        Intent intent = new Intent(app, YuLiaoIntentService.class);
        if (value instanceof String) {
            intent.putExtra(key, (String) value);
        } else {
            intent.putExtra(key, (byte[]) value);
        }
        // The service is created, handles this one start and is destroyed before push returns, so
        // assertions can follow at once.
        Robolectric.buildService(YuLiaoIntentService.class, intent).create().startCommand(0, 1).destroy();
    }

    /**
     * Built by plain concatenation with no escaping, so type, title and content must hold no
     * quotes or backslashes.
     */
    private static byte[] message(String type, String title, String content) {
        return ("{\"type\":\"" + type + "\",\"title\":\"" + title + "\",\"content\":\"" + content + "\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheMessages() {
        push("clientid", "CID-42");
        assertEquals("CID-42", PreferenceUtils.getConfig(app, "getui_cid", ""));
        // An empty client id is ignored, so CID-42 stays stored.
        push("clientid", "");
        assertEquals("CID-42", PreferenceUtils.getConfig(app, "getui_cid", ""));

        push("payload", message("1", "新消息", "小红给你发了一条消息"));
        ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Each shown type gets its own id: type 1 is 101, type 0 is 100 below, and type 2 is 102
        // in the next test.
        Notification shown = manager.getNotification(101);
        assertEquals("新消息", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("小红给你发了一条消息", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("frompush", false));

        // only types 0, 1 and 2 are shown, each under its own id
        push("payload", message("0", "系统", "欢迎"));
        push("payload", message("7", "?", "?"));
        push("payload", "not json".getBytes(StandardCharsets.UTF_8));
        assertEquals("欢迎", manager.getNotification(100).extras.getString(Notification.EXTRA_TEXT));
        // Two entries: 101 from the first message and 100 from type 0. Type 7 and the non-JSON
        // payload add none.
        assertEquals(2, manager.size());
    }

    /** Runs the push service as Android would for each start the push SDK asked for. */
    private void runStartedPushServices() {
        // getNextStartedService removes each intent it returns, so the loop ends with the queue
        // empty. Starts of other services are dropped without running.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (YuLiaoIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(YuLiaoIntentService.class, intent).create().startCommand(0, 1).destroy();
            }
        }
    }

    @Test
    public void theStartRegistersPushHomeReportsTheClientIdAndPushesReachTheService() throws Exception {
        String userid = login("13800000031", "小李", "1").userId;
        UserInfoHelper.currentUser = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedPushServices();
        String cid = PreferenceUtils.getConfig(app, "getui_cid", "");
        assertFalse(cid.isEmpty());

        Robolectric.buildActivity(HomeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Wait until exactly one addAction request has arrived. It must carry the stored client id
        // as xgtoken, type 0 and the logged-in user's id.
        waitUntil(() -> BackendServer.requests("/actions!addAction.htm").size() == 1);
        Map<String, String> report = BackendServer.requests("/actions!addAction.htm").get(0);
        assertEquals(cid, report.get("xgtoken"));
        assertEquals("0", report.get("type"));
        assertEquals(userid, report.get("userid"));

        // Pushes a type 2 payload through the SDK, which queues a service start that the next line
        // runs.
        PushManager.Server.push(message("2", "系统消息", "你的秀上了推荐"));
        runStartedPushServices();
        ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("你的秀上了推荐", manager.getNotification(102).extras.getString(Notification.EXTRA_TEXT));
    }
}
