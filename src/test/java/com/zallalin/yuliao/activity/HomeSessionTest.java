/*
 * Covers what HomeActivity does over a logged-in session: a logout from another device, quitting
 * with the back key, offering and forcing updates, downloading an update through DownloadService
 * and sending the location. start repeats a launch with a saved user and returns the controller,
 * so tests can drive the lifecycle. versionDialog waits for exactly one version check, so a test
 * that starts twice resets BackendServer in between.
 */
package com.zallalin.yuliao.activity;

import static com.zallalin.yuliao.ThirdPartyLoginTest.fields;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.MainActivity;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.service.DownloadService;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.utils.PreferenceUtils;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

public class HomeSessionTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The start with a saved user: chat logged in, then the home screen it opens. */
    private static ActivityController<HomeActivity> start(String sex) throws Exception {
        login("13800000021", "小王", sex);
        // With the in-memory user cleared, MainActivity has to restore the user that login saved,
        // as on a fresh launch.
        UserInfoHelper.currentUser = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent home = shadowOf(main).getNextStartedActivity();
        // Home is built only once chat is connected, so the tests that disconnect or log out act
        // on a live connection.
        waitUntil(() -> EMClient.getInstance().isConnected());
        return Robolectric.buildActivity(HomeActivity.class, home).setup();
    }

    /** The update dialog once the version check is answered, or null. */
    private static Dialog versionDialog() throws Exception {
        // Waits for exactly one version request, gives the answer 300 ms and runs the main looper
        // so a dialog it posts gets shown. A second request since the last reset keeps the count
        // from ever equalling 1, and the wait is never met.
        waitUntil(() -> BackendServer.requests("/util!getVersion.htm").size() == 1);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // Scans every shown dialog rather than only the latest, since other dialogs can open on
        // the same start; null means no update was offered.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.version_content_text) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void loggedInElsewhereClearsTheUserAndShowsTheLoginChoices() throws Exception {
        ActivityController<HomeActivity> home = start("1");
        // Drops the chat connection with the another-device error code.
        EMClient.Server.disconnect(EMError.USER_LOGIN_ANOTHER_DEVICE);
        waitUntil(() -> "该帐号已在其他设备登录".equals(ShadowToast.getTextOfLatestToast()));
        // The app relaunches through the application context with gotologin set, rather than
        // through the home activity.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertTrue(relaunch.getBooleanExtra("gotologin", false));
        home.newIntent(relaunch); // singleTask: the running home screen gets it

        // Handling that intent finishes home, forgets the user in memory and in the user_info
        // preference, and starts the login choices with login_phone shown.
        assertTrue(home.get().isFinishing());
        assertNull(UserInfoHelper.currentUser);
        assertEquals("", PreferenceUtils.getConfig(app, "user_info", null));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.login_phone).isShown());
    }

    @Test
    public void secondBackPressWithinTwoSecondsLogsOutOfChatAndEndsTheApp() throws Exception {
        HomeActivity home = start("1").get();
        // The same ACTION_DOWN event is dispatched for each press.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        home.dispatchKeyEvent(back);
        assertEquals("再按一次退出遇聊", ShadowToast.getTextOfLatestToast());
        // Advancing the clock two seconds lets the first press lapse, so the next one counts as a
        // first press again and only shows the toast.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        home.dispatchKeyEvent(back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(home.isFinishing());

        // This third press follows the second with no time passing, so it ends the app: home
        // finishes, chat disconnects and the process is killed.
        home.dispatchKeyEvent(back);
        assertTrue(home.isFinishing());
        assertFalse(EMClient.getInstance().isConnected());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void chatLoggedInTwiceStillTellsOfAnotherDeviceOnce() throws Exception {
        String userId = login("13800000022", "小李", "1").userId;
        // Logging in to chat twice for one user must not double the notice: exactly one
        // com.yuliao.other_login broadcast is expected.
        chatLogin(userId);
        chatLogin(userId);
        EMClient.Server.disconnect(EMError.USER_LOGIN_ANOTHER_DEVICE);
        ShadowLooper.idleMainLooper();
        long told = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.yuliao.other_login".equals(intent.getAction())).count();
        assertEquals(1, told);
    }

    @Test
    public void newerVersionOffersTheDownloadAndTheSameVersionDoesNot() throws Exception {
        // The first start gets the default version answer and is then torn down; no update dialog
        // is expected for it.
        start("0").pause().stop().destroy();
        assertNull(versionDialog());

        // After the reset, versionDialog can count a single version check again, and the backend
        // now answers version 1.1 with a remark and a download address.
        BackendServer.reset();
        BackendServer.setVersion(fields("version", "1.1", "remark", "修复若干问题",
                "download", "http://server.example/files/yuliao.apk"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = start("0").get();
        Dialog dialog = versionDialog();
        assertEquals("修复若干问题", ((TextView) dialog.findViewById(R.id.version_content_text)).getText().toString());
        shadowOf(app).clearStartedServices(); // the start's push service
        dialog.findViewById(R.id.yes_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // The only service started since the clear is the download, carrying the apk address as
        // downLoadPath, and home stays open.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("http://server.example/files/yuliao.apk", download.getStringExtra("downLoadPath"));
        assertFalse(home.isFinishing());
    }

    @Test
    public void forcedUpdateTurnsNoIntoQuit() throws Exception {
        // Version 2.0 with level 1 is the forced case: the no button reads 退  出 and tapping it
        // finishes home.
        BackendServer.setVersion(fields("version", "2.0", "level", "1"));
        HomeActivity home = start("0").get();
        TextView no = (TextView) versionDialog().findViewById(R.id.no_btn);
        assertEquals("退  出", no.getText().toString());
        no.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
    }

    @Test
    public void downloadShowsItsProgressSavesTheApkAndOpensTheInstaller() throws Exception {
        // Mounted storage and the directory above ApiUrls.appDir are set up before the service
        // writes into it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(ApiUrls.appDir).getParentFile().mkdirs();
        // A seeded Random gives the same 50000 bytes on every run; BackendServer serves them at
        // the address addFile returns.
        byte[] apk = new byte[50000];
        new java.util.Random(1).nextBytes(apk);
        String url = BackendServer.addFile(apk, "yuliao.apk");
        Intent start = new Intent(app, DownloadService.class).putExtra("downLoadPath", url);
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is read now for its ticker and again after the download for the
        // progress text.
        assertEquals("下载更新", shadowOf(manager).getNotification(0).tickerText);

        // The service stopping itself marks the end of the download; the file, the notification
        // and the installer intent are all checked after it.
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        File saved = new File(ApiUrls.appDir, "yuliao_upd.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Notification progress = shadowOf(manager).getNotification(0);
        // The notification's RemoteViews are applied into a new FrameLayout so the percentage text
        // can be read.
        View shown = progress.contentView.apply(app, new FrameLayout(app));
        assertEquals("100%", ((TextView) shown.findViewById(R.id.content_view_text1)).getText().toString());
        // The installer is started as ACTION_VIEW on the saved file with the apk MIME type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(saved.getPath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void locationIsSavedAndSentOnceThePermissionIsGranted() throws Exception {
        // Only coarse location is granted, and only the network provider is enabled, with a last
        // known fix at latitude 30.5, longitude 114.25.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.5);
        here.setLongitude(114.25);
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        start("1");
        // One setPosition request is awaited. The coordinates are sent as decimal strings, the
        // latitude is kept as a preference, and it is also written to the user's record.
        waitUntil(() -> BackendServer.requests("/user!setPosition.htm").size() == 1);
        assertEquals("114.25", BackendServer.requests("/user!setPosition.htm").get(0).get("longitude"));
        assertEquals("30.5", BackendServer.requests("/user!setPosition.htm").get(0).get("latitude"));
        assertEquals("30.5", PreferenceUtils.getConfig(app, "latitude", ""));
        assertEquals("30.5", BackendServer.user(UserInfoHelper.currentUser.userId).get("latitude"));
    }
}
