/*
 * Plays one video from the "path" intent extra in a loop on a SurfaceView, and shows a cover image
 * from "extra_image_url" over it until playback starts. onCreate sizes the cover and registers for
 * surface callbacks. Each surfaceCreated starts a new MediaPlayer. Its prepared callback resizes
 * the surface to the video's shape, starts playback and schedules a handler message that hides the
 * cover layer half a second later. onDestroy cancels that message and releases the player.
 */
package com.zallalin.yuliao.activity.info;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.view.TitleLayout;

public class SelfVideoActivity extends BaseFragmentActivity implements SurfaceHolder.Callback, View.OnClickListener {

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private int screenWidth, screenHeight;
    private RelativeLayout parentView, parentView2;
    private ImageView coverImage;
    private ProgressBar progressBar;
    private String path, imageUrl;
    private int videoWidth, videoHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_video);
        path = getIntent().getStringExtra("path");
        imageUrl = getIntent().getStringExtra("extra_image_url");
        TitleLayout titleLayout = (TitleLayout) findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);
        parentView = (RelativeLayout) findViewById(R.id.Parent_View);
        coverImage = (ImageView) findViewById(R.id.Image_View);
        parentView2 = (RelativeLayout) findViewById(R.id.Parent_View2);
        progressBar = (ProgressBar) findViewById(R.id.video_bar);
        surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        initCover();
    }


    private void initCover() {
        screenWidth = CommonUtil.getScreenWidth(this);
        screenHeight = CommonUtil.getScreenHeight(this) - CommonUtil.dpToPx(this, 45.0F);
        // Without an image URL the cover box is square, screenWidth by screenWidth.
        if (TextUtils.isEmpty(imageUrl)) {
            screenHeight = screenWidth;
        } else {
            // keep the cover image's aspect ratio at full screen width
            int size[] = CommonUtil.parseSize(imageUrl);
            // Example: if parseSize returns {720, 1280} and the screen is 1080 px wide, the height
            // is 1280 * 1080 / 720 = 1920 px. The + 0.0 makes the division floating point before
            // the cast truncates it.
            screenHeight = (int) ((size[1] * screenWidth + 0.0) / size[0]);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        coverImage.setLayoutParams(params);
        ImageLoader.loadImage(this, imageUrl, coverImage);
    }

    public void playVideo(String url, final SurfaceHolder holder) {
        // A surface created again (after the screen comes back) replaces the earlier player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.setDisplay(holder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once, and the prepared listener set below fires later, once
            // preparation finishes.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    int w = mp.getVideoWidth();
                    int h = mp.getVideoHeight();
                    videoWidth = screenWidth;
                    // The surface fills the screen width and keeps the video's ratio: a 640x480
                    // video on a 1080 px screen gets 1080 * 480 / 640 = 810 px of height.
                    videoHeight = screenWidth * h / w;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(videoWidth, videoHeight);
                    surfaceView.setLayoutParams(params);
                    mp.start();
                    // The cover layer stays up for 500 ms after playback starts, and then message
                    // 0 hides it through the handler below.
                    handler.sendEmptyMessageDelayed(0, 500);
                }
            });
            // loop playback
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Restarting from the completion callback plays the same clip again without
                    // preparing it anew.
                    mediaPlayer.start();
                }
            });

        } catch (Exception e) {
            // A failure in any setup step is only logged, so no prepared callback follows, the
            // cover stays up and nothing plays.
            Log.e("error", e + "");
        }
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and may change
     * views; only message 0 is used.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                parentView.setVisibility(View.GONE);
            }
        }
    };


    @Override
    protected void onDestroy() {
        // Removing the pending hide message keeps it from reaching parentView after the activity
        // is gone.
        handler.removeMessages(0);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the holder reference is refreshed; a change of size or format does not restart
        // playback.
        this.surfaceHolder = holder;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        // Playback can only begin here, once a surface exists to draw into.
        playVideo(path, holder);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
