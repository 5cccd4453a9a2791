// Stand-in for the QQ Connect SDK's Tencent entry point. No QQ app or server is here: login tells
// the listener, through the main looper, that the user cancelled, unless a test has named an
// account with the one extra call, Tencent.useAccount(openId, accessToken); then it completes
// with {"openid", "access_token"} of that account and the session stays valid until logout. No
// activity is started, so there is no activity result to hand on.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private static String accountOpenId;
    private static String accountToken;

    private boolean sessionValid;

    private Tencent() {
    }

    /** For tests: the QQ account that signs in from now on; a null openId makes sign-in cancel. */
    public static synchronized void useAccount(String openId, String accessToken) {
        accountOpenId = openId;
        accountToken = accessToken;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return sessionValid;
    }

    public void logout(Context context) {
        sessionValid = false;
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response;
        synchronized (Tencent.class) {
            response = accountOpenId == null ? null : account();
        }
        sessionValid = response != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response == null) {
                    listener.onCancel();
                } else {
                    listener.onComplete(response);
                }
            }
        });
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private static JSONObject account() {
        try {
            return new JSONObject().put("openid", accountOpenId).put("access_token", accountToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
