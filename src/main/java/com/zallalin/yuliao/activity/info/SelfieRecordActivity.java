/*
 * Records a short camera video with the Tencent UGC recorder, lets the user pick a filter, hands
 * the clip to a preview screen and then uploads it as a verification video. The camera preview
 * starts in onCreate, and the start button toggles between startRecording and stopRecording. The
 * SDK then calls back into onRecordProgress, which stops recording at maxDuration, and
 * onRecordComplete, which opens TCVideoPreviewActivity with request code 1. That screen's result
 * either discards the clip and resets the controls (type 1) or starts uploadVideo (type 2).
 * uploadVideo runs on a worker thread and reports back through the handler. The recording flag,
 * recordStartTime, recordResult and the single dialog slot are shared across these paths, and
 * audio focus is held only while recording.
 */
package com.zallalin.yuliao.activity.info;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.show.TCVideoPreviewActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.utils.MD5;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.RoundProgressBar;
import com.tencent.rtmp.ugc.TXRecordCommon;
import com.tencent.rtmp.ugc.TXUGCRecord;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SelfieRecordActivity extends BaseFragmentActivity implements OnClickListener, TXRecordCommon.ITXVideoRecordListener {

    private TXCloudVideoView videoView;
    private TXUGCRecord recorder = null;
    /**
     * Maximum clip length in seconds: 15 becomes the progress bar's max and, as 15 × 1000 = 15000
     * ms, the auto-stop point in onRecordProgress.
     */
    private int maxDuration = 15;
    /**
     * Tracks which camera switchCamera should use; it starts true to match param.isFront in
     * initViews.
     */
    private boolean frontCamera = true;

    /**
     * True only between a successful startRecord and the next stopRecording or failed completion;
     * toggleRecording chooses start or stop from it.
     */
    private boolean recording = false;
    /**
     * Wall-clock start time in ms, compared in stopRecording to enforce the 5-second minimum.
     */
    private long recordStartTime = 0;
    /**
     * Set by onRecordComplete and read by the restart button, uploadVideo, the handler and
     * onActivityResult, which all expect a completed recording to exist.
     */
    TXRecordCommon.TXRecordResult recordResult = null;
    private ImageView switchCameraImage;
    private ImageView filterImage;
    private RoundProgressBar progressBar;
    private RadioGroup filterGroup;
    private HorizontalScrollView filterScroll;
    private RelativeLayout editView;
    /**
     * Whether the filter strip is currently shown; toggleFilterPanel flips it after changing the
     * views.
     */
    private boolean filterVisible;
    private ImageView restartImage;
    private ImageView uploadImage;
    private ImageView startImage;
    private View startLayout;
    /**
     * Single slot for the wait or result dialog; dismissDialog cancels whatever it holds before a
     * new dialog replaces it.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie_record);

        initViews();
    }

    /**
     * Starts the camera preview into the video view before wiring the buttons, so the user sees
     * the camera as soon as the screen opens.
     */
    private void initViews(){
        videoView = (TXCloudVideoView) findViewById(R.id.video_view);
        videoView.enableHardwareDecode(true);
        recorder = TXUGCRecord.getInstance(this.getApplicationContext());
        if (recorder == null){
            recorder = TXUGCRecord.getInstance(this.getApplicationContext());
        }
        // Preview uses quality 1 and the front camera, matching the initial value of frontCamera.
        TXRecordCommon.TXUGCSimpleConfig param = new TXRecordCommon.TXUGCSimpleConfig();
        // 录制清晰度
        param.videoQuality = 1;
        param.isFront = true;
        recorder.startCameraSimplePreview(param, videoView);
        recorder.setBeautyDepth(5,3);

        switchCameraImage = (ImageView)findViewById(R.id.Switch_Camera_Image);
        filterImage = (ImageView)findViewById(R.id.Camera_Filiter_Image);
        editView = (RelativeLayout)findViewById(R.id.Edit_View);
        startImage = (ImageView)findViewById(R.id.start_img);
        filterGroup = (RadioGroup)findViewById(R.id.Filiter_Group);
        filterScroll = (HorizontalScrollView)findViewById(R.id.Horzontal_View);
        restartImage = (ImageView)findViewById(R.id.restart_img);
        uploadImage = (ImageView)findViewById(R.id.upload_img);

        startLayout = findViewById(R.id.start_layout);

        findViewById(R.id.Close_Image).setOnClickListener(this);
        restartImage.setOnClickListener(this);
        uploadImage.setOnClickListener(this);
        startImage.setOnClickListener(this);
        switchCameraImage.setOnClickListener(this);
        filterImage.setOnClickListener(this);
        filterGroup.setOnCheckedChangeListener(filterListener);

        progressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        // The maximum is maxDuration, because onRecordProgress sets progress in whole seconds.
        progressBar.setMax(maxDuration);
    }



    @Override
    public void onClick(View v) {
        // Dispatches every button in the screen by view id.
        switch (v.getId()){
            case R.id.start_img:
                toggleRecording();
                break;
            case R.id.Switch_Camera_Image:
                // The flag is flipped before the call so the recorder receives the new camera
                // side.
                frontCamera = !frontCamera;
                if (recorder !=null){
                    recorder.switchCamera(frontCamera);
                }
                break;
            case R.id.Camera_Filiter_Image:
                toggleFilterPanel();
                break;
            case R.id.Close_Image:
                onBackPressed();
                break;
            // Discards the current clip: it hides the restart and upload buttons, shows the start
            // controls again, deletes the recorded file and resets the progress ring, exactly as
            // onActivityResult does for type 1.
            case R.id.restart_img:
                restartImage.setVisibility(View.GONE);
                uploadImage.setVisibility(View.GONE);
                startLayout.setVisibility(View.VISIBLE);
                filterImage.setVisibility(View.VISIBLE);
                // 删除视频文件
                CommonUtil.deleteFiles(this,recordResult.videoPath,true);
                progressBar.setProgress(0);
                break;
            case R.id.upload_img:
                uploadVideo();
                break;
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden.
     */
    private void dismissDialog(){
        if (dialog != null && dialog.isShowing()){
            dialog.cancel();
        }
    }

    /**
     * Network work runs on a worker thread, and the result reaches the UI through the handler with
     * what == 1. Any exception posts what == 1 with no response.
     */
    private void uploadVideo(){
        // Any earlier dialog is cancelled before the wait dialog takes over the field, so it is
        // not left on screen.
        dismissDialog();
        dialog = DialogUtils.showTextDialog(this,"请稍候");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{

                    String auserid = UserInfoHelper.currentUser.userId;
                    String appsign = UserInfoHelper.currentUser.sessionKey;
                    // The signature is the upper-case MD5 of user id followed by session key; for
                    // id "42" and key "k" the hashed string is "42k".
                    appsign = MD5.md5(auserid+appsign).toUpperCase();
                    // The upload returns a JSON body; a missing "web_url" key throws, and the
                    // catch below turns that into a null message.
                    String videoUrl = CommonUtil.uploadFile(new File(recordResult.videoPath), ApiUrls.uploadFilesUrl + "?videoFileName=8video.mp4"+ "&type=1" +"&auserid=" + auserid + "&appsign="+appsign,"video");

                    JSONObject jsonObject = new JSONObject(videoUrl);
                    videoUrl = jsonObject.getString("web_url");

                    // A frame from the video is saved as a JPG and uploaded separately, and its
                    // URL becomes the cover field of the final request.
                    Bitmap bitmap = CommonUtil.getVideoFrame(recordResult.videoPath);
                    String path = CommonUtil.saveBitmap(bitmap,"8video.JPG");

                    String imgUrl = CommonUtil.uploadImage(path);

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("authvdo", videoUrl);
                    params.put("auserid", auserid);
                    params.put("vdopic",imgUrl);

                    String postBack = CommonUtil.postEncrypted(ApiUrls.uploadAuthVideoUrl,params);
                    ApiResponse response = ApiResponse.fromJson(postBack);
                    // what = 1 is the only code handleMessage acts on.
                    Message msg = handler.obtainMessage(1,response);
                    handler.sendMessage(msg);
                }catch (Exception e){
                    handler.sendMessage(handler.obtainMessage(1, null));
                }
            }
        }).start();
    }

    /**
     * Built on the main thread while the activity is constructed, so handleMessage runs on the UI
     * thread and may touch views and dialogs.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==1){
                if (msg.obj!=null){
                    ApiResponse response = (ApiResponse) msg.obj;
                    // Code 1000 counts as success: the local status is set to "0", both recorded
                    // files are deleted, and a one-button dialog appears whose button broadcasts
                    // the change and closes the screen.
                    if (response.getCode()==1000){
                        uploadImage.setClickable(true);
                        UserInfoHelper.currentUser.videoAuthStatus = "0";
                        dismissDialog();
                        // 删除视频文件和封面文件
                        CommonUtil.deleteFiles(SelfieRecordActivity.this,recordResult.videoPath,false);
                        CommonUtil.deleteFiles(SelfieRecordActivity.this,recordResult.coverPath,false);

                        dialog = DialogUtils.showSingleButtonDialog(SelfieRecordActivity.this, false,"提示", "认证提交成功，系统将会在1-2个工作日内审核，审核结果将以消息的形式通知你", "我知道了", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BroadcastUtils.sendBroadcast(SelfieRecordActivity.this,"broadcast_user_upload_renzheng");
                                dismissDialog();
                                finish();
                            }
                        });
                    }else{
                        // Any other server code shows the server's own message.
                        dismissDialog();
                        showToast(response.getMessage());
                    }
                }else{
                    // A null response means the worker thread threw somewhere during the upload.
                    dismissDialog();
                    showToast("连接服务器失败");
                }
            }
        }
    };



    /**
     * Showing the strip also darkens the edit area with alpha 0x63 (about 39% black); hiding it
     * sets a fully transparent background.
     */
    private void toggleFilterPanel(){

        if (!filterVisible){
            filterScroll.setVisibility(View.VISIBLE);
            editView.setBackgroundColor(Color.parseColor("#63000000"));
        }else{
            filterScroll.setVisibility(View.GONE);
            editView.setBackgroundColor(Color.parseColor("#00000000"));
        }
        filterVisible = !filterVisible;
    }



    /**
     * Maps each radio button to a filter bitmap; Radio_Botton1 and any unknown id leave
     * filterBitmap null, and that null is passed to setFilter.
     */
    RadioGroup.OnCheckedChangeListener filterListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            Bitmap filterBitmap = null;
            switch (checkedId){
                case R.id.Radio_Botton1:
                    break;
                case R.id.Radio_Botton2:
                    filterBitmap = CommonUtil.readBitmapResource(getResources(), R.drawable.filter_langman);
                    break;
                case R.id.Radio_Botton3:
                    filterBitmap = CommonUtil.readBitmapResource(getResources(), R.drawable.filter_qingxin);
                    break;
                case R.id.Radio_Botton4:
                    filterBitmap = CommonUtil.readBitmapResource(getResources(), R.drawable.filter_weimei);
                    break;
                case R.id.Radio_Botton5:
                    filterBitmap = CommonUtil.readBitmapResource(getResources(), R.drawable.filter_fennen);
                    break;
                case R.id.Radio_Botton6:
                    filterBitmap = CommonUtil.readBitmapResource(getResources(), R.drawable.filter_huaijiu);
                    break;
                case R.id.Radio_Botton7:
                    filterBitmap = CommonUtil.readBitmapResource(getResources(), R.drawable.filter_landiao);
                    break;
                case R.id.Radio_Botton8:
                    filterBitmap = CommonUtil.readBitmapResource(getResources(), R.drawable.filter_qingliang);
                    break;
                case R.id.Radio_Botton9:
                    filterBitmap = CommonUtil.readBitmapResource(getResources(), R.drawable.filter_rixi);
                    break;
                default:
                    break;
            }
            // The recorder is null after onDestroy, so a late selection is ignored.
            if (recorder != null) {
                recorder.setFilter(filterBitmap);
            }
        }
    };




    /**
     * With showToast true (a user tap or the max-length stop), a stop within 5 seconds of the
     * start is refused and recording continues; at exactly 5000 ms it is still refused because the
     * check uses <=. With showToast false (audio focus loss), the listener is detached and the
     * stop goes ahead anyway, so no completion callback opens the preview.
     */
    private void stopRecording(boolean showToast){
        /**
         *  结束录制
         */
        long timeNow = System.currentTimeMillis();
        if (timeNow <= recordStartTime + 5 * 1000) {
            // 小于5秒不能结束录制
            if (showToast) {
                showShortRecordToast();
                return;
            } else {
                if (null != recorder) {
                    recorder.setVideoRecordListener(null);
                }
            }
        }

        if (recorder != null) {
            recorder.stopRecord();
        }
        // Resets the recording state and progress and gives up audio focus whatever path led here.
        recording = false;
        if (progressBar != null) {
            progressBar.setProgress(0);
        }

        releaseAudioFocus();
    }


    /**
     * Created lazily in requestAudioFocus and reused for every later recording.
     */
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * Does nothing until focus has been requested at least once; exceptions are only logged.
     */
    private void releaseAudioFocus() {
        try {
            if (audioManager != null && audioFocusListener != null) {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is attached before startRecord so progress and completion callbacks reach this
     * activity. A non-zero result shows the error code, detaches the listener, stops the recorder
     * and leaves recording false. Zero sets the flag, the start time and audio focus.
     */
    private void startRecording(){
        if (null == recorder) {
            recorder = TXUGCRecord.getInstance(this.getApplicationContext());
        }
        recorder.setVideoRecordListener(this);
        int result = recorder.startRecord();
        if (result != 0) {
            Toast.makeText(getApplicationContext(), "录制失败，错误码：" + result, Toast.LENGTH_SHORT).show();
            recorder.setVideoRecordListener(null);
            recorder.stopRecord();
        } else {
            recording = true;
            recordStartTime = System.currentTimeMillis();
            requestAudioFocus();
        }
    }

    /**
     * Requests full focus on the music stream. Only LOSS and LOSS_TRANSIENT stop recording,
     * through stopRecording(false), which skips the 5-second minimum. Exceptions thrown here or in
     * the callback are caught and logged.
     */
    private void requestAudioFocus() {
        if (null == audioManager) {
            audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        }
        if (null == audioFocusListener) {
            audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    try {
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            recorder.setVideoRecordListener(null);
                            stopRecording(false);
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            recorder.setVideoRecordListener(null);
                            stopRecording(false);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
        }
        try {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Places the "at least 5 seconds" toast above the progress ring: x is the ring's screen left,
     * and y is its top minus the status bar height minus 110 px. For example, a top of 1500 with a
     * 60 px status bar gives y = 1330. The status bar height stays 0 if the system dimen is not
     * found.
     */
    private void showShortRecordToast(){
        if (progressBar != null){
            int statusBarHeight = 0;
            int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                statusBarHeight = this.getResources().getDimensionPixelSize(resourceId);
            int[]location = new int[2];
            progressBar.getLocationOnScreen(location);
            Toast toast = Toast.makeText(this, "至少录制5秒", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.LEFT | Gravity.TOP, location[0], location[1] - statusBarHeight - 110);
            toast.show();
        }

    }

    /**
     * Entry point for the start button; a stop here always goes through the 5-second check.
     */
    private void toggleRecording(){
        if (recording) {
            stopRecording(true);
        } else {
            startRecording();
        }
    }

    /**
     * Record events are ignored; only progress and completion are used.
     */
    @Override
    public void onRecordEvent(int event, Bundle bundle) {
    }

    /**
     * Clearing recorder makes the null checks elsewhere skip it, and startRecording would fetch a
     * new instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            recorder.stopCameraPreview();
            recorder.setVideoRecordListener(null);
            recorder = null;
        }
    }


    /**
     * progress is in ms and is shown in whole seconds, truncated, so 7800 ms shows 7. At 15000 ms
     * the stop always passes the 5-second check. Both steps run only while progressBar is set.
     */
    @Override
    public void onRecordProgress(long progress) {
        if (this.progressBar != null){
            this.progressBar.setProgress((int)(progress/1000f));
            if (progress >= maxDuration*1000) {
                stopRecording(true);
            }
        }
    }

    @Override
    public void onRecordComplete(TXRecordCommon.TXRecordResult result) {
        recordResult = result;
        if (recordResult.retCode == 0) {
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
            openPreview();
        } else {
            recording = false;
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
            Toast.makeText(this.getApplicationContext(), "录制失败，原因：" + recordResult.descMsg, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Request code 1 is the preview screen opened by openPreview, and the "type" extra defaults to
     * 1. Type 1 discards the clip like the restart button, and type 2 uploads it. A cancelled
     * result or any other code changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == RESULT_OK){
            int type = data.getIntExtra("type",1);
            if(type == 1){
                restartImage.setVisibility(View.GONE);
                uploadImage.setVisibility(View.GONE);
                startLayout.setVisibility(View.VISIBLE);
                filterImage.setVisibility(View.VISIBLE);
                // 删除视频文件
                CommonUtil.deleteFiles(this,recordResult.videoPath,true);
                progressBar.setProgress(0);
            }else if(type == 2){
                // 上传视频
                uploadVideo();
            }
        }
    }

    /**
     * Returns without opening anything unless a successful result exists, then passes the video
     * path, cover path and extra_type 1 to the preview screen.
     */
    private void openPreview(){
        if (recordResult==null || recordResult.retCode != 0) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, TCVideoPreviewActivity.class);
        intent.putExtra("path", recordResult.videoPath);
        intent.putExtra("coverpath", recordResult.coverPath);
        intent.putExtra("extra_type", 1);
        startActivityForResult(intent,1);
    }
}
