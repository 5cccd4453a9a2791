/*
 * Reads images from the device's external media store through a ContentResolver. Each listing
 * first loads a map from image id to thumbnail path. It then walks the image rows and builds
 * ImageInfo entries carrying id, file path and the matching thumbnail path. getPhotos returns at
 * most 99 images, most recently added first, as a flat list. listImageBuckets groups every image
 * row into AlbumInfo entries by bucket id, in order of bucket display name. init must be called
 * with a Context before either listing, since both query through the resolver it sets.
 */
package com.zallalin.yuliao.pic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotoRepository {

    private Context appContext;
    private ContentResolver contentResolver;

    /**
     * Thumbnail path for each image id. loadThumbnails fills it and both listings read it. Entries
     * are overwritten but never cleared.
     */
    private SparseArray<String> pathByImageId = new SparseArray<>();
    private List<Map<String, String>> thumbnailMaps = new ArrayList<Map<String, String>>();
    /**
     * Album for each bucket id. It is cleared at the start of each bucket listing that finds rows,
     * so albums from earlier calls are not merged in.
     */
    private SparseArray<AlbumInfo> bucketMap = new SparseArray<>();
    private List<ImageInfo> images = new ArrayList<ImageInfo>();

    private PhotoRepository() {

    }

    /**
     * Each call builds a new repository with empty maps and no resolver, so init must be called on
     * every instance returned.
     */
    public static PhotoRepository getInstance() {
        return new PhotoRepository();
    }

    public void init(Context context) {
        // Only the first init stores a context, and later calls are ignored. The application
        // context is kept rather than the one passed in.
        if (appContext == null) {
            appContext = context.getApplicationContext();
            if (contentResolver == null) {
                contentResolver = appContext.getContentResolver();
            }
        }
    }

    /**
     * Fills pathByImageId from every thumbnail row. If several thumbnails share an image id, the
     * last one read wins. Errors are printed and leave whatever was already loaded.
     */
    private void loadThumbnails() {
        String[] projection = {
                MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA
        };

        Cursor cursor = contentResolver.query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null);
        try {
            // A null cursor or an empty result leaves the map as it was.
            if (cursor != null && cursor.moveToFirst()) {

                int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);

                do {
                    int imageId = cursor.getInt(imageIdColumn);
                    String data = cursor.getString(dataColumn);
                    pathByImageId.put(imageId, data);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public List<ImageInfo> getPhotos() {
        loadThumbnails();
        // Each call lists afresh; a list returned earlier is left as it was.
        images = new ArrayList<ImageInfo>();
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.PICASA_ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };

        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " desc ");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int picasaIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.PICASA_ID);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int displayNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int titleColumn = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
                int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                int bucketDisplayNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

                // The size check runs before moveToNext, so the walk stops after the 99th entry.
                // With 150 rows, 99 entries are returned.
                do {
                    int id = cursor.getInt(idColumn);
                    int bucketId = cursor.getInt(bucketIdColumn);
                    String picasaId = cursor.getString(picasaIdColumn);
                    String data = cursor.getString(dataColumn);
                    String displayName = cursor.getString(displayNameColumn);
                    String title = cursor.getString(titleColumn);
                    String size = cursor.getString(sizeColumn);
                    String bucketDisplayName = cursor.getString(bucketDisplayNameColumn);
                    ImageInfo image = new ImageInfo();
                    image.imageId = id + "";
                    image.path = data;
                    // thumbnailPath is null when no thumbnail row was loaded for this id.
                    image.thumbnailPath =  pathByImageId.get(id);
                    images.add(image);
                } while (images.size()<99&&cursor.moveToNext());
            }
        } catch (Exception e) {
            // On an error the entries added so far are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return images;
    }


    public List<AlbumInfo> listImageBuckets() {
        loadThumbnails();
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.PICASA_ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };

        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " asc ");

        // Stays null when the query yields no cursor or no rows, so callers get null rather than
        // an empty list.
        List<AlbumInfo> albumList = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {

                int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int picasaIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.PICASA_ID);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int displayNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int titleColumn = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
                int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                int bucketDisplayNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

                albumList = new ArrayList<AlbumInfo>();
                bucketMap.clear();
                do {
                    int id = cursor.getInt(idColumn);
                    int bucketId = cursor.getInt(bucketIdColumn);
                    String picasaId = cursor.getString(picasaIdColumn);
                    String data = cursor.getString(dataColumn);
                    String displayName = cursor.getString(displayNameColumn);
                    String title = cursor.getString(titleColumn);
                    String size = cursor.getString(sizeColumn);
                    String bucketDisplayName = cursor.getString(bucketDisplayNameColumn);

                    // Rows are sorted by bucket name, but grouping is by bucket id. Two buckets
                    // with the same name stay separate albums, each added to albumList at its
                    // first row.
                    AlbumInfo bucket = bucketMap.get(bucketId);
                    if (bucket == null) {
                        bucket = new AlbumInfo();
                        bucket.images = new ArrayList<ImageInfo>();
                        bucket.bucketName = bucketDisplayName;
                        bucketMap.put(bucketId, bucket);
                        albumList.add(bucket);
                    }
                    // count follows the album's image list. For example, three rows in one bucket
                    // give count 3.
                    bucket.count++;
                    ImageInfo image = new ImageInfo();
                    image.imageId = id + "";
                    image.path = data;
                    image.thumbnailPath = pathByImageId.get(id);
                    bucket.images.add(image);

                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure partway through discards the partial albums and returns null.
            albumList = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return albumList;
    }
}
