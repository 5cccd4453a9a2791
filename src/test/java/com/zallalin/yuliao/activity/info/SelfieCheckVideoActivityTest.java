/*
 * Tests the selfie-check video recorder with Robolectric's camera and surface shadows and the test
 * backend. The helper replays surface creation to each callback registered on the view's fake
 * holder, which is how each test gets the activity to open its camera. One test stops the backend
 * before an upload and waits for the failure toast. Another checks that the preview runs. A third
 * destroys and recreates the surface before starting a take.
 */
package com.zallalin.yuliao.activity.info;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

public class SelfieCheckVideoActivityTest extends AppTestBase {

    /** The system creating the surface of the camera's SurfaceView. */
    private static void surfaceCreated(SurfaceView view) {
        // Each registered callback gets the view's own holder, as the system would pass it when
        // the surface appears.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    @Test
    public void anUploadThatCannotReachTheServerClosesTheWaitAndSaysSo() throws Exception {
        login("13800000063", "阿花", "0");
        SelfieCheckVideoActivity record = Robolectric.buildActivity(SelfieCheckVideoActivity.class).setup().get();
        // The backend stops only after setup, so the activity starts normally and only the upload
        // cannot connect.
        BackendServer.stop();
        record.findViewById(R.id.upload_img).performClick();
        waitUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast, the wait dialog must be closed and the upload button clickable
        // again, leaving the screen ready for another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(record.findViewById(R.id.upload_img).isClickable());
    }

    @Test
    public void aCameraWithNoVideoSizeListStillPreviews() throws Exception {
        login("13800000066", "阿花", "0");
        SelfieCheckVideoActivity record = Robolectric.buildActivity(SelfieCheckVideoActivity.class).setup().get();
        surfaceCreated(record.findViewById(R.id.video_view));
        // camera is a private field read by reflection. Null would mean the surface callback never
        // opened a camera.
        Camera camera = ReflectionHelpers.getField(record, "camera");
        assertTrue(camera != null && shadowOf(camera).isPreviewing());
    }

    @Test
    public void recordingAfterTheSurfaceCameBackStarts() throws Exception {
        login("13800000067", "阿花", "0");
        SelfieCheckVideoActivity record = Robolectric.buildActivity(SelfieCheckVideoActivity.class).setup().get();
        SurfaceView view = record.findViewById(R.id.video_view);
        surfaceCreated(view);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            // Destroying the surface between two creations checks that the second creation reopens
            // the camera, so a later start still works.
            callback.surfaceDestroyed(view.getHolder());
        }
        surfaceCreated(view);
        record.findViewById(R.id.start_img).performClick();
        // recording is the activity's private flag, read by reflection. It is true only once
        // start_img has begun a take.
        assertTrue(ReflectionHelpers.<Boolean>getField(record, "recording"));
    }
}
