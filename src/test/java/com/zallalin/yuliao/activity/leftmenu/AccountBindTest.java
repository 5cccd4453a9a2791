package com.zallalin.yuliao.activity.leftmenu;

import static com.zallalin.yuliao.ThirdPartyLoginTest.fields;
import static com.zallalin.yuliao.ThirdPartyLoginTest.wechatAuthResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.api.AccountApi;
import com.zallalin.yuliao.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

public class AccountBindTest extends AppTestBase {

    /**
     * The settings row starts the account screen through the application, so its intent is read
     * from the application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The account screen as the settings row opens it. */
    private AccountBindActivity accountScreen() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.Account_Item).performClick();
        return Robolectric.buildActivity(AccountBindActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneIsBoundWithTheCodeTheServerSent() throws Exception {
        String userid = login("13800000061", "小吴", "1").userId;
        AccountBindActivity account = accountScreen();
        View phoneRow = account.findViewById(R.id.phone_bind_layout);
        assertEquals(View.VISIBLE, account.findViewById(R.id.phone_bind_img).getVisibility());
        assertTrue(phoneRow.isClickable());
        phoneRow.performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(1, forResult.requestCode);

        AccountBindByPhoneActivity bind = Robolectric.buildActivity(AccountBindByPhoneActivity.class, forResult.intent).setup().get();
        EditText phone = (EditText) bind.findViewById(R.id.Phone_Numebr_Edit);
        EditText code = (EditText) bind.findViewById(R.id.Sign_Code_Edit);
        TextView send = (TextView) bind.findViewById(R.id.Time_Text);
        View submit = bind.findViewById(R.id.Login_Text);
        // Ten digits are rejected with a toast when the code is requested.
        phone.setText("1390000006");
        send.performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        phone.setText("13900000062");
        send.performClick();
        // The send button stops being clickable once a code has been requested, which is the sign
        // the request went out.
        waitUntil(() -> !send.isClickable());
        // Requesting a code for binding sends type "4".
        assertEquals("4", BackendServer.requests("/user!sendCode.htm").get(0).get("type"));
        String sms = BackendServer.smsCode("13900000062");

        // Picks a code sure to differ from the real one. If the real code starts with 9, "000000"
        // cannot match, and otherwise "999999" cannot.
        code.setText(sms.startsWith("9") ? "000000" : "999999");
        submit.performClick();
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the screen open so the user can try again.
        assertFalse(bind.isFinishing());
        code.setText(sms);
        submit.performClick();
        waitUntil(bind::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // Each submit sends a bind request, so entry 1 is the one with the right code. Phone
        // binding uses type "0".
        Map<String, String> sent = BackendServer.requests("/user!bdingUser.htm").get(1);
        assertEquals("0", sent.get("type"));
        assertEquals(userid, sent.get("userid"));
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());

        // Robolectric does not pass the result back by itself. The test delivers the binding
        // screen's result to the account screen under the original intent.
        shadowOf(account).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        assertEquals("13900000062", text(account, R.id.phone_bind_text));
        assertEquals(View.GONE, account.findViewById(R.id.phone_bind_img).getVisibility());
        // A bound phone hides the arrow, and the row no longer responds to taps.
        assertFalse(phoneRow.isClickable());

        // at the next login both bindings the server holds show, and neither row opens again
        BackendServer.setUser(userid, fields("isOther", "wx-nick"));
        AccountApi.requestSmsCode("13800000061");
        // Logging in again by SMS code reloads the user from the server, bindings included.
        AccountApi.loginByCode(app, "13800000061", BackendServer.smsCode("13800000061"), "test", "");
        AccountBindActivity again = accountScreen();
        assertEquals("13900000062", text(again, R.id.phone_bind_text));
        assertEquals("wx-nick", text(again, R.id.wechat_bind_text));
        assertFalse(again.findViewById(R.id.wechat_bind_layout).isClickable());
    }

    @Test
    public void wechatIsBoundWithTheAccountWeChatNamesAndItsNicknameShows() throws Exception {
        String userid = login("13800000063", "小郑", "0").userId;
        AccountBindActivity account = accountScreen();
        account.findViewById(R.id.wechat_bind_layout).performClick();
        // Tapping the WeChat row shows a progress dialog while the app waits for WeChat's answer.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Builds the WeChat callback with a success code and a code the backend ties to the given
        // openid, as if WeChat had returned.
        Robolectric.buildActivity(WXEntryActivity.class,
                wechatAuthResult(BaseResp.ErrCode.ERR_OK, BackendServer.wechatCode("wx-openid-9"))).setup();
        waitUntil(() -> !progress.isShowing() && text(account, R.id.wechat_bind_text).length() > 0);
        // WeChat binding sends type "5" with the openid. The server stores it in the openid5
        // field.
        Map<String, String> bind = BackendServer.requests("/user!bdingUser.htm").get(0);
        assertEquals("5", bind.get("type"));
        assertEquals("wx-openid-9", bind.get("openid"));
        assertEquals("wx-openid-9", BackendServer.user(userid).get("openid5"));
        // the server answers the bound account's nickname, which the row now shows
        assertEquals(BackendServer.user(userid).get("isOther"), text(account, R.id.wechat_bind_text));
        assertEquals(View.GONE, account.findViewById(R.id.wechat_bind_img).getVisibility());
        assertFalse(account.findViewById(R.id.wechat_bind_layout).isClickable());
    }

    @Test
    public void wechatOutOfReachClosesTheBindingProgressWithAnError() throws Exception {
        login("13800000064", "小冯", "1");
        AccountBindActivity account = accountScreen();
        account.findViewById(R.id.wechat_bind_layout).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Set only after the tap, so just the exchange with WeChat that follows the callback is
        // cut off.
        System.setProperty("https.proxyPort", "1"); // no way through to WeChat's server

        Robolectric.buildActivity(WXEntryActivity.class,
                wechatAuthResult(BaseResp.ErrCode.ERR_OK, BackendServer.wechatCode("wx-openid-8"))).setup();
        waitUntil(() -> !progress.isShowing());
        assertEquals("微信授权失败，请重新登录", ShadowToast.getTextOfLatestToast());
        // No bind request is sent when WeChat cannot be reached, and the row stays clickable for
        // another try.
        assertTrue(BackendServer.requests("/user!bdingUser.htm").isEmpty());
        assertTrue(account.findViewById(R.id.wechat_bind_layout).isClickable());
    }
}
