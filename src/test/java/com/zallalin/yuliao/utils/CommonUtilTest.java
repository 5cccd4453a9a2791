/*
 * Checks behaviour when the backend cannot be reached: the encrypted post gives null, the SMS-code
 * call reports code 0, and the phone login screen shows a connection-failure toast.
 */
package com.zallalin.yuliao.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.login.LoginByPhoneActivity;
import com.zallalin.yuliao.api.AccountApi;
import com.zallalin.yuliao.config.ApiUrls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class CommonUtilTest extends AppTestBase {

    @Test
    public void unreachableServerGivesCodeZeroAndTheScreenSaysSo() throws Exception {
        // Stopping keeps the backend's data, and the finally block restarts it so later tests find
        // it running.
        BackendServer.stop();
        try {
            assertNull(CommonUtil.postEncrypted(ApiUrls.sendMsgUrl, null));
            assertEquals(0, AccountApi.requestSmsCode("13600000004").getCode());
            LoginByPhoneActivity login = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.Phone_Numebr_Edit)).setText("13600000004");
            ((EditText) login.findViewById(R.id.Sign_Code_Edit)).setText("12345");
            login.findViewById(R.id.Login_Text).performClick();
            // The toast may come after the click returns, so poll for it.
            waitUntil(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            BackendServer.start();
        }
    }
}
