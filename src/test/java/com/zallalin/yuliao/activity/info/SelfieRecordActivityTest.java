/*
 * Covers selfie verification from the VIP centre through recording, preview and upload. The main
 * test walks the chain by building each activity from the intent its predecessor started, and
 * hands the preview's result back to the recorder. It then checks the backend calls: file upload,
 * image upload and verification submit, with the submit carrying what the two uploads sent. Other
 * tests cover how the check page follows the user's sex and verification state, the five-second
 * minimum take with a retake, and an upload that cannot reach the server. Real sleeps let
 * wall-clock time pass, while idleMainLooper runs the main looper's delayed tasks.
 */
package com.zallalin.yuliao.activity.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.show.TCVideoPreviewActivity;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.MD5;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.tencent.rtmp.ugc.TXRecordCommon;

import com.zallalin.yuliao.api.AccountApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

public class SelfieRecordActivityTest extends AppTestBase {

    @Test
    public void womanRecordsAndSubmitsHerSelfieFromTheCharmCentre() throws Exception {
        // The returned UserInfo gives the id used later to read her server-side sessionKey and
        // vdo_state.
        UserInfo me = login("13800000043", "阿花", "0");
        // Storage is mounted and the camera, audio and storage permissions are granted before any
        // activity is built, so the recorder finds them already in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VipCenterActivity centre = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
        TextView update = centre.findViewById(R.id.Update_Text);
        // The button's text appears only after the centre has loaded her data, so the test waits
        // for it before clicking.
        waitUntil(() -> "去认证".contentEquals(update.getText()));
        update.performClick();
        SelfieCheckActivity check = Robolectric.buildActivity(SelfieCheckActivity.class,
                shadowOf(centre).getNextStartedActivity()).setup().get();
        TextView button = check.findViewById(R.id.selfie_text);
        assertEquals("马上认证", button.getText().toString());
        button.performClick();
        // The check screen closes itself as it starts the recorder, so the recorder's finish later
        // leaves nothing of the chain behind.
        assertTrue(check.isFinishing());
        SelfieRecordActivity record = Robolectric.buildActivity(SelfieRecordActivity.class,
                shadowOf(check).getNextStartedActivity()).setup().get();

        record.findViewById(R.id.start_img).performClick();
        // The real sleep of just over five seconds carries the take past the minimum enforced in
        // the retake test below. The idle then runs the delayed tasks posted during that time.
        Thread.sleep(5100);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        record.findViewById(R.id.start_img).performClick();
        ShadowLooper.idleMainLooper();
        // Stopping hands the take to TCVideoPreviewActivity through startActivityForResult, with
        // the file path in the "path" extra.
        Intent preview = shadowOf(record).getNextStartedActivityForResult().intent;
        assertEquals(TCVideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // the camera's frame of the recorded video
        ShadowMediaMetadataRetriever.addFrame(preview.getStringExtra("path"), 1, Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888));
        TCVideoPreviewActivity player = Robolectric.buildActivity(TCVideoPreviewActivity.class, preview).setup().get();
        player.findViewById(R.id.preview_use).performClick();
        // Returning the player's result intent with RESULT_OK to the recorder is what starts the
        // upload.
        shadowOf(record).receiveResult(preview, Activity.RESULT_OK, shadowOf(player).getResultIntent());

        // The wait ends only once the latest dialog has a center_btn, so a dialog without one,
        // shown during the upload, is passed over.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.center_btn) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("认证提交成功，系统将会在1-2个工作日内审核，审核结果将以消息的形式通知你",
                ((TextView) done.findViewById(R.id.content_text)).getText().toString());
        Map<String, String> upload = BackendServer.requests("/upload!getFilesUrl.htm").get(0);
        String sessionKey = BackendServer.user(me.userId).get("sessionKey");
        // appsign must equal the upper-case MD5 of the user id followed by the session key the
        // server holds for her.
        assertEquals(MD5.md5(me.userId + sessionKey).toUpperCase(), upload.get("appsign"));
        Map<String, String> auth = BackendServer.requests("/user!uploadAuthVdo.htm").get(0);
        // The submit's authvdo must be the video field of the file upload, and vdopic the file
        // field of the image upload. This ties the submitted video and cover to those two earlier
        // calls.
        assertEquals(upload.get("video"), auth.get("authvdo"));
        assertEquals(BackendServer.requests("/upload!getImgsUrl.htm").get(0).get("file"), auth.get("vdopic"));
        // vdo_state "0" on the server is the same value that makes the check page show its
        // under-review label in the next test.
        assertEquals("0", BackendServer.user(me.userId).get("vdo_state"));
        done.findViewById(R.id.center_btn).performClick();
        assertTrue(record.isFinishing());
        // The recorder's finish is paired with a broadcast of this action, which other screens can
        // use to notice the new submission.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "broadcast_user_upload_renzheng".equals(i.getAction())));

        SelfieCheckActivity again = Robolectric.buildActivity(SelfieCheckActivity.class).setup().get();
        assertEquals("正在审核中", ((TextView) again.findViewById(R.id.selfie_text)).getText().toString());
        // A fresh check page reads the new state and its button is not clickable, so a second
        // submission cannot be started from it.
        assertFalse(again.findViewById(R.id.selfie_text).isClickable());
    }

    /** Logs in again as the user with this phone after the stand-in set one of its fields. */
    private static void loginWith(String phone, String sex, String key, String value) {
        // login creates the user and loads her. setUser then changes one field on the server, and
        // the SMS-code login that follows reloads the user, so the current user carries the
        // changed field.
        UserInfo u = login(phone, "阿明", sex);
        BackendServer.setUser(u.userId, Collections.singletonMap(key, value));
        AccountApi.requestSmsCode(phone);
        AccountApi.loginByCode(RuntimeEnvironment.getApplication(), phone, BackendServer.smsCode(phone), "test", "");
    }

    @Test
    public void theCheckPageFollowsTheUsersVerificationState() {
        // A man with isauth "1" gets the male introduction and the passed label.
        loginWith("13800000047", "1", "isauth", "1");
        SelfieCheckActivity check = Robolectric.buildActivity(SelfieCheckActivity.class).setup().get();
        assertEquals("自拍认证通过可以获得更多女性用户的青睐", ((TextView) check.findViewById(R.id.Introduce_Text)).getText().toString());
        assertEquals("已通过认证", ((TextView) check.findViewById(R.id.selfie_text)).getText().toString());
        assertFalse(check.findViewById(R.id.selfie_text).isClickable());

        // A woman with vdo_state "0" gets the female introduction and the reviewing label. In both
        // states the button stays unclickable.
        loginWith("13800000048", "0", "vdo_state", "0");
        check = Robolectric.buildActivity(SelfieCheckActivity.class).setup().get();
        assertEquals("自拍认证通过后才能赚取更多的Y币和提现", ((TextView) check.findViewById(R.id.Introduce_Text)).getText().toString());
        assertEquals("正在审核中", ((TextView) check.findViewById(R.id.selfie_text)).getText().toString());
        assertFalse(check.findViewById(R.id.selfie_text).isClickable());
    }

    @Test
    public void aTakeUnderFiveSecondsGoesOnAndARetakeDiscardsTheVideo() throws Exception {
        login("13800000049", "阿花", "0");
        SelfieRecordActivity record = Robolectric.buildActivity(SelfieRecordActivity.class).setup().get();
        record.findViewById(R.id.start_img).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        record.findViewById(R.id.start_img).performClick();
        // After two simulated seconds, the stop tap is refused with a toast and no preview is
        // started.
        assertEquals("至少录制5秒", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One more idle second still starts no preview, so the refused tap did not queue one for
        // later.
        assertNull(shadowOf(record).getNextStartedActivityForResult());

        // The real sleep, not the simulated idling above, is what carries this take past five
        // seconds.
        Thread.sleep(5100);
        record.findViewById(R.id.start_img).performClick();
        ShadowLooper.idleMainLooper();
        Intent preview = shadowOf(record).getNextStartedActivityForResult().intent;
        File video = new File(preview.getStringExtra("path"));
        assertTrue(video.exists());
        TCVideoPreviewActivity player = Robolectric.buildActivity(TCVideoPreviewActivity.class, preview).setup().get();
        player.findViewById(R.id.preview_redo).performClick();
        shadowOf(record).receiveResult(preview, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        // A retake deletes the recorded file and shows start_layout again. No upload request has
        // been made.
        assertFalse(video.exists());
        assertEquals(View.VISIBLE, record.findViewById(R.id.start_layout).getVisibility());
        assertTrue(BackendServer.requests("/upload!getFilesUrl.htm").isEmpty());
    }

    @Test
    public void anUploadThatCannotReachTheServerClosesTheWaitAndSaysSo() throws Exception {
        login("13800000062", "阿花", "0");
        SelfieRecordActivity record = Robolectric.buildActivity(SelfieRecordActivity.class).setup().get();
        // This builds a finished take directly: an empty mp4 in the cache directory is handed to
        // onRecordComplete without recording.
        TXRecordCommon.TXRecordResult take = new TXRecordCommon.TXRecordResult();
        take.videoPath = new File(record.getCacheDir(), "take.mp4").getPath();
        new File(take.videoPath).createNewFile();
        record.onRecordComplete(take);
        // The backend stops after the take is in place, so only the upload fails.
        BackendServer.stop();
        record.findViewById(R.id.upload_img).performClick();
        waitUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
