/*
 * Robolectric checks of the profile-completion screen, where a new account sets a nickname, a sex
 * and an avatar. takeAvatar drives the whole photo path. It opens the popup menu and picks the
 * camera. It writes a JPEG to the file the camera intent names and reports RESULT_OK. It then runs
 * AvatarEditActivity on the crop intent that follows and feeds the editor's result back. named()
 * prepares storage, grants permissions and fills the name and sex before the photo step. Submit
 * becomes clickable only once name, sex and avatar are all set.
 */
package com.zallalin.yuliao.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.MainActivity;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.api.AccountApi;
import com.zallalin.yuliao.pic.AvatarEditActivity;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Map;

import backend.BackendServer;

public class CompleteMsgActivityTest extends AppTestBase {

    /** The photo menu, then the camera, played here by writing the picture where it was asked for, then the editor. */
    private static void takeAvatar(CompleteMsgActivity complete) throws Exception {
        complete.findViewById(R.id.Head_Image).performClick();
        // The popup is found through the application shadow, since the activity does not return
        // it.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
        Intent camera = shadowOf(complete).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is expected to write to EXTRA_OUTPUT, so the picture is put at that Uri's
        // path.
        FileOutputStream out = new FileOutputStream(output.getPath());
        // A 64×48 bitmap saved as JPEG at quality 90 is enough for the editor to open.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Data is null because a camera given EXTRA_OUTPUT returns its picture in the file, not in
        // the result intent.
        shadowOf(complete).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadowOf(complete).getNextStartedActivityForResult().intent;
        AvatarEditActivity editor = Robolectric.buildActivity(AvatarEditActivity.class, crop).setup().get();
        editor.findViewById(R.id.TextView_Ok).performClick();
        waitUntil(editor::isFinishing);
        // The editor's own result intent is handed back as the crop result's data.
        shadowOf(complete).receiveResult(crop, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    /** The screen with a name and a sex given, allowed to use the camera. */
    private static CompleteMsgActivity named() {
        // External storage is mounted and both permissions are granted before the screen is built
        // and the photo menu is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CompleteMsgActivity complete = Robolectric.buildActivity(CompleteMsgActivity.class).setup().get();
        ((EditText) complete.findViewById(R.id.Nick_Name_Edit)).setText("阿花");
        complete.findViewById(R.id.Radio_Female).performClick();
        return complete;
    }

    @Test
    public void aCancelledCameraLeavesSubmitOff() throws Exception {
        CompleteMsgActivity complete = named();
        complete.findViewById(R.id.Head_Image).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
        Intent camera = shadowOf(complete).getNextStartedActivityForResult().intent;
        shadowOf(complete).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // Changing the sex after a cancelled camera still leaves submit off, because the avatar is
        // missing.
        complete.findViewById(R.id.Radio_Male).performClick();
        assertFalse(complete.findViewById(R.id.Submit_Text).isClickable());
    }

    @Test
    public void aFailedAvatarUploadClosesTheWaitAndSaysSo() throws Exception {
        CompleteMsgActivity complete = named();
        takeAvatar(complete);
        // The backend is stopped after the avatar is ready, so only the submit step fails.
        BackendServer.stop();
        complete.findViewById(R.id.Submit_Text).performClick();
        // The latest dialog at this point is the wait dialog shown by submit.
        Dialog wait = ShadowDialog.getLatestDialog();
        waitUntil(() -> !wait.isShowing());
        assertEquals("连接服务器失败", ShadowToast.getTextOfLatestToast());
        // After the failure the screen stays open, so the user can try again.
        assertFalse(complete.isFinishing());
    }

    @Test
    public void newAccountSetsNameSexAndAvatarThenOpensHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This drains the intent MainActivity started during setup, so the later read returns the
        // Home intent.
        shadowOf(main).getNextStartedActivity();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccountApi.requestSmsCode("13700000003");
        // Code 1002 is the login reply expected for a number with no account yet.
        assertEquals(1002, AccountApi.loginByCode(RuntimeEnvironment.getApplication(), "13700000003",
                BackendServer.smsCode("13700000003"), "test", "").getCode());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CompleteMsgActivity complete = Robolectric.buildActivity(CompleteMsgActivity.class).setup().get();

        ((EditText) complete.findViewById(R.id.Nick_Name_Edit)).setText("阿花");
        complete.findViewById(R.id.Radio_Female).performClick();
        // A dialog is up after the sex is chosen, and submit is still off with no avatar.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(complete.findViewById(R.id.Submit_Text).isClickable());

        takeAvatar(complete);
        assertTrue(complete.findViewById(R.id.Submit_Text).isClickable());

        complete.findViewById(R.id.Submit_Text).performClick();
        // Completing the profile finishes MainActivity, which starts Home.
        waitUntil(main::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Map<String, String> update = BackendServer.requests("/user!updateUser.htm").get(0);
        assertEquals("阿花", update.get("name"));
        // Radio_Female is sent as sex "0".
        assertEquals("0", update.get("sex"));
        // imgs holds the URL under the backend's files path where the uploaded avatar went.
        assertTrue(update.get("imgs").startsWith("http://server.example/files/"));
        // The local current user gets the new nickname too.
        assertEquals("阿花", UserInfoHelper.currentUser.nickname);
    }
}
