// Stand-in for the Weibo SDK's sign-in listener, under the obfuscated names the app uses:
// a(Bundle) on success, a() on cancel, a(c_2) on error.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.b.c_2;

public interface b_2 {

    void a(Bundle values);

    void a();

    void a(c_2 error);
}
