/*
 * Logs a user in, or binds an account, through QQ, Weibo or WeChat. Each entry point shows a
 * progress dialog and starts the provider's authorization. QQ and Weibo results arrive through
 * onActivityResult and their listeners. WeChat's result arrives as a broadcast, whose code is
 * first exchanged for a token. Every token ends in loginWithThirdParty, which calls the server on
 * a background thread. All outcomes pass through the handler's message codes, which close the
 * progress dialog and then broadcast, toast or open an activity. Callers must forward
 * onActivityResult and call unregisterWechatReceiver, because both constructors register the
 * receiver.
 */
package com.zallalin.yuliao.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.zallalin.yuliao.activity.login.CompleteMsgActivity;
import com.zallalin.yuliao.api.AccountApi;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ThirdPartyLogin {

    /**
     * Used for dialogs, SDK calls, broadcasts and receiver registration; the registration is
     * undone against the same activity.
     */
    private Activity activity;
    private AuthInfo weiboAuthInfo;
    private com.sina.weibo.sdk.auth.a.e_2 weiboSsoHandler;
    private com.sina.weibo.sdk.auth.a_2 weiboToken;
    private Tencent tencent;
    /**
     * Holds at most one progress dialog; each entry point dismisses the previous one first, and
     * every handler message dismisses it.
     */
    private AlertDialog progressDialog;
    /**
     * Decides only what wechatReceiver does with an authorization code: bind the account when
     * true, log in when false. Only the second constructor sets it.
     */
    private boolean bindMode = false;

    public ThirdPartyLogin(Activity activity) {
        this.activity = activity;
        // The receiver stays registered until unregisterWechatReceiver is called with this same
        // activity.
        BroadcastUtils.registerReceiver(this.activity, "com.yuliao.account_weixin_login", wechatReceiver);
    }

    public ThirdPartyLogin(Activity activity, boolean bindMode) {
        this.bindMode = bindMode;
        this.activity = activity;
        BroadcastUtils.registerReceiver(this.activity, "com.yuliao.account_weixin_login", wechatReceiver);
    }

    public void unregisterWechatReceiver() {
        BroadcastUtils.unregisterReceiver(activity, wechatReceiver);
    }

    // type: "2" = QQ, "3" = Weibo, "5" = WeChat
    public void loginWithThirdParty(final String type, final String username, final String accessToken, final String unionId) {
        // Each call starts its own thread. The type picks which appid is sent; WeChat also sends
        // unionid, and an unknown type sends no appid at all.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = ApiUrls.connectUrl;
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("username", username);
                    params.put("access_token", accessToken);
                    params.put("type", type);
                    if ("2".equals(type)) {
                        params.put("appid", "YOUR_QQ_APP_ID");
                    } else if ("3".equals(type)) {
                        params.put("appid", "YOUR_WEIBO_APP_KEY");
                    } else if ("5".equals(type)) {
                        params.put("appid", "YOUR_WECHAT_APP_ID");
                        params.put("unionid", unionId);
                    }
                    // The device model and two values from ApiUrls are sent with every type.
                    params.put("phonetype", Build.MODEL);
                    params.put("phonecode", ApiUrls.token);
                    params.put("channel", ApiUrls.loginPhone);

                    String result = CommonUtil.postEncrypted(url, params);
                    ApiResponse ar = ApiResponse.fromJson(result);
                    // Code 1000 saves the user and sends what 1 (login broadcast). 1002 also saves
                    // the user but sends what 3 (open CompleteMsgActivity). Any other code sends
                    // what 0 with the server message, shown as a toast.
                    if (ar.getCode() == 1000) {
                        UserInfoHelper.saveCurrentUser(activity, ar.getInfo());
                        handler.sendEmptyMessage(1);
                    } else if (ar.getCode() == 1002) {
                        UserInfoHelper.saveCurrentUser(activity, ar.getInfo());
                        handler.sendEmptyMessage(3);
                    } else {
                        handler.sendMessage(handler.obtainMessage(0, ar.getMessage()));
                    }
                }
            }).start();
        } catch (Exception e) {}
    }

    /**
     * Both handlers run for every result. Each acts only if its own flow is pending, then clears
     * its field, so one result reaches a flow at most once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleWeiboResult(requestCode, resultCode, data);
        handleQqResult(requestCode, resultCode, data);
    }

    public void loginQq() {
        dismissProgress();
        progressDialog = DialogUtils.showTextDialog(activity, "正在登录...");
        // A new Tencent instance is created per attempt, and a still-valid session is logged out
        // so the user goes through authorization again.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
        if (tencent.isSessionValid()) {
            tencent.logout(activity);
        }
        // The outcome reaches qqListener through handleQqResult, which the caller triggers from
        // onActivityResult.
        tencent.login(activity, "all", qqListener);
    }

    private void handleQqResult(int requestCode, int resultCode, Intent data) {
        if (tencent != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
        // Cleared after any result, so a later unrelated activity result is not passed to the SDK.
        this.tencent = null;
    }

    public void loginWeibo() {
        dismissProgress();
        progressDialog = DialogUtils.showTextDialog(activity, "正在登录...");

        weiboToken = com.sina.weibo.sdk.auth.a.a_2.a(activity);
        // If weiboToken.a() returns true, b() and c() go straight to the server as type "3".
        // Otherwise an authorization handler is built, and its callbacks go to WeiboAuthListener.
        if (weiboToken.a()) {
            String username = weiboToken.b();
            String accessToken = weiboToken.c();
            loginWithThirdParty("3", username, accessToken, "");
        } else {
            weiboAuthInfo = new AuthInfo(activity, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "");
            weiboSsoHandler = new com.sina.weibo.sdk.auth.a.e_2(activity, weiboAuthInfo);
            weiboSsoHandler.a(new WeiboAuthListener());
        }
    }

    private void handleWeiboResult(int requestCode, int resultCode, Intent data) {
        // weiboSsoHandler is non-null only after the authorization branch of loginWeibo; it is
        // cleared after one result.
        if (weiboSsoHandler != null) {
            weiboSsoHandler.a(requestCode, resultCode, data);
        }
        this.weiboSsoHandler = null;
    }

    /**
     * The reply does not come back to this method; the WeChat result arrives as a broadcast that
     * wechatReceiver handles.
     */
    public void loginWechat() {
        dismissProgress();
        progressDialog = DialogUtils.showTextDialog(activity, "正在登录...");
        IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // wxTransaction is static, so all instances share one value and the latest request
        // overwrites it.
        wxTransaction = "LoginUtil" + System.currentTimeMillis();
        SendAuth.Req req = new SendAuth.Req();
        req.transaction = wxTransaction;
        req.scope = "snsapi_userinfo";
        req.state = "yuliao";
        api.sendReq(req);
    }

    /**
     * Sends the same request as loginWechat apart from the progress text; bindMode, not this
     * method, decides that the returned code binds the account.
     */
    public void bindWechat() {
        dismissProgress();
        progressDialog = DialogUtils.showTextDialog(activity, "正在绑定...");
        IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        wxTransaction = "LoginUtil" + System.currentTimeMillis();
        SendAuth.Req req = new SendAuth.Req();
        req.transaction = wxTransaction;
        req.scope = "snsapi_userinfo";
        req.state = "yuliao";
        api.sendReq(req);
    }

    /**
     * Exchanges the code for a token at WeChat's OAuth endpoint on a new thread. A missing openid,
     * a non-JSON reply or any exception all produce the same failure toast.
     */
    private void fetchWechatLogin(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("appid", "YOUR_WECHAT_APP_ID");
                    params.put("secret", "YOUR_WECHAT_APP_SECRET");
                    params.put("code", code);
                    params.put("grant_type", "authorization_code");

                    String result = CommonUtil.postParams("https://api.weixin.qq.com/sns/oauth2/access_token", params);
                    JSONObject jsonObject = new JSONObject(result);
                    String accessToken = CommonUtil.optString(jsonObject, "access_token", "");
                    String openid = CommonUtil.optString(jsonObject, "openid", "");
                    String unionid = CommonUtil.optString(jsonObject, "unionid", "");
                    if (TextUtils.isEmpty(openid)) {
                        handler.sendMessage(handler.obtainMessage(0, "微信授权失败，请重新登录"));
                    } else {
                        // The openid is sent as the username. unionid is "" when the reply lacks
                        // it. loginWithThirdParty starts one more thread for the server call.
                        loginWithThirdParty("5", openid, accessToken, unionid);
                    }
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(0, "微信授权失败，请重新登录"));
                }
            }
        }).start();
    }

    /**
     * Same code exchange as fetchWechatLogin, but unionid is not read. On code 1000 the response
     * info travels as what 2, which the handler broadcasts as the "nickname" extra.
     */
    private void fetchWechatBind(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("appid", "YOUR_WECHAT_APP_ID");
                    params.put("secret", "YOUR_WECHAT_APP_SECRET");
                    params.put("code", code);
                    params.put("grant_type", "authorization_code");

                    String result = CommonUtil.postParams("https://api.weixin.qq.com/sns/oauth2/access_token", params);
                    JSONObject jsonObject = new JSONObject(result);
                    String accessToken = CommonUtil.optString(jsonObject, "access_token", "");
                    String openid = CommonUtil.optString(jsonObject, "openid", "");
                    if (TextUtils.isEmpty(openid)) {
                        handler.sendMessage(handler.obtainMessage(0, "微信授权失败，请重新登录"));
                    } else {
                        ApiResponse ar = AccountApi.bindThirdParty(openid, accessToken);
                        if (ar.getCode() == 1000) {
                            handler.sendMessage(handler.obtainMessage(2, ar.getInfo()));
                        } else {
                            handler.sendMessage(handler.obtainMessage(0, ar.getMessage()));
                        }
                    }
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(0, "微信授权失败，请重新登录"));
                }
            }
        }).start();
    }

    private void dismissProgress() {
        // Can be called when no dialog exists or it is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * what 0 is an error toast, 1 is login success, 2 is WeChat bind success and 3 means the
     * profile must be completed; any other value only dismisses the progress dialog.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            dismissProgress();
            if (msg.what == 1) {//登录成功
                // Unlike what 2, this broadcast goes through BroadcastUtils and carries no data.
                BroadcastUtils.sendBroadcast(activity, "com.yuliao.login_success");
            } else if (msg.what == 0) {
                showToast((String) msg.obj);
            } else if (msg.what == 2) {
                String info = (String) msg.obj;
                Intent intent = new Intent("com.yuliao.account_weixin_bind");
                intent.putExtra("nickname", info);
                // The bind result is sent with activity.sendBroadcast under its own action; the
                // nickname extra holds the raw info string from the bind response.
                activity.sendBroadcast(intent);
            } else if (msg.what == 3) {//补全信息
                Intent intent = new Intent(activity, CompleteMsgActivity.class);
                activity.startActivity(intent);
            }
        }
    };

    /**
     * The Bundle overload builds a token from the bundle. When that token's a() returns true, it
     * is passed to the static a(activity, token) call and then to the server as type "3";
     * otherwise it toasts. The no-argument overload only closes the progress dialog, and the error
     * overload also toasts.
     */
    private class WeiboAuthListener implements com.sina.weibo.sdk.auth.b_2 {
        @Override
        public void a(Bundle bundle) {
            weiboToken = com.sina.weibo.sdk.auth.a_2.a(bundle);
            if (weiboToken.a()) {
                com.sina.weibo.sdk.auth.a.a_2.a(activity, weiboToken);
                String username = weiboToken.b();
                String accessToken = weiboToken.c();
                loginWithThirdParty("3", username, accessToken, "");
            } else {
                dismissProgress();
                showToast("验证出错,登录失败!");
            }
        }

        @Override
        public void a() {
            dismissProgress();
        }

        @Override
        public void a(com.sina.weibo.sdk.b.c_2 error) {
            dismissProgress();
            showToast("微博登录失败");
        }
    }

    private IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            try {
                JSONObject json = (JSONObject) response;
                // When either key is absent this returns without starting a login or closing the
                // progress dialog.
                if (json != null && json.has("openid") && json.has("access_token")) {
                    String openId = json.getString("openid");
                    String accessToken = json.getString("access_token");
                    loginWithThirdParty("2", openId, accessToken, "");
                }
            } catch (Exception e) {
                dismissProgress();
                showToast("QQ登录失败");
            }
        }

        @Override
        public void onError(UiError error) {
            dismissProgress();
            showToast("QQ登录失败");
        }

        @Override
        public void onCancel() {
            dismissProgress();
        }
    };

    public static String wxTransaction = "";
    /**
     * wechat_cancel "1" gives a cancelled toast and "2" a failure toast. Any other value,
     * including null, forwards wechat_code. For example, cancel null, code "abc" and bindMode
     * false call fetchWechatLogin("abc").
     */
    BroadcastReceiver wechatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String code = intent.getStringExtra("wechat_code");
                String cancel = intent.getStringExtra("wechat_cancel");
                if ("1".equals(cancel)) {
                    handler.sendMessage(handler.obtainMessage(0, "微信授权已取消，请重新登录"));
                } else if ("2".equals(cancel)) {
                    handler.sendMessage(handler.obtainMessage(0, "微信授权失败，请重新登录"));
                } else {
                    if (bindMode) {
                        fetchWechatBind(code);
                    } else {
                        fetchWechatLogin(code);
                    }
                }
            }
        }
    };
}
