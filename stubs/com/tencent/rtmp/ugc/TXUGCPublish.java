// Stand-in for Tencent LiteAV's TXUGCPublish, the upload to Tencent's video cloud. Here the
// "cloud" is the app's files/vod folder: on a worker thread the video and cover are copied there,
// then, through the main looper, the listener set by then gets the progress and the result, whose
// URLs are file: URLs of the copies (retCode -1 when a file cannot be read).
package com.tencent.rtmp.ugc;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class TXUGCPublish {

    private final File cloud;
    private volatile TXRecordCommon.ITXVideoPublishListener listener;

    public TXUGCPublish(Context context) {
        cloud = new File(context.getFilesDir(), "vod");
    }

    public void setListener(TXRecordCommon.ITXVideoPublishListener listener) {
        this.listener = listener;
    }

    /**
     * secretId and signature go unread here, and progress comes once as total of total; Tencent's
     * uploader sends them and reports progress throughout.
     */
    public void publishVideo(final TXRecordCommon.TXPublishParam param) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TXRecordCommon.TXPublishResult result = new TXRecordCommon.TXPublishResult();
                long bytes = 0;
                try {
                    File video = upload(param.videoPath);
                    File cover = upload(param.coverPath);
                    bytes = video.length() + cover.length();
                    result.videoURL = Uri.fromFile(video).toString();
                    result.coverURL = Uri.fromFile(cover).toString();
                } catch (IOException e) {
                    result.retCode = -1;
                }
                final long total = bytes;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            if (result.retCode == 0) {
                                listener.onPublishProgress(total, total);
                            }
                            listener.onPublishComplete(result);
                        }
                    }
                });
            }
        }).start();
    }

    private File upload(String path) throws IOException {
        if (path == null) {
            throw new IOException("no file");
        }
        File source = new File(path);
        cloud.mkdirs();
        File copy = new File(cloud, System.currentTimeMillis() + "_" + source.getName());
        Files.copy(source.toPath(), copy.toPath());
        return copy;
    }
}
