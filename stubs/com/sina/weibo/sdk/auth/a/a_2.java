// Stand-in for the Weibo SDK's token keeper, under the obfuscated name the app uses: keeps the
// access token in the app's shared preferences. a(Context) gives the saved token (an empty,
// invalid one when none is saved); a(Context, token) saves it.
package com.sina.weibo.sdk.auth.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class a_2 {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("weibo_token", Context.MODE_PRIVATE);
    }

    public static com.sina.weibo.sdk.auth.a_2 a(Context context) {
        SharedPreferences saved = preferences(context);
        Bundle values = new Bundle();
        values.putString("uid", saved.getString("uid", null));
        values.putString("access_token", saved.getString("access_token", null));
        return com.sina.weibo.sdk.auth.a_2.a(values);
    }

    public static void a(Context context, com.sina.weibo.sdk.auth.a_2 token) {
        preferences(context).edit().putString("uid", token.b()).putString("access_token", token.c()).apply();
    }
}
