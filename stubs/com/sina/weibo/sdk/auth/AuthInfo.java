// Stand-in for the Weibo SDK's AuthInfo: the app's key, redirect URL and scope for a Weibo
// sign-in. The sign-in stand-in (auth.a.e_2) asks no server, so it reads none of them.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
