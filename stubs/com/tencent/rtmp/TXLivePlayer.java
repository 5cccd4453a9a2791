// Stand-in for Tencent LiteAV's TXLivePlayer. It decodes and draws nothing: starting a URL
// reports, through the main looper, that it is loading and then that playback began; pause stops
// it, resume begins it again, stop forgets the URL. Render settings and mute have nothing to act on.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {

    public static final int PLAY_TYPE_VOD_MP4 = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ITXLivePlayListener listener;
    private String url;
    private boolean playing;

    public TXLivePlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public void enableHardwareDecode(boolean enable) {
    }

    public void setRenderRotation(int rotation) {
    }

    public void setRenderMode(int mode) {
    }

    public void setConfig(TXLivePlayConfig config) {
    }

    public int startPlay(String url, int playType) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        stopPlay(true);
        this.url = url;
        report(TXLiveConstants.PLAY_EVT_PLAY_LOADING);
        resume();
        return 0;
    }

    public void stopPlay(boolean clearLastFrame) {
        pause();
        url = null;
    }

    public void pause() {
        playing = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void resume() {
        if (url != null && !playing) {
            playing = true;
            report(TXLiveConstants.PLAY_EVT_PLAY_BEGIN);
        }
    }

    public void setMute(boolean mute) {
    }

    /**
     * Only LOADING and BEGIN are reported here, never PROGRESS, END or errors, which LiteAV's
     * player sends as playback goes.
     */
    private void report(final int event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlayEvent(event, new Bundle());
                }
            }
        });
    }
}
