/*
 * Walks the app's image pickers over a MediaStore filled by photo, which inserts a row and writes
 * a real JPEG at the path the row reports. Each screen is built from the intent the previous one
 * started for a result (pick). answer carries a child's result back to its parent, so a test can
 * climb from the crop screen back to the profile form. Extras on the album intent set the picking
 * mode and, for multiple choice, the limit. Static state such as BitmapCache.images is shared
 * between tests and must be cleared where a test reads it.
 */
package com.zallalin.yuliao.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.login.CompleteMsgActivity;
import com.zallalin.yuliao.api.AccountApi;
import com.zallalin.yuliao.pic.AvatarEditActivity;
import com.zallalin.yuliao.pic.BitmapCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

public class ImagePickersTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A photo taken into an album (DCIM, Pictures...): its row in the MediaStore and its file; gives the file's path. */
    private String photo(String album, int bucket) throws Exception {
        // BUCKET_ID groups rows into albums: calls with the same bucket form one album entry, so
        // two DCIM photos in bucket 7 show as one album counting 2. The path comes back from the
        // DATA column, and a 300×200 JPEG is written there so the pickers find an actual file.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, album + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, album + "/");
        values.put(MediaStore.Images.Media.BUCKET_ID, bucket);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(0));
        row.close();
        // The row only names the path, and its folder may not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getPath();
    }

    /** The album list, loaded. */
    private static UserGraphChooseActivity albums(Intent intent) throws Exception {
        // The album list fills in asynchronously. Waiting for either an adapter or the visible
        // empty-state text lets this helper serve both a populated and an empty store.
        UserGraphChooseActivity albums = Robolectric.buildActivity(UserGraphChooseActivity.class, intent).setup().get();
        AdapterView<?> list = (AdapterView<?>) albums.findViewById(R.id.ListView);
        waitUntil(() -> list.getAdapter() != null || albums.findViewById(R.id.TextView_None).isShown());
        return albums;
    }

    /**
     * Clicks with a null view, using the position as the row id too. It returns the activity the
     * screen then started for a result, or null if none was started.
     */
    private static ShadowActivity.IntentForResult pick(Activity activity, int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The screen that started the child gets the child's result. */
    private static void answer(Activity parent, ShadowActivity.IntentForResult started, Activity child) {
        // The result is matched to the parent through the intent it originally started, as
        // Robolectric delivers it to onActivityResult.
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void avatarFromAnAlbumIsCroppedAndReturnedToTheProfile() throws Exception {
        // Two photos in bucket 7 and one in bucket 8 give two albums. The second path is kept to
        // check that grid position 1 is that photo.
        photo("DCIM", 7);
        String second = photo("DCIM", 7);
        photo("Pictures", 8);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Signs in through the SMS code the backend recorded, so the profile form has an account
        // behind it.
        AccountApi.requestSmsCode("13700000071");
        AccountApi.loginByCode(app, "13700000071", BackendServer.smsCode("13700000071"), "test", "");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CompleteMsgActivity complete = Robolectric.buildActivity(CompleteMsgActivity.class).setup().get();
        ((EditText) complete.findViewById(R.id.Nick_Name_Edit)).setText("阿紫");
        complete.findViewById(R.id.Radio_Female).performClick();
        complete.findViewById(R.id.Head_Image).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.item_popupwindows_photo).performClick();
        ShadowActivity.IntentForResult toAlbums = shadowOf(complete).getNextStartedActivityForResult();
        // Request code 10 is the form's album request, and answer later delivers the album's
        // result under it.
        assertEquals(10, toAlbums.requestCode);

        UserGraphChooseActivity albums = albums(toAlbums.intent);
        AdapterView<?> list = (AdapterView<?>) albums.findViewById(R.id.ListView);
        // Two albums from the two buckets; row 0 names DCIM with its count of 2.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("DCIM (2)", ((TextView) row.findViewById(R.id.name)).getText().toString());
        ShadowActivity.IntentForResult toPhotos = pick(albums, R.id.ListView, 0);
        assertEquals(ChooseSinglePicActivity.class.getName(), toPhotos.intent.getComponent().getClassName());

        ChooseSinglePicActivity photos = Robolectric.buildActivity(ChooseSinglePicActivity.class, toPhotos.intent).setup().get();
        assertEquals(2, ((AdapterView<?>) photos.findViewById(R.id.gridview)).getAdapter().getCount());
        // Position 1 is the second DCIM photo, whose path the crop screen receives.
        ShadowActivity.IntentForResult toCrop = pick(photos, R.id.gridview, 1);
        assertEquals(second, toCrop.intent.getStringExtra("extra_image_path"));

        AvatarEditActivity crop = Robolectric.buildActivity(AvatarEditActivity.class, toCrop.intent).setup().get();
        // Rotates once before confirming. Finishing happens after the click returns, hence the
        // wait.
        crop.findViewById(R.id.TextView_Revolve).performClick();
        crop.findViewById(R.id.TextView_Ok).performClick();
        waitUntil(crop::isFinishing);
        // The result carries the saved avatar's path, which must be a non-empty file.
        String avatar = shadowOf(crop).getResultIntent().getStringExtra("extra_image_name");
        assertTrue(new File(avatar).length() > 0);
        // Results climb back one level at a time: the grid receives the crop, the albums receive
        // the grid's result and finish, and the form receives the albums' result. After that, its
        // submit button is clickable with nickname, sex and avatar filled in.
        answer(photos, toCrop, crop);
        answer(albums, toPhotos, photos);
        assertTrue(albums.isFinishing());
        answer(complete, toAlbums, albums);
        assertTrue(complete.findViewById(R.id.Submit_Text).isClickable());
    }

    @Test
    public void chatPictureIsPreviewedAndSent() throws Exception {
        String shot = photo("Pictures", 9);
        Intent intent = new Intent(app, UserGraphChooseActivity.class).putExtra("extra_image_type", "4");
        UserGraphChooseActivity albums = albums(intent);
        ChooseSinglePicActivity photos = Robolectric.buildActivity(ChooseSinglePicActivity.class,
                pick(albums, R.id.ListView, 0).intent).setup().get();
        ShadowActivity.IntentForResult toSend = pick(photos, R.id.gridview, 0);
        ChooseSinglePic4SendMsgActivity send = Robolectric.buildActivity(ChooseSinglePic4SendMsgActivity.class, toSend.intent).setup().get();
        TextView sendText = (TextView) send.findViewById(R.id.send_text);
        assertEquals("发送", sendText.getText().toString());
        sendText.performClick();
        // Pressing send finishes with RESULT_OK and the chosen photo's path under imgpath.
        // Forwarding that result to the grid closes it too.
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        assertEquals(shot, shadowOf(send).getResultIntent().getStringExtra("imgpath"));
        answer(photos, toSend, send);
        assertTrue(photos.isFinishing());
    }

    @Test
    public void severalPhotosAreChosenUpToTheLimitAndSubmittedFromThePreview() throws Exception {
        // BitmapCache.images is static and outlives a test, so it is emptied before this test
        // reads the chosen photos from it.
        BitmapCache.images.clear();
        photo("DCIM", 5);
        String second = photo("DCIM", 5);
        photo("DCIM", 5);
        // A count of 2 caps how many photos the grid accepts.
        Intent intent = new Intent(app, UserGraphChooseActivity.class).putExtra("extra_image_type", "6")
                .putExtra("extra_image_count", 2);
        ShadowActivity.IntentForResult toGrid = pick(albums(intent), R.id.ListView, 0);
        UserImageChooseActivity grid = Robolectric.buildActivity(UserImageChooseActivity.class, toGrid.intent).setup().get();
        AdapterView<?> cells = (AdapterView<?>) grid.findViewById(R.id.GridView);
        // Ticks all three cells in order. The third exceeds the limit, so a toast refuses it and
        // the counter stays at 2.
        for (int i = 0; i < 3; i++) {
            cells.getAdapter().getView(i, null, cells).findViewById(R.id.child_checkbox).performClick();
        }
        assertEquals("最多只能选择2张照片!", ShadowToast.getTextOfLatestToast());
        assertEquals("2", ((TextView) grid.findViewById(R.id.TextView_Count)).getText().toString());

        // Submitting from the preview dialog finishes the grid and leaves exactly the two chosen
        // photos in BitmapCache, with index 1 holding the second photo.
        grid.findViewById(R.id.TextView_Preview).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        preview.findViewById(R.id.RelativeLayout_Submit).performClick();
        assertTrue(grid.isFinishing());
        assertEquals(2, BitmapCache.images.size());
        assertEquals(second, BitmapCache.images.get(1).path);
    }

    @Test
    public void emptyMediaStoreSaysThereAreNoPhotos() throws Exception {
        // With no photos inserted, the album screen shows its empty text. The photo grid, built
        // without any intent, shows its own.
        UserGraphChooseActivity albums = albums(new Intent(app, UserGraphChooseActivity.class));
        assertEquals(View.VISIBLE, albums.findViewById(R.id.TextView_None).getVisibility());
        ChooseSinglePicActivity photos = Robolectric.buildActivity(ChooseSinglePicActivity.class).setup().get();
        assertEquals(View.VISIBLE, photos.findViewById(R.id.TextView_No_Pic).getVisibility());
    }
}
