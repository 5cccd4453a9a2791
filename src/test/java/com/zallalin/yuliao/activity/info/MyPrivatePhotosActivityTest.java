/*
 * Tests the private photo album against the backend server, with the device picture store replaced
 * by a content provider that serves only the files a test lists. The main test goes from the
 * owner's empty profile through the album picker and image grid into the album. There new photos
 * show as pending until uploaded; the album is then refreshed from the server and one photo is
 * deleted through the full-screen viewer, and the profile's photo count follows. Two more tests
 * check that a photo which cannot be sent, whether the server is down or the file is missing, ends
 * with the failed label in its cell.
 */
package com.zallalin.yuliao.activity.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.image.UserGraphChooseActivity;
import com.zallalin.yuliao.image.UserImageChooseActivity;
import com.zallalin.yuliao.pic.BitmapCache;
import com.zallalin.yuliao.pic.ImageInfo;
import com.zallalin.yuliao.model.Photo;
import com.zallalin.yuliao.model.UserInfo;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

public class MyPrivatePhotosActivityTest extends AppTestBase {

    /** The phone's picture store: the pictures a test put there, in one album; no thumbnails. */
    public static class Gallery extends ContentProvider {
        /**
         * The paths of the pictures served, in row order; being static, they outlive one test, so
         * each test clears the list before filling it.
         */
        static final List<String> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Thumbnail queries get a null cursor, so no thumbnail is ever offered.
            if (uri.getPath().contains("thumbnails")) {
                return null;
            }
            // MatrixCursor takes its columns from the caller's projection, and addRow throws when
            // a row's length differs, so only queries that ask for exactly eight columns, in the
            // order these values are written, are served.
            MatrixCursor rows = new MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++) {
                // Only the id (i + 1, counting from 1) and the path differ between rows; every
                // other value is the same in all rows, which keeps the pictures in one album.
                rows.addRow(new Object[] {i + 1, 7, null, files.get(i), "p.jpg", "p", "100", "Camera"});
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a 40×40 JPEG into the app's cache directory and returns its path, giving the gallery
     * and the uploads a real, decodable file.
     */
    private static String picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getPath();
    }

    /**
     * No real layout pass runs in the test, so the shadow fills the GridView's children from its
     * adapter; it is called again before each read so the children reflect the latest data.
     */
    private static void layOut(GridView grid) {
        shadowOf(grid).populateItems();
    }

    @Test
    public void ownerAddsPhotosFromTheGalleryThenDeletesOne() throws Exception {
        UserInfo me = login("13800000040", "阿花", "0");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery.files.clear();
        Gallery.files.add(picture("a.jpg"));
        Gallery.files.add(picture("b.jpg"));
        // Registers the provider under the media authority, so the app's MediaStore queries reach
        // it.
        Robolectric.buildContentProvider(Gallery.class).create("media");

        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class,
                new Intent().putExtra("extra_user_id", me.userId)).setup().get();
        // With no private photos yet, the profile shows the empty-photos view, which opens the
        // album.
        waitUntil(() -> page.findViewById(R.id.No_Private_Image_View).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.No_Private_Image_View).performClick();
        MyPrivatePhotosActivity album = Robolectric.buildActivity(MyPrivatePhotosActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();

        // the album list opens at once, then the photos of the album, two of them ticked
        Intent albums = shadowOf(album).getNextStartedActivityForResult().intent;
        // Each picker step is built from the intent its parent started for result, and the results
        // are passed back innermost first: from the images to the chooser, then from the chooser
        // to the album.
        UserGraphChooseActivity chooser = Robolectric.buildActivity(UserGraphChooseActivity.class, albums).setup().get();
        ListView list = chooser.findViewById(R.id.ListView);
        // The album list adapter is set only once the gallery query has run, so the test waits for
        // it.
        waitUntil(() -> list.getAdapter() != null);
        shadowOf(list).performItemClick(0);
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        UserImageChooseActivity images = Robolectric.buildActivity(UserImageChooseActivity.class, pick).setup().get();
        GridView grid = images.findViewById(R.id.GridView);
        // Grid children exist only after layOut; children 0 and 1 are the two gallery pictures.
        layOut(grid);
        grid.getChildAt(0).findViewById(R.id.child_checkbox).performClick();
        grid.getChildAt(1).findViewById(R.id.child_checkbox).performClick();
        assertEquals("2", ((TextView) images.findViewById(R.id.TextView_Count)).getText().toString());
        images.findViewById(R.id.RelativeLayout_Submit).performClick();
        shadowOf(chooser).receiveResult(pick, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        shadowOf(album).receiveResult(albums, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // add cell plus two photos, pending until both are uploaded and sent
        GridView photos = album.findViewById(R.id.photos_view);
        assertEquals(3, photos.getAdapter().getCount());
        // Cell 1's pic_text is the pending label; it goes GONE once that photo has been uploaded
        // and sent, and the grid is laid out again on each poll so the check reads fresh views.
        waitUntil(() -> {
            layOut(photos);
            return photos.getChildAt(1).findViewById(R.id.pic_text).getVisibility() == View.GONE;
        });
        // The first uploadPic request carries both URLs joined by commas, one per photo.
        String[] urls = BackendServer.requests("/photo!uploadPic.htm").get(0).get("pic").split(",");
        assertEquals(2, urls.length);

        // pulled to refresh, the list comes from the server; the viewer's more menu deletes the shown photo
        ((TwinklingRefreshLayout) album.findViewById(R.id.TwinklingRefreshLayout)).startRefresh();
        // listPhoto is expected twice, for the album's first load and for the refresh, with three
        // cells; item 1 having a giftId is what marks the refreshed list.
        waitUntil(() -> {
            layOut(photos);
            return BackendServer.requests("/photo!listPhoto.htm").size() == 2 && photos.getChildCount() == 3
                    && !TextUtils.isEmpty(((Photo) photos.getAdapter().getItem(1)).giftId);
        });
        photos.getChildAt(1).findViewById(R.id.private_img).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        TextView position = viewer.findViewById(R.id.position_text);
        assertEquals("1/2", position.getText().toString());
        viewer.findViewById(R.id.more_img).performClick();
        // the menu's rows carry hidden (blank) texts, so they show nothing; the delete row is clicked as wired
        ShadowDialog.getLatestDialog().findViewById(R.id.TextView_Content2).performClick();
        // After the delete, the viewer drops to one photo, and the delPic request names the second
        // uploaded URL.
        waitUntil(() -> "1/1".contentEquals(position.getText()));
        assertEquals(urls[1], BackendServer.requests("/photo!delPic.htm").get(0).get("picid"));
        // The album grid shrinks to the add cell plus the one photo left.
        waitUntil(() -> photos.getAdapter().getCount() == 2);

        album.onBackPressed();
        // Closing the album leads back to the profile, whose photo count is awaited as 1, the
        // photo left.
        waitUntil(() -> "1".contentEquals(((TextView) page.findViewById(R.id.Photo_Count_Text)).getText()));
    }

    @Test
    public void aCameraPhotoThatCannotBeSentShowsUploadFailed() throws Exception {
        login("13800000044", "阿花", "0");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyPrivatePhotosActivity album = Robolectric.buildActivity(MyPrivatePhotosActivity.class).setup().get();
        GridView photos = album.findViewById(R.id.photos_view);
        // Waiting for the empty text makes sure the first load has finished before a photo is
        // added.
        waitUntil(() -> album.findViewById(R.id.nodata_text).getVisibility() == View.VISIBLE);
        layOut(photos);
        // With no photos, child 0 is the add cell; its image opens the popup whose camera row is
        // tapped next.
        photos.getChildAt(0).findViewById(R.id.private_img).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_popupwindows_camera).performClick();
        Intent camera = shadowOf(album).getNextStartedActivityForResult().intent;
        FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The server is stopped after the picture is written and before the result arrives, so
        // only the upload can fail.
        BackendServer.stop();
        shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);

        // The new photo enters the grid at once, before any upload, so the empty text is hidden
        // straight away.
        assertEquals(View.GONE, album.findViewById(R.id.nodata_text).getVisibility());
        // Cell 1 is the camera photo; its label must end on the upload-failed text.
        waitUntil(() -> {
            layOut(photos);
            return "上传失败".contentEquals(((TextView) photos.getChildAt(1).findViewById(R.id.pic_text)).getText());
        });
    }

    @Test
    public void aPhotoOfABatchThatCannotBeSentStaysFailed() throws Exception {
        login("13800000064", "阿花", "0");
        MyPrivatePhotosActivity album = Robolectric.buildActivity(MyPrivatePhotosActivity.class).setup().get();
        GridView photos = album.findViewById(R.id.photos_view);
        waitUntil(() -> album.findViewById(R.id.nodata_text).getVisibility() == View.VISIBLE);
        // One path points to a file that is never written, the other to a real picture.
        ImageInfo gone = new ImageInfo();
        gone.path = new File(album.getCacheDir(), "gone.jpg").getPath();
        ImageInfo good = new ImageInfo();
        good.path = picture("good.jpg");
        // Pictures picked in the gallery reach the album through BitmapCache.images rather than
        // through the result intent, which is why the intent passed below is null.
        BitmapCache.images.add(gone);
        BitmapCache.images.add(good);
        // Delivers the result directly with request code 10; the server stays up, so a failure can
        // only come from the file.
        album.onActivityResult(10, Activity.RESULT_OK, null);
        // Cell 1 holds the missing file, the first of the batch, and must end showing the failed
        // label even though the other photo can be sent.
        waitUntil(() -> {
            layOut(photos);
            return "上传失败".contentEquals(((TextView) photos.getChildAt(1).findViewById(R.id.pic_text)).getText());
        });
    }
}
