/*
 * Records a short video for the topic in "extra_type" with camera preview, beauty and selectable
 * filters through TXUGCRecord, or lets the user pick a local video instead. onCreate starts the
 * front-camera preview and loads the local video list on a HandlerThread; the first entry becomes
 * the thumbnail of the pick button. A tap toggles recording: startRecording registers this
 * activity as the record listener and requests audio focus. stopRecording will not end a take
 * shorter than 5 seconds unless forced, and progress callbacks stop it at 15 seconds. A finished
 * take opens TCVideoPreviewActivity for a result, which either discards the files for another take
 * or moves on to ShowSubmitActivity.
 */
package com.zallalin.yuliao.activity.show;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.show.media.VideoFileInfo;
import com.zallalin.yuliao.activity.show.media.VideoListLoader;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.view.RoundProgressBar;
import com.bumptech.glide.Glide;
import com.tencent.rtmp.ugc.TXRecordCommon;
import com.tencent.rtmp.ugc.TXUGCRecord;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.File;
import java.util.ArrayList;

/**
 * 发布短视频
 */
public class ShowAddActivity extends BaseFragmentActivity implements View.OnClickListener, TXRecordCommon.ITXVideoRecordListener {
    private TXCloudVideoView videoView;
    private TextView sortText;
    private ImageView switchCameraImage;
    private ImageView filterImage;
    private ImageView startImage;
    private ImageView chooseImage;
    private RelativeLayout editView;
    private RoundProgressBar progressBar;

    private RadioGroup filterGroup;
    private HorizontalScrollView filterScroll;
    /**
     * Whether the filter strip is shown; toggleFilterPanel flips it after changing the visibility.
     */
    private boolean filterVisible;

    //后台线程加载视频列表
    private VideoListLoader videoLoader;
    /**
     * Posts work to loadThread's looper, so the video list is read off the main thread; loadThread
     * is quit in onDestroy.
     */
    private Handler loadHandler;
    private HandlerThread loadThread;

    /**
     * Topic text shown as "#" plus its value and passed on to the chooser and submit screens.
     */
    private String recordType = "";
    //短视频sdk
    private TXUGCRecord recorder = null;
    //前置摄像头
    private boolean frontCamera = true;
    //是否正在录制
    private boolean recording = false;

    /**
     * Wall-clock start of the current take, used for the 5-second minimum in stopRecording.
     */
    private long recordStartTime = 0;

    //音频焦点管理
    AudioManager audioManager;
    /**
     * Created once in requestAudioFocus and kept, so abandonAudioFocus can release focus with the
     * same listener.
     */
    AudioManager.OnAudioFocusChangeListener focusListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_add);
        recordType = getIntent().getStringExtra("extra_type");
        initViews();
        loadVideoList();
    }

    private void initViews() {
        videoView = (TXCloudVideoView) findViewById(R.id.video_view);
        videoView.enableHardwareDecode(true);
        recorder = TXUGCRecord.getInstance(getApplicationContext());
        if (recorder == null) {
            recorder = TXUGCRecord.getInstance(getApplicationContext());
        }
        TXRecordCommon.TXUGCSimpleConfig simpleConfig = new TXRecordCommon.TXUGCSimpleConfig();
        simpleConfig.videoQuality = 1;
        simpleConfig.isFront = true;
        // The preview starts on the front camera, matching the initial value of frontCamera that
        // the switch button flips.
        recorder.startCameraSimplePreview(simpleConfig, videoView);
        recorder.setBeautyDepth(5, 3);


        sortText = (TextView) findViewById(R.id.Sort_Text);
        switchCameraImage = (ImageView) findViewById(R.id.Switch_Camera_Image);
        filterImage = (ImageView) findViewById(R.id.Camera_Filiter_Image);
        editView = (RelativeLayout) findViewById(R.id.Edit_View);
        startImage = (ImageView) findViewById(R.id.start_img);
        chooseImage = (ImageView) findViewById(R.id.Choose_Image);
        filterGroup = (RadioGroup) findViewById(R.id.Filiter_Group);
        filterScroll = (HorizontalScrollView) findViewById(R.id.Horzontal_View);

        findViewById(R.id.Close_Image).setOnClickListener(this);
        startImage.setOnClickListener(this);
        switchCameraImage.setOnClickListener(this);
        chooseImage.setOnClickListener(this);
        filterImage.setOnClickListener(this);
        filterGroup.setOnCheckedChangeListener(filterChangeListener);
        progressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        // The bar counts milliseconds up to 15 000, the same unit onRecordProgress receives.
        progressBar.setMax(MAX_RECORD_DURATION);

        sortText.setText("#" + recordType);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.start_img) {
            toggleRecording();
        } else if (vid == R.id.Switch_Camera_Image) {
            // frontCamera is flipped even when recorder is null, so it always names the camera to
            // request next.
            frontCamera = !frontCamera;
            if (recorder != null) {
                recorder.switchCamera(frontCamera);
            }
        } else if (vid == R.id.Camera_Filiter_Image) {//滤镜
            toggleFilterPanel();
        } else if (vid == R.id.Close_Image) {
            onBackPressed();
        } else if (vid == R.id.Choose_Image) {//选择本地视频
            Intent intent = new Intent();
            intent.setClass(this, TCVideoChooseActivity.class);
            intent.putExtra("CHOOSE_TYPE", 0);
            intent.putExtra("type", recordType);
            startActivity(intent);
            // The camera screen closes once the chooser is started, so going back from the chooser
            // does not return here.
            finish();
        }
    }

    private void toggleFilterPanel() {
        if (!filterVisible) {
            filterScroll.setVisibility(View.VISIBLE);
            // A semi-transparent dark backing is shown while the strip is open and cleared when it
            // closes.
            editView.setBackgroundColor(Color.parseColor("#63000000"));
        } else {
            filterScroll.setVisibility(View.GONE);
            editView.setBackgroundColor(Color.parseColor("#00000000"));
        }
        filterVisible = !filterVisible;
    }

    /**
     * checkDuration true is the user path (tap or 15-second limit): within the first 5 seconds it
     * only shows the too-short toast and recording goes on. E.g. started at 10 000 ms and tapped
     * at 14 000 ms, 14 000 <= 15 000, so the tap is refused. false is the forced path: within 5
     * seconds it detaches the listener before stopRecord, so no onRecordComplete reaches this
     * screen.
     */
    private void stopRecording(boolean checkDuration) {
        if (System.currentTimeMillis() <= recordStartTime + 5 * 1000) {
            if (checkDuration) {
                showRecordTooShort();
                return;
            } else {
                if (recorder != null) {
                    recorder.setVideoRecordListener(null);
                }
            }
        }

        if (recorder != null) {
            recorder.stopRecord();
        }
        recording = false;
        // Audio focus is held only while recording, so it is given up on every stop that gets this
        // far.
        abandonAudioFocus();
    }

    private void abandonAudioFocus(){
        try{
            if(audioManager!=null&&focusListener!=null){
                audioManager.abandonAudioFocus(focusListener);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A non-zero return from startRecord is shown with its code, and the listener is removed
     * before stopRecord, so the failed attempt reports nothing back. Only a return of 0 marks the
     * take as recording, times it and takes audio focus.
     */
    private void startRecording() {
        if (recorder == null) {
            recorder = TXUGCRecord.getInstance(getApplicationContext());
        }
        recorder.setVideoRecordListener(this);
        int ret = recorder.startRecord();
        if (ret != 0) {
            Toast.makeText(getApplicationContext(), "录制失败，错误码：" + ret, Toast.LENGTH_SHORT).show();
            recorder.setVideoRecordListener(null);
            recorder.stopRecord();
        } else {
            recording = true;
            recordStartTime = System.currentTimeMillis();
            requestAudioFocus();
        }
    }
    private void requestAudioFocus(){
        if(audioManager==null){
            audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        }
        if(focusListener==null){
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    try{
                        // Both permanent and transient focus loss force-stop the take. The
                        // listener is cleared here whatever the elapsed time, so a take ended this
                        // way never reaches onRecordComplete or the preview.
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            recorder.setVideoRecordListener(null);
                            stopRecording(false);
                        }else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            recorder.setVideoRecordListener(null);
                            stopRecording(false);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
        }
        try{
            // Requests lasting focus on the music stream; exceptions are only logged, so recording
            // continues even without focus.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The user sees only the toast about the 5-second minimum; nothing is shown while progressBar
     * is unset.
     */
    private void showRecordTooShort() {
        if (progressBar == null)
            return;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        int[] location = new int[2];
        progressBar.getLocationOnScreen(location);
        showToast("至少录制5秒");
    }

    private void toggleRecording() {
        if (recording) {
            stopRecording(true);
        } else {
            startRecording();
        }
    }

    /**
     * 15 seconds in milliseconds; both the progress bar maximum and the automatic stop use it.
     */
    private static final int MAX_RECORD_DURATION = 15 * 1000;

    @Override
    public void onRecordEvent(int i, Bundle bundle) {

    }

    @Override
    public void onRecordProgress(long milliSecond) {
        if (progressBar != null) {
            progressBar.setProgress((int) milliSecond);
            // At 15 000 ms the take stops through the user path, which passes the 5-second check,
            // so the clip goes on to onRecordComplete.
            if (milliSecond >= MAX_RECORD_DURATION) {
                stopRecording(true);
            }
        }
    }

    @Override
    public void onRecordComplete(TXRecordCommon.TXRecordResult txRecordResult) {
        // Kept in a field because onActivityResult reads its paths when the preview answers with
        // the next-step result.
        recordResult = txRecordResult;
        // retCode 0 is success and opens the preview; any other value resets the bar and shows
        // descMsg.
        if (recordResult.retCode != 0) {
            recording = false;
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
            Toast.makeText(getApplicationContext(), "录制失败，原因：" + recordResult.descMsg, Toast.LENGTH_SHORT).show();
        } else {
            openPreview();
        }
    }

    TXRecordCommon.TXRecordResult recordResult = null;
    /**
     * Button 1 and any unmatched id pass null to setFilter; buttons 2 to 9 each pass one bitmap
     * read from a drawable resource.
     */
    RadioGroup.OnCheckedChangeListener filterChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            Bitmap filter = null;
            if (checkedId != R.id.Radio_Botton1) {
                if (checkedId == R.id.Radio_Botton2) {
                    filter = CommonUtil.readBitmapResource(getResources(), R.drawable.filter_langman);
                } else if (checkedId == R.id.Radio_Botton3) {
                    filter = CommonUtil.readBitmapResource(getResources(), R.drawable.filter_qingxin);
                } else if (checkedId == R.id.Radio_Botton4) {
                    filter = CommonUtil.readBitmapResource(getResources(), R.drawable.filter_weimei);
                } else if (checkedId == R.id.Radio_Botton5) {
                    filter = CommonUtil.readBitmapResource(getResources(), R.drawable.filter_fennen);
                } else if (checkedId == R.id.Radio_Botton6) {
                    filter = CommonUtil.readBitmapResource(getResources(), R.drawable.filter_huaijiu);
                } else if (checkedId == R.id.Radio_Botton7) {
                    filter =  CommonUtil.readBitmapResource(getResources(),R.drawable.filter_landiao);
                } else if (checkedId == R.id.Radio_Botton8) {
                    filter = CommonUtil.readBitmapResource(getResources(),R.drawable.filter_qingliang);
                } else if (checkedId == R.id.Radio_Botton9) {
                    filter = CommonUtil.readBitmapResource(getResources(),R.drawable.filter_rixi);
                }
            }
            if(recorder!=null){
                recorder.setFilter(filter);
            }
        }
    };

    /**
     * Releases the recorder by stopping the take and the preview, clearing the listener and
     * nulling the field, so onDestroy finds nothing left to release. finish is reached whether or
     * not a recorder was held.
     */
    @Override
    public void onBackPressed() {
        if(recorder!=null){
            recorder.stopRecord();
            recorder.stopCameraPreview();
            recorder.setVideoRecordListener(null);
            recorder = null;
            finish();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Same release as onBackPressed, for exits that skip the back button.
        if(recorder!=null){
            recorder.stopRecord();
            recorder.stopCameraPreview();
            recorder.setVideoRecordListener(null);
            recorder = null;
        }
        // loadThread is always created in onCreate through loadVideoList; quitting ends its looper
        // along with any pending load.
        loadThread.quit();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one openPreview uses. A missing "type" defaults to 1, which takes
        // the retake branch.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            int type = data.getIntExtra("type", 1);
            String path = data.getStringExtra("path");
            String coverPath = data.getStringExtra("coverpath");

            if (type == 1) {//录制重新
                // Retake: deletes the clip and cover named by the preview, clears the bar and
                // allows a new take.
                CommonUtil.deleteFiles(this, path, false);
                CommonUtil.deleteFiles(this, coverPath, false);
                progressBar.setProgress(0);
                recording = false;
            } else if (type == 2) {//录制结束进行下一步操作
                Intent intent = new Intent();
                intent.setClass(this, ShowSubmitActivity.class);
                // The paths come from the stored recordResult, not from the extras the preview
                // returned.
                intent.putExtra("extra_video_path", recordResult.videoPath);
                intent.putExtra("extra_cover_path", recordResult.coverPath);
                intent.putExtra("type", recordType);
                startActivity(intent);
                finish();
            }
        }
    }

    //打开视频预览页面
    private void openPreview() {
        // Guards against opening the preview without a successful result, since this method reads
        // recordResult's paths.
        if (recordResult != null && recordResult.retCode == 0) {
            Intent intent = new Intent();
            intent.setClass(this, TCVideoPreviewActivity.class);
            intent.putExtra("path", recordResult.videoPath);
            intent.putExtra("coverpath", recordResult.coverPath);
            intent.putExtra("extra_type", 2);//录制结束视频预览
            startActivityForResult(intent, 1);
        }
    }

    private void loadVideoList() {
        videoLoader = VideoListLoader.getInstance(this);
        loadThread = new HandlerThread("LoadList");
        loadThread.start();
        loadHandler = new Handler(loadThread.getLooper());
        // The list is loaded only when read permission is already granted; otherwise, on M and
        // later, a permission request with code 1 is made instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on loadThread; the list goes back through thumbHandler, a main-thread
                    // Handler, because views may only change on that thread.
                    ArrayList<VideoFileInfo> allVideo = videoLoader.loadVideos();
                    Message msg = new Message();
                    msg.obj = allVideo;
                    thumbHandler.sendMessage(msg);
                }
            });
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    private Handler thumbHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ArrayList<VideoFileInfo> allVideo = (ArrayList<VideoFileInfo>) msg.obj;
            // A list that arrives after the screen was left is not shown.
            if (allVideo != null && allVideo.size() > 0 && !isFinishing()) {
                // The pick button becomes visible only when at least one video exists, and it
                // shows the first video of the list as its thumbnail.
                chooseImage.setVisibility(View.VISIBLE);
                Glide.with(ShowAddActivity.this).load(Uri.fromFile(new File(allVideo.get(0).getFilePath()))).into(chooseImage);
            }
        }
    };
}
