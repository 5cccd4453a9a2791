/*
 * Exercises the show publishing flow under Robolectric: a category is picked from the home screen,
 * recorded in ShowAddActivity, confirmed in TCVideoPreviewActivity and submitted in
 * ShowSubmitActivity to BackendServer. The published show is then found in the home list. Each
 * screen is built from the intent the previous one queued, fetched with next, and the preview's
 * result is passed back by hand with receiveResult. Other tests cover the private option and its
 * level rule, a failed upload sent again, uncertified women sent to selfie check, and a media
 * query that returns after ShowAddActivity is destroyed.
 */
package com.zallalin.yuliao.activity.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.activity.info.SelfieCheckActivity;
import com.zallalin.yuliao.fragment.home.show.ShowListFragment;
import com.zallalin.yuliao.fragment.home.show.ShowTestBase;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import backend.BackendServer;

/** J16: recording a show, previewing it and publishing it. */
public class ShowAddActivityTest extends ShowTestBase {

    @Test
    public void aRecordedShowIsPreviewedPublishedAndThenListed() throws Exception {
        // Logs in a man and opens HomeActivity; show_add opens the category dialog.
        HomeActivity home = home("13800000001", "小明", "1");
        home.findViewById(R.id.show_add).performClick();
        // Shencai_View picks the body category, which the add screen shows with a leading #.
        ShadowDialog.getLatestDialog().findViewById(R.id.Shencai_View).performClick();
        ShowAddActivity add = Robolectric.buildActivity(ShowAddActivity.class, next(ShowAddActivity.class)).setup().get();
        assertEquals("#秀身材", ((TextView) add.findViewById(R.id.Sort_Text)).getText().toString());

        long started = System.currentTimeMillis();
        // The first press starts recording; after 2 s of looper time a second press is refused
        // because fewer than 5 s have passed.
        add.findViewById(R.id.start_img).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        add.findViewById(R.id.start_img).performClick();
        assertEquals("至少录制5秒", ShadowToast.getTextOfLatestToast());
        // the five seconds are counted on the wall clock
        Thread.sleep(Math.max(0, 5100 - (System.currentTimeMillis() - started)));
        // This press stops the recording and queues the preview screen.
        add.findViewById(R.id.start_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent preview = next(TCVideoPreviewActivity.class);
        TCVideoPreviewActivity player = Robolectric.buildActivity(TCVideoPreviewActivity.class, preview).setup().get();
        player.findViewById(R.id.preview_use).performClick();
        // The preview's result code and intent are handed to the add screen by hand; accepting
        // them finishes the add screen and queues the submit screen.
        shadowOf(add).receiveResult(preview, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertTrue(add.isFinishing());

        ShowSubmitActivity submit = Robolectric.buildActivity(ShowSubmitActivity.class, next(ShowSubmitActivity.class)).setup().get();
        assertEquals("秀身材", text(submit, R.id.Type_Text));
        // The submit screen drops the # from the category, and the private option is hidden for
        // this man's account.
        assertEquals(View.GONE, submit.findViewById(R.id.Private_View).getVisibility());
        // Pressing submit with an empty caption sends nothing: after the real submit only one
        // videoSign and one addshow request are logged.
        submit.findViewById(R.id.Submit_Text).performClick();
        // the caption takes 20 characters at most
        ((EditText) submit.findViewById(R.id.mContent_Edit)).setText("第一支秀0123456789abcdefghijk");
        assertEquals("20/20", text(submit, R.id.Count_Text));
        submit.findViewById(R.id.Submit_Text).performClick();
        waitUntil(submit::isFinishing);
        // One upload signature is fetched per publish; the body category goes out as type 1, ctype
        // 0 for public, with video and cover file names.
        assertEquals(1, BackendServer.requests("/util!videoSign.htm").size());
        Map<String, String> sent = BackendServer.requests("/show!addshow.htm").get(0);
        assertEquals("第一支秀0123456789abcdef", sent.get("title"));
        assertEquals("1", sent.get("type"));
        assertEquals("0", sent.get("ctype"));
        assertTrue(sent.get("showvdo").endsWith(".mp4") && sent.get("showpic").endsWith(".jpg"));
        // Set up only so the success screen opens without error.
        Robolectric.buildActivity(ShowSuccessActivity.class, next(ShowSuccessActivity.class)).setup();

        // Right_Text opens the show list; a pull refresh loads it from the backend and the new
        // show is its single entry.
        home.findViewById(R.id.Right_Text).performClick();
        GridView grid = (GridView) fragment(home.getSupportFragmentManager(), ShowListFragment.class)
                .getView().findViewById(R.id.shows_view);
        ((TwinklingRefreshLayout) grid.getParent()).startRefresh();
        waitUntil(() -> grid.getChildCount() == 1);
        assertEquals("第一支秀0123456789abcdef", ((TextView) grid.getChildAt(0).findViewById(R.id.Show_Title_Text)).getText().toString());
    }

    @Test
    public void privateShowsNeedLevelThreeAndAFailedUploadCanBeSentAgain() throws Exception {
        // Starts as a woman and writes one-byte files so the submit screen gets existing video and
        // cover paths.
        start("13900000002", "小红", "0");
        File cover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.jpg");
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video.mp4");
        Files.write(cover.toPath(), new byte[] {1});
        Files.write(video.toPath(), new byte[] {2});
        ShowSubmitActivity submit = Robolectric.buildActivity(ShowSubmitActivity.class, new Intent()
                .putExtra("extra_video_path", video.getPath()).putExtra("extra_cover_path", cover.getPath())
                .putExtra("type", "秀脸蛋")).setup().get();
        ((EditText) submit.findViewById(R.id.mContent_Edit)).setText("才艺");
        // The type dialog's fourth entry switches the category to talent.
        submit.findViewById(R.id.Type_Text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.TextView_Content4).performClick();
        assertEquals("秀才艺", text(submit, R.id.Type_Text));

        // Grade level is read from the app's current user: at 2 a dialog refuses private shows, at
        // 3 the private option is set.
        UserInfoHelper.currentUser.gradeLevel = "2";
        submit.findViewById(R.id.Private_Botton).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("私密秀需要对方支付1500金币才能查看，只有m3以上的用户才能发布", text(refused, R.id.content_text));
        refused.dismiss();
        UserInfoHelper.currentUser.gradeLevel = "3";
        submit.findViewById(R.id.Private_Botton).performClick();
        assertEquals("私密：对方需支付1500金币可见", text(submit, R.id.Private_Text));

        // With the backend stopped, submit shows a failure toast and keeps the screen open, so the
        // same form can be sent again once it restarts.
        BackendServer.stop();
        submit.findViewById(R.id.Submit_Text).performClick();
        waitUntil(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(submit.isFinishing());
        BackendServer.start();
        submit.findViewById(R.id.Submit_Text).performClick();
        waitUntil(submit::isFinishing);
        // Talent maps to type 2 and the private choice to ctype 1.
        Map<String, String> sent = BackendServer.requests("/show!addshow.htm").get(0);
        assertEquals("2", sent.get("type"));
        assertEquals("1", sent.get("ctype"));
    }

    @Test
    public void womenWithoutCertificationAreSentToCertifyInstead() throws Exception {
        HomeActivity home = home("13900000002", "小红", "0");
        // A woman without certification gets a dialog instead of the category picker; its right
        // button queues SelfieCheckActivity and no add screen.
        home.findViewById(R.id.show_add).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("发布秀目前仅支持认证用户", text(ask, R.id.content_text));
        ask.findViewById(R.id.right_btn).performClick();
        assertEquals(SelfieCheckActivity.class.getName(), next(SelfieCheckActivity.class).getComponent().getClassName());
        assertEquals(null, next(ShowAddActivity.class));
    }

    @Test
    public void aVideoListArrivingAfterTheScreenClosedIsLeftAlone() throws Exception {
        start("13800000001", "小明", "1");
        // The add screen reads the phone's videos, so storage read permission is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Released only after the screen is destroyed, so the provider's answer arrives late.
        CountDownLatch closed = new CountDownLatch(1);
        MatrixCursor videos = new MatrixCursor(new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION});
        videos.addRow(new Object[] {1, "/sdcard/DCIM/a.mp4", "a.mp4", 6000});
        // the phone's video list, read only once the screen has been closed
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                // Only the external video URI is answered; other queries get null.
                if (!uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                    return null;
                }
                try {
                    // Blocks whichever thread runs the query until the test releases the latch.
                    closed.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return videos;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        ActivityController<ShowAddActivity> add = Robolectric.buildActivity(ShowAddActivity.class,
                new Intent().putExtra("extra_type", "秀身材")).setup();
        // Close_Image and the rest of the lifecycle tear the screen down while the query is still
        // held.
        add.get().findViewById(R.id.Close_Image).performClick();
        add.pause().stop().destroy();
        closed.countDown();
        // Waits for the private loadThread to end, then drains the main looper so anything it
        // posted runs against the destroyed screen; the test passes if nothing throws.
        HandlerThread loader = ReflectionHelpers.getField(add.get(), "loadThread");
        waitUntil(() -> !loader.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Overloads read a TextView's text from a screen or from a dialog's window.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
