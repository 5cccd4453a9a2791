// Stand-in for the Weibo SDK's sign-in handler, under the obfuscated name the app uses. No Weibo
// app or server is here: a(listener) tells the listener, through the main looper, that the user
// cancelled, unless a test has named an account with the one extra call,
// e_2.useAccount(uid, accessToken); then it succeeds with {"uid", "access_token"} of that account.
// No activity is started, so a(requestCode, resultCode, data) has no result to hand on.
package com.sina.weibo.sdk.auth.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.b_2;

public class e_2 {

    private static String accountUid;
    private static String accountToken;

    public e_2(Activity activity, AuthInfo authInfo) {
    }

    /** For tests: the Weibo account that signs in from now on; a null uid makes sign-in cancel. */
    public static synchronized void useAccount(String uid, String accessToken) {
        accountUid = uid;
        accountToken = accessToken;
    }

    public void a(final b_2 listener) {
        final Bundle values;
        synchronized (e_2.class) {
            values = accountUid == null ? null : new Bundle();
            if (values != null) {
                values.putString("uid", accountUid);
                values.putString("access_token", accountToken);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (values == null) {
                    listener.a();
                } else {
                    listener.a(values);
                }
            }
        });
    }

    public void a(int requestCode, int resultCode, Intent data) {
    }
}
