/*
 * Records a selfie clip for identity verification and submits it. When the surface is created, a
 * camera opens with a portrait preview sized from its supported video sizes. The start button then
 * drives a MediaRecorder that writes to a fixed file under photoDir, while handler messages move a
 * round progress bar and stop the take after at most 20 seconds. Takes under 5 seconds are
 * deleted, and longer ones offer redo or upload. Upload runs on a worker thread and sends the
 * video, then a frame image, then the verification record, and reports back on the main thread
 * through handler messages 2 and 3.
 */
package com.zallalin.yuliao.activity.info;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.MD5;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.RoundProgressBar;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SelfieCheckVideoActivity extends BaseFragmentActivity implements SurfaceHolder.Callback, View.OnClickListener {
    private Camera camera;
    private MediaRecorder recorder;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private String videoPath;
    private View startLayout;
    private RoundProgressBar progressBar;
    private ImageView startImage, closeImage, restartImage, uploadImage, changeImage;
    private boolean recording = false;
    /**
     * maxDuration is the progress bar's maximum in half-second ticks. Forty 500 ms ticks fill the
     * bar at 20 s, the same moment that startRecording's delayed stop (1000 * 40 / 2 = 20000 ms)
     * fires.
     */
    private int maxDuration = 40, elapsedTicks;
    private long startTime, endTime, duration;
    private int screenWidth, screenHeight;
    /**
     * 0 equals Camera.CameraInfo.CAMERA_FACING_BACK. switchCamera flips this field between the two
     * facing constants, and startRecording reads it to choose orientation hint 90 or 270.
     */
    private int cameraFacing = 0;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which follows.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake while this window is visible, so the screen timeout does not
        // blank the preview during a take.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_selfiecheck_video);
        screenWidth = CommonUtil.getScreenWidth(this);
        screenHeight = CommonUtil.getScreenHeight(this);
        // The same name, 8video.mp4, is sent as videoFileName in uploadVideo. Each take overwrites
        // this file, and a redo or a too-short take clears photoDir.
        videoPath = ApiUrls.photoDir + File.separator + "8video.mp4";
        initViews();
    }


    @Override
    protected void onDestroy() {
        // Stopping first removes the pending stop and tick messages and releases the recorder
        // before the activity goes away.
        stopRecording();
        CommonUtil.clearImageCache(this);
        super.onDestroy();
    }

    private void initViews() {
        startLayout = findViewById(R.id.start_layout);
        progressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        progressBar.setMax(maxDuration);
        startImage = (ImageView) findViewById(R.id.start_img);
        closeImage = (ImageView) findViewById(R.id.close_img);
        changeImage = (ImageView) findViewById(R.id.change_img);
        restartImage = (ImageView) findViewById(R.id.restart_img);
        uploadImage = (ImageView) findViewById(R.id.upload_img);
        startImage.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        changeImage.setOnClickListener(this);
        restartImage.setOnClickListener(this);
        uploadImage.setOnClickListener(this);
        surfaceView = (SurfaceView) findViewById(R.id.video_view);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start_img) {
            if (recording) {
                // A tap while recording ends the take through message 0, the same path the 20 s
                // timer takes, so the length check and button changes run either way.
                handler.sendEmptyMessage(0);
            } else {
                // startTime is set here rather than in startRecording, and message 0 measures the
                // take from it.
                startTime = System.currentTimeMillis();
                startRecording();
            }
        } else if (v.getId() == R.id.close_img) {
            onBackPressed();
        } else if (v.getId() == R.id.change_img) {
            // Switching is ignored during a take because openCamera stops recording and releases
            // the camera.
            if (!recording) {
                switchCamera();
            }
        } else if (v.getId() == R.id.restart_img) {
            progressBar.setProgress(0);
            // Discards the last take from photoDir and brings back the start controls; the camera
            // preview stays open.
            CommonUtil.deleteFiles(this, ApiUrls.photoDir, false);
            startLayout.setVisibility(View.VISIBLE);
            restartImage.setVisibility(View.GONE);
            uploadImage.setVisibility(View.GONE);
        } else if (v.getId() == R.id.upload_img) {
            // The upload button stays disabled until message 2 or 3 enables it again, so a second
            // tap cannot start a parallel upload.
            uploadImage.setClickable(false);
            uploadVideo();
        }

    }

    private void uploadVideo() {
        // Any dialog already showing is cancelled, so the dialog field holds only one at a time.
        dismissDialog();
        dialog = DialogUtils.showTextDialog(this, "请稍候");
        // Network work runs off the main thread, and results reach the UI only through handler
        // messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String id = UserInfoHelper.currentUser.userId;
                    // appsign is the upper-case MD5 of the user id followed by the session key,
                    // and it goes with the user id as query parameters.
                    String appsign = MD5.md5(id + UserInfoHelper.currentUser.sessionKey).toUpperCase();
                    String videoUploadUrl = ApiUrls.uploadFilesUrl + "?videoFileName=8video.mp4&type=1&auserid=" + id + "&appsign="
                            + appsign;
                    File videoFile = new File(videoPath);
                    String result = CommonUtil.uploadFile(videoFile, videoUploadUrl, "video");
                    JSONObject object = new JSONObject(result);
                    // The uploaded video's address comes from the web_url field. A missing field
                    // or an unparsable reply throws and ends in message 3 with the fixed
                    // connection-failure text.
                    String authvdo = object.getString("web_url");
                    // A frame from the local clip is saved as 8video.JPG and uploaded, and the
                    // value returned becomes vdopic.
                    String videoPic = CommonUtil.uploadImage(CommonUtil.saveBitmap(CommonUtil.getVideoFrame(videoPath), "8video.JPG"));
                    Map<String, Object> params = new HashMap<>();
                    params.put("authvdo", authvdo);
                    params.put("auserid", id);
                    params.put("vdopic", videoPic);
                    String response = CommonUtil.postEncrypted(ApiUrls.uploadAuthVideoUrl, params);
                    ApiResponse apiResponse = ApiResponse.fromJson(response);
                    // Response code 1000 counts as success; any other code passes the server's
                    // message along in message 3.
                    if (apiResponse.getCode() == 1000) {
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.sendMessage(handler.obtainMessage(3, apiResponse.getMessage()));
                    }

                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(3, "连接服务器失败"));
                }
            }
        }).start();

    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    public void startRecording() {
        // The flag makes a repeat call during a take do nothing.
        if (!recording) {
            recording = true;
            elapsedTicks = 0;
            progressBar.setProgress(elapsedTicks);
            // Message 1 starts the progress ticks, and message 0 is queued to stop the take at 20
            // s.
            handler.sendEmptyMessage(1);
            handler.sendEmptyMessageDelayed(0, 1000 * maxDuration / 2);
            recorder = new MediaRecorder();
            if (camera != null) {
                // The camera must be unlocked before MediaRecorder can take it over; with no
                // camera open, setCamera is skipped.
                camera.unlock();
                recorder.setCamera(camera);
            }
            // MediaRecorder needs its sources before the output format, and the format before the
            // encoders, size and output file, all before prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // The hint rotates the recorded video for players: 90 degrees when cameraFacing holds
            // the front constant, 270 otherwise.
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                recorder.setOrientationHint(90);
            } else {
                recorder.setOrientationHint(270);
            }
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The size chosen in openCamera is used only when both sides are known; otherwise the
            // recorder's default size applies.
            if (videoHeight != 0 && videoWidth != 0) {
                recorder.setVideoSize(videoWidth, videoHeight);
            }
            // 1024 * 1024 = 1,048,576 bits per second of video.
            recorder.setVideoEncodingBitRate(1024 * 1024);
            recorder.setAudioSamplingRate(44100);
            // The recorder draws its preview on the same surface the camera preview used.
            recorder.setPreviewDisplay(surfaceHolder.getSurface());
            File appDir = new File(ApiUrls.appDir);
            // mkdir creates one directory level only, and appDir is made before photoDir.
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            File photoDir = new File(ApiUrls.photoDir);
            if (!photoDir.exists()) {
                photoDir.mkdir();
            }
            recorder.setOutputFile(videoPath);
            try {
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                // A recorder that cannot prepare or start ends the take, so no upload is offered.
                stopRecording();
                progressBar.setProgress(0);
                showToast("录制失败");
            }
        }
    }

    public void stopRecording() {
        // Can be called with no take running, and it then only clears the flag and the two message
        // types.
        recording = false;
        // Removing messages 0 and 1 stops the progress ticks and cancels the queued 20 s stop, so
        // a take ended by a tap is not stopped a second time.
        handler.removeMessages(0);
        handler.removeMessages(1);
        try {
            if (recorder != null) {
                // MediaRecorder.stop throws when no valid data was recorded, as when stop follows
                // start almost at once, and the catch then clears the reference.
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (Exception e) {
            recorder = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Mode 0 opens the front camera, which matches cameraFacing's initial value. The fields
        // cleared by surfaceDestroyed are set again for the new surface.
        surfaceView = (SurfaceView) findViewById(R.id.video_view);
        surfaceHolder = holder;
        openCamera(0);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the view, the holder and the camera leaves surfaceCreated to restore them and
        // reopen the camera when a surface comes back.
        surfaceView = null;
        surfaceHolder = null;
        releaseCamera();
    }

    private void releaseCamera() {
        try {
            if (camera != null) {
                // The preview is stopped and the callback cleared before release. Afterwards
                // camera is null, so repeated calls do nothing.
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
        }
    }

    public void switchCamera() {
        int cameraCount;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        // Looks for a camera whose facing equals cameraFacing's current value. If there is none,
        // the loop ends without opening anything and cameraFacing keeps its value.
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            // Example: from 0 (CAMERA_FACING_BACK), a back-facing camera found here leads to
            // openCamera(1), and cameraFacing becomes the front constant, 1. The next call then
            // looks for a front-facing camera, calls openCamera(0) and sets the field back to 0.
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    openCamera(1);
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    break;
                }
            } else {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    openCamera(0);
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    break;
                }
            }

        }
    }

    private void openCamera(int mode) {
        try {
            // Any take is stopped and the current camera released first, since a camera can be
            // open in only one place at a time.
            stopRecording();
            releaseCamera();
            if (mode == 0) {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            }
            camera.setPreviewDisplay(surfaceHolder);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("orientation", "portrait");
            // Rotation 90 tags captured pictures, and display orientation 90 turns the on-screen
            // preview for portrait.
            parameters.setRotation(90);
            camera.setDisplayOrientation(90);
            List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
            // The size search is skipped when no or only one video size is reported, and the
            // preview size is left as is.
            if (videoSizes != null && videoSizes.size() > 1) {
                // prefer 640x480, else a size whose height matches the screen width, else the widest size
                int w = 0, h = 0;
                // Example: given 1920x1080, 1280x720 and 640x480, the loop stops at 640x480.
                // Without 640x480, on a 1080 px wide screen, 1920x1080 is taken because its height
                // matches the screen width. With neither, the widest size, tracked in w and h, is
                // used.
                for (Camera.Size size : videoSizes) {
                    if (size.height == 480 && size.width == 640) {
                        videoWidth = size.width;
                        videoHeight = size.height;
                        break;
                    }
                    if (size.height == screenWidth) {
                        if (videoHeight < size.height) {
                            videoHeight = size.height;
                        }
                        videoWidth = size.width;
                    }
                    if (w < size.width) {
                        w = size.width;
                        h = size.height;
                    }
                }
                // The widest size is used only when no earlier step, in this call or in a previous
                // one, has set both fields.
                if (videoHeight == 0 || videoWidth == 0) {
                    videoHeight = h;
                    videoWidth = w;
                }
                if (videoHeight != 0 && videoWidth != 0) {
                    Log.v("video:", "Using" + videoWidth + "x" + videoHeight);
                    parameters.setPreviewSize(videoWidth, videoHeight);
                    // The preview is rotated 90 degrees, so the capture width runs vertically:
                    // 640x480 on a 1080 px wide screen gives a surface 1080 wide and 640 * 1080 /
                    // 480 = 1440 tall.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, videoWidth * screenWidth / videoHeight);
                    surfaceView.setLayoutParams(params);
                }
            }
            // The parameters, including any chosen preview size, take effect only once set back on
            // the camera before the preview starts.
            camera.setParameters(parameters);
            camera.startPreview();
        } catch (Exception e) {
            // On any failure the camera is released and left null, and startRecording then records
            // without calling setCamera.
            releaseCamera();
        }
    }

    /**
     * Capture size picked by openCamera. 0 means none has been chosen yet, and startRecording then
     * leaves the recorder's size unset.
     */
    int videoWidth = 0;
    int videoHeight = 0;

    // 0: stop recording, 1: progress tick, 2: upload succeeded, 3: upload failed
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                stopRecording();
                endTime = System.currentTimeMillis();
                duration = endTime - startTime;
                // Example: a take stopped by a tap 3200 ms after start is under 5000 ms, so the
                // clip is deleted and the bar reset. At 6000 ms, the start controls hide and redo
                // and upload appear.
                if (duration < 5000) {
                    showToast("视频不能低于5s哦");
                    progressBar.setProgress(0);
                    CommonUtil.deleteFiles(SelfieCheckVideoActivity.this, ApiUrls.photoDir, false);
                } else {
                    startLayout.setVisibility(View.GONE);
                    restartImage.setVisibility(View.VISIBLE);
                    uploadImage.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 1) {
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Each tick queues itself again 500 ms later, until stopRecording removes message
                // 1.
                handler.sendEmptyMessageDelayed(1, 500);
            } else if (msg.what == 2) {
                uploadImage.setClickable(true);
                // "0" is the videoAuthStatus value that SelfieCheckActivity shows as under review,
                // so the in-memory user matches the submission.
                UserInfoHelper.currentUser.videoAuthStatus = "0";
                dismissDialog();
                dialog = DialogUtils.showSingleButtonDialog(SelfieCheckVideoActivity.this, false, "提示", "认证提交成功，系统将会在1-2个工作日内审核，审核结果将以消息的形式通知你", "我知道了", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The broadcast announces the submission to receivers of that action
                        // before this screen closes.
                        BroadcastUtils.sendBroadcast(SelfieCheckVideoActivity.this, "broadcast_user_upload_renzheng");
                        dismissDialog();
                        finish();
                    }
                });

            } else if (msg.what == 3) {
                uploadImage.setClickable(true);
                dismissDialog();
                // msg.obj carries either the server's message or the fixed connection-failure text
                // set in uploadVideo.
                showToast((String) msg.obj);
            }
        }
    };
}
