// Stand-in for the Weibo SDK's access token, under the obfuscated name the app uses: a(Bundle)
// reads it from a sign-in result ("uid", "access_token"), a() says whether it holds both, b() is
// the user id and c() the token.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class a_2 {

    private final String uid;
    private final String token;

    private a_2(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public static a_2 a(Bundle values) {
        return new a_2(values.getString("uid"), values.getString("access_token"));
    }

    public boolean a() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token);
    }

    public String b() {
        return uid;
    }

    public String c() {
        return token;
    }
}
