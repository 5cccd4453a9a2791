/*
 * Plays a local video, whose path comes from the "path" intent extra, on a SurfaceView. Playback
 * starts from surfaceCreated, so it waits for the surface and starts again whenever a new surface
 * is created. The loading bar is hidden once the player is prepared. A tap on the play layout goes
 * back, and the player is released when the clip ends or the activity is destroyed.
 */
package com.zallalin.yuliao.activity.info;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.utils.CommonUtil;

public class SelfieVideoPlayActivity extends BaseFragmentActivity implements SurfaceHolder.Callback, View.OnClickListener{

    String videoPath;
    MediaPlayer mediaPlayer;
    int screenWidth;
    int screenHeight;
    ProgressBar progressBar;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private RelativeLayout playLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfieplay);
        videoPath = getIntent().getStringExtra("path");

        screenWidth = CommonUtil.getScreenWidth(this);
        screenHeight = CommonUtil.getScreenHeight(this);

        progressBar = (ProgressBar)findViewById(R.id.video_bar);
        playLayout = (RelativeLayout)findViewById(R.id.play_layout);
        playLayout.setOnClickListener(this);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }



    /**
     * Any earlier player is released first, so only one player holds the surface. Preparation is
     * asynchronous, and playback starts in onPrepared. Exceptions during setup are swallowed,
     * which leaves the loading bar visible and nothing playing.
     */
    public void startPlayback(String videoPath,SurfaceHolder holder) {
        // A surface created again (after the screen comes back) replaces the earlier player.
        if(mediaPlayer!=null){
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try{
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setDisplay(holder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressBar.setVisibility(View.GONE);
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases the player when the clip ends; there is no looping or replay.
                    if(mp!=null){
                        mp.release();
                    }
                }
            });
        }catch (Exception e){}
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player if one is still held and clears the field.
        if(mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPlayback(videoPath,holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the references are dropped; the player itself is released by the next startPlayback
        // or by onDestroy.
        surfaceView = null;
        surfaceHolder = null;
    }

    @Override
    public void onClick(View v) {
        // A tap anywhere on the play layout leaves the screen.
        switch (v.getId()){
            case R.id.play_layout:
                onBackPressed();
                break;
        }
    }
}
