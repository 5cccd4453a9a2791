/*
 * Exercises the profile editor. Each item row shows its current value as a subtitle. The name and
 * signature sub-editors return results that the test hands back by hand, wheel dialogs pick the
 * birthday and the hometown, and the photo cell runs camera and crop before uploading. Every save
 * is checked through the user-update requests the backend server records in send order, and often
 * also against the stored user or the logged-in user object. Other cases cover an empty name, an
 * upload with the server stopped, and February 29 clamping to the 28th in a common year.
 */
package com.zallalin.yuliao.activity.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.pic.AvatarEditActivity;
import com.zallalin.yuliao.time.WheelView;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

public class MsgEditActivityTest extends AppTestBase {

    /**
     * Reads the subtitle inside one item row, which is where the editor shows that item's current
     * value.
     */
    private static String value(Activity activity, int item) {
        return ((TextView) activity.findViewById(item).findViewById(R.id.TextView_SubTitle)).getText().toString();
    }

    /**
     * The recorded update requests in send order; logging in records none, so get(0) is the first
     * save the test made.
     */
    private static List<Map<String, String>> updates() {
        return BackendServer.requests("/user!updateUser.htm");
    }

    @Test
    public void ownPageEditsTheNameAndAddsTheFirstPhotoAsAvatar() throws Exception {
        UserInfo me = login("13800000038", "阿明", "1");
        // Mounted storage and the camera and storage permissions are set up front for the camera
        // step later in the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class,
                new Intent().putExtra("extra_user_id", me.userId)).setup().get();
        TextView shownName = page.findViewById(R.id.Name_Text);
        // The page loads the user from the server, so the name is awaited before editing; the view
        // is also kept to check the reload at the end.
        waitUntil(() -> "阿明".contentEquals(shownName.getText()));
        page.findViewById(R.id.Right_Image).performClick();
        MsgEditActivity edit = Robolectric.buildActivity(MsgEditActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("男", value(edit, R.id.Sex_Item));

        edit.findViewById(R.id.Name_Item).performClick();
        // Robolectric only records startActivityForResult, so the sub-editor is built from that
        // intent and its result is handed back with receiveResult.
        Intent nameIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        NameEditActivity name = Robolectric.buildActivity(NameEditActivity.class, nameIntent).setup().get();
        ((EditText) name.findViewById(R.id.Name_Edit)).setText("阿强");
        name.findViewById(R.id.Right_Text).performClick();
        shadowOf(edit).receiveResult(nameIntent, Activity.RESULT_OK, shadowOf(name).getResultIntent());
        waitUntil(() -> "阿强".equals(value(edit, R.id.Name_Item)));
        // The name is the first update request this test makes.
        assertEquals("阿强", updates().get(0).get("name"));

        // the add cell, then the camera, played here by writing the picture where it was asked for
        RecyclerView photos = edit.findViewById(R.id.Drag_GridView);
        // A RecyclerView creates no view holders until it is measured and laid out, so it gets a
        // 1000×300 box before position 0, the add cell, is looked up.
        photos.measure(0, 0);
        photos.layout(0, 0, 1000, 300);
        photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.User_Image).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_popupwindows_camera).performClick();
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result intent is null because the picture is read from the EXTRA_OUTPUT path, not
        // from returned data.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        // A successful camera result goes straight on to the crop editor; its OK finishes it, and
        // its result intent is passed back to the editor.
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        AvatarEditActivity editor = Robolectric.buildActivity(AvatarEditActivity.class, crop).setup().get();
        editor.findViewById(R.id.TextView_Ok).performClick();
        waitUntil(editor::isFinishing);
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        // The count label reads 1 of 5 once the cropped photo has been uploaded and saved.
        waitUntil(() -> "点击照片可更换（1/5）".contentEquals(((TextView) edit.findViewById(R.id.Count_Text)).getText()));
        // The photo save is the second update after the name; as the first photo, its URL also
        // becomes the avatar, both locally and on the server.
        String url = updates().get(1).get("imgs");
        assertEquals(url, UserInfoHelper.currentUser.avatar);
        assertEquals(url, BackendServer.user(me.userId).get("userpic"));
        // the own page reloads on the broadcast
        waitUntil(() -> "阿强".contentEquals(shownName.getText()));
    }

    @Test
    public void birthdayHometownAndSignatureAreSavedAndAnEmptyNameIsRefused() throws Exception {
        UserInfo me = login("13800000039", "阿花", "0");
        // Built without an intent, the editor works on the logged-in user, whose sex "0" shows as
        // female.
        MsgEditActivity edit = Robolectric.buildActivity(MsgEditActivity.class).setup().get();
        assertEquals("女", value(edit, R.id.Sex_Item));

        // years run from 100 to 15 years back; the default is 20 years back, on 25 January
        edit.findViewById(R.id.Birthday_Item).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        WheelView year = picker.findViewById(R.id.year);
        assertEquals(80, year.getCurrentItem());
        // Item 75 is 100 − 75 = 25 years back, so with the default day kept, the saved birthday
        // falls 25 years before this year, on 01-25.
        year.setCurrentItem(75);
        picker.findViewById(R.id.yes_text).performClick();
        // Computed from the current year, so the test holds whenever it runs.
        String birthday = (Calendar.getInstance().get(Calendar.YEAR) - 25) + "-01-25";
        waitUntil(() -> birthday.equals(value(edit, R.id.Birthday_Item)));
        assertEquals(birthday, updates().get(0).get("birthday"));
        assertEquals(birthday, UserInfoHelper.currentUser.birthday);

        edit.findViewById(R.id.Hometown_Item).performClick();
        // Only the province wheel moves, to its last entry; the city is expected to land on the
        // middle city of that province, index cities.length / 2, for example index 2 of 5.
        Dialog towns = ShadowDialog.getLatestDialog();
        ((WheelView) towns.findViewById(R.id.WheelView_Left)).setCurrentItem(WheelView.provinces.length - 1);
        towns.findViewById(R.id.Sure_Text).performClick();
        // The hometown save is the second update and is not recorded at once, hence the wait.
        waitUntil(() -> updates().size() == 2);
        String[] cities = WheelView.cities[WheelView.provinces.length - 1];
        assertEquals(WheelView.provinces[WheelView.provinces.length - 1], updates().get(1).get("province"));
        assertEquals(cities[cities.length / 2], updates().get(1).get("city"));

        edit.findViewById(R.id.Sign_Item).performClick();
        Intent signIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        SignEditActivity sign = Robolectric.buildActivity(SignEditActivity.class, signIntent).setup().get();
        ((EditText) sign.findViewById(R.id.Content_Edit)).setText("今天天气不错");
        // With six characters typed, the counter reads 24.
        assertEquals("24", ((TextView) sign.findViewById(R.id.Count_Text)).getText().toString());
        sign.findViewById(R.id.Right_Text).performClick();
        shadowOf(edit).receiveResult(signIntent, Activity.RESULT_OK, shadowOf(sign).getResultIntent());
        waitUntil(() -> "今天天气不错".equals(value(edit, R.id.Sign_Item)));
        // The stored user must hold all three saves at once, so a later save must not overwrite
        // fields set by an earlier one.
        Map<String, String> saved = BackendServer.user(me.userId);
        assertEquals(birthday, saved.get("birthday"));
        assertEquals(cities[cities.length / 2], saved.get("city"));
        assertEquals("今天天气不错", saved.get("sign"));

        edit.findViewById(R.id.Name_Item).performClick();
        Intent nameIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        NameEditActivity name = Robolectric.buildActivity(NameEditActivity.class, nameIntent).setup().get();
        // The delete icon clears the name box, so the save that follows meets an empty name.
        name.findViewById(R.id.Delet_Image).performClick();
        name.findViewById(R.id.Right_Text).performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(name.isFinishing());
        // Still three updates: the refused name sent no request, and the sub-editor stays open.
        assertEquals(3, updates().size());
    }

    @Test
    public void aPhotoThatCannotBeUploadedClosesTheWaitAndSaysSo() throws Exception {
        login("13800000061", "阿亮", "1");
        MsgEditActivity edit = Robolectric.buildActivity(MsgEditActivity.class).setup().get();
        File picture = new File(edit.getCacheDir(), "crop.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // With the server stopped, the upload fails when it tries to connect.
        BackendServer.stop();
        // Calls the result handler directly, with request code 10 and the picture path under
        // extra_image_name, skipping the camera and crop screens.
        edit.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("extra_image_name", picture.getPath()));
        waitUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is the wait dialog shown during the upload; it must be dismissed after
        // the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void february29thMovedToACommonYearBecomesThe28th() throws Exception {
        login("13800000065", "阿花", "0");
        MsgEditActivity edit = Robolectric.buildActivity(MsgEditActivity.class).setup().get();
        edit.findViewById(R.id.Birthday_Item).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        WheelView year = picker.findViewById(R.id.year);
        // Year items start 100 years back, so item i is the year (this year − 100 + i), and this
        // difference is the index of 2008.
        int leap = 2008 - (Calendar.getInstance().get(Calendar.YEAR) - 100);
        year.setCurrentItem(leap);
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(1);
        ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(28);
        // Month item 1 and day item 28 are February and the 29th, counted from zero; moving the
        // year one step on, to the common year 2009, must pull the day back to the 28th before it
        // is saved.
        year.setCurrentItem(leap + 1);
        picker.findViewById(R.id.yes_text).performClick();
        waitUntil(() -> updates().size() == 1);
        assertEquals("2009-02-28", updates().get(0).get("birthday"));
    }
}
