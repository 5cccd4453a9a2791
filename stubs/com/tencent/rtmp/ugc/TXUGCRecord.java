// Stand-in for Tencent LiteAV's TXUGCRecord, the camera recorder. There is no camera: recording
// needs a started preview, reports its elapsed milliseconds every 200 ms through the main looper,
// and on stop writes a small video file and a cover JPEG in the cache folder, then reports their
// paths. Beauty, filter and camera side have no picture to act on.
package com.tencent.rtmp.ugc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TXUGCRecord {

    private static TXUGCRecord instance;

    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());
    private TXRecordCommon.ITXVideoRecordListener listener;
    private boolean previewing;
    private boolean recording;
    private long elapsed;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            elapsed += 200;
            if (listener != null) {
                listener.onRecordProgress(elapsed);
            }
            handler.postDelayed(this, 200);
        }
    };

    public static synchronized TXUGCRecord getInstance(Context context) {
        if (instance == null) {
            instance = new TXUGCRecord();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Here the preview only marks the recorder as previewing: the config and view are ignored and
     * nothing is drawn, unlike the real recorder, which shows the camera picture in the given
     * view.
     */
    public void startCameraSimplePreview(TXRecordCommon.TXUGCSimpleConfig config, TXCloudVideoView view) {
        previewing = true;
    }

    public void stopCameraPreview() {
        handler.removeCallbacks(tick);
        recording = false;
        previewing = false;
    }

    public void setBeautyDepth(int style, int level) {
    }

    public void switchCamera(boolean front) {
    }

    public void setFilter(Bitmap filter) {
    }

    public void setVideoRecordListener(TXRecordCommon.ITXVideoRecordListener listener) {
        this.listener = listener;
    }

    /** 0 when recording starts, -1 without a preview, -2 while already recording. */
    public int startRecord() {
        if (!previewing) {
            return -1;
        }
        if (recording) {
            return -2;
        }
        recording = true;
        elapsed = 0;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(tick, 200);
        return 0;
    }

    public void stopRecord() {
        if (!recording) {
            return;
        }
        recording = false;
        handler.removeCallbacks(tick);
        final TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
        String name = "TXUGC_" + System.currentTimeMillis();
        File video = new File(context.getCacheDir(), name + ".mp4");
        File cover = new File(context.getCacheDir(), name + ".jpg");
        try {
            // The .mp4 file holds only a line of text giving the elapsed milliseconds, not encoded
            // video as the real recorder writes.
            write(video, ("recorded " + elapsed + " ms").getBytes("UTF-8"));
            Bitmap frame = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.DKGRAY);
            OutputStream out = new FileOutputStream(cover);
            try {
                frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
            result.videoPath = video.getPath();
            result.coverPath = cover.getPath();
        } catch (IOException e) {
            result.retCode = -1;
            result.descMsg = e.getMessage();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRecordComplete(result);
                }
            }
        });
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
