/*
 * Robolectric check of logging in with a phone number and an SMS code. The flow starts from
 * MainActivity, which is finished and replaced by Home on success. The test covers an empty phone,
 * a short code, a wrong five-character code and the right code. It counts toasts and backend login
 * requests to tell these cases apart.
 */
package com.zallalin.yuliao.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.MainActivity;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

public class LoginByPhoneActivityTest extends AppTestBase {

    @Test
    public void phoneAndSmsCodeLogInAndOpenHome() throws Exception {
        // The user is added with only a username and a name, as a phone account that already
        // exists.
        Map<String, String> fields = new HashMap<>();
        fields.put("username", "13900000002");
        fields.put("name", "小红");
        BackendServer.addUser(fields);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.login_phone).performClick();
        // This drains the intent from the tap so it does not hide the later Home intent.
        shadowOf(main).getNextStartedActivity();
        LoginByPhoneActivity login = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
        EditText phone = (EditText) login.findViewById(R.id.Phone_Numebr_Edit);
        EditText code = (EditText) login.findViewById(R.id.Sign_Code_Edit);
        TextView send = (TextView) login.findViewById(R.id.Time_Text);
        TextView submit = (TextView) login.findViewById(R.id.Login_Text);

        send.performClick();
        // With an empty phone, sending only toasts; this is the first toast.
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        phone.setText("13900000002");
        send.performClick();
        // Once a code is issued, the send button turns unclickable, as for a countdown.
        waitUntil(() -> BackendServer.smsCode("13900000002") != null && !send.isClickable());
        String sms = BackendServer.smsCode("13900000002");

        code.setText(sms.substring(0, 4));
        // Four characters keep submit off, so submit requires at least five.
        assertFalse(submit.isClickable());
        // The first digit differs from the real code, so the code is wrong. For example, sms
        // "91234" gives "00000".
        code.setText(sms.startsWith("9") ? "00000" : "99999");
        assertTrue(submit.isClickable());
        submit.performClick();
        // The wrong code is sent once; the second toast is the refusal.
        waitUntil(() -> BackendServer.requests("/user!noPasswdLogin.htm").size() == 1 && ShadowToast.shownToastCount() == 2);
        assertFalse(login.isFinishing());

        code.setText(sms);
        submit.performClick();
        waitUntil(login::isFinishing);
        waitUntil(main::isFinishing);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // get(1) is the successful request, made after the refused one.
        assertEquals("13900000002", BackendServer.requests("/user!noPasswdLogin.htm").get(1).get("username"));
    }
}
