package com.zallalin.yuliao.activity.info;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class SelfieCheckVideoActivityTest extends AppTestBase {

    @Test
    public void anUploadThatCannotReachTheServerClosesTheWaitAndSaysSo() throws Exception {
        login("13800000063", "阿花", "0");
        SelfieCheckVideoActivity record = Robolectric.buildActivity(SelfieCheckVideoActivity.class).setup().get();
        BackendServer.stop();
        record.findViewById(R.id.upload_img).performClick();
        waitUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(record.findViewById(R.id.upload_img).isClickable());
    }
}
