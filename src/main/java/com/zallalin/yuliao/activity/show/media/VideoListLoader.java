/*
 * Holds one process-wide loader that queries MediaStore through the application's ContentResolver.
 * loadVideos walks the video table and, for each row, issues a second query for that video's
 * thumbnail, so the cost is one extra query per video. The calls block until done;
 * TCVideoChooseActivity runs them on a worker thread.
 */
package com.zallalin.yuliao.activity.show.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Reads the local videos from the MediaStore external video table, newest first, each with its
 * thumbnail path when the thumbnail table has one.
 */
public class VideoListLoader {

    private static VideoListLoader instance;

    private ContentResolver contentResolver;

    /**
     * The application context is kept so the singleton does not hold on to the activity that first
     * asked for it.
     */
    private VideoListLoader(Context context) {
        contentResolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * synchronized so concurrent first calls from different threads still create a single
     * instance.
     */
    public static synchronized VideoListLoader getInstance(Context context) {
        if (instance == null) {
            instance = new VideoListLoader(context);
        }
        return instance;
    }

    public ArrayList<VideoFileInfo> loadVideos() {
        ArrayList<VideoFileInfo> videos = new ArrayList<>();
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION
        };
        // DATE_ADDED desc puts the most recently added videos first.
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Video.Media.DATE_ADDED + " desc");
        // A null cursor gives an empty list, never null.
        if (cursor == null) {
            return videos;
        }
        try {
            while (cursor.moveToNext()) {
                VideoFileInfo video = new VideoFileInfo();
                video.setFilePath(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                video.setFileName(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
                video.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
                // Videos with no thumbnail row get a null thumb path; TCVideoChooseActivity then
                // uses the video file itself as the cover.
                video.setThumbPath(loadThumbnail(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID))));
                videos.add(video);
            }
        } finally {
            // Closed in finally so an exception while reading rows still releases the cursor.
            cursor.close();
        }
        return videos;
    }

    private String loadThumbnail(long videoId) {
        Cursor cursor = contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Thumbnails.DATA},
                MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{String.valueOf(videoId)}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row is used; no row gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
