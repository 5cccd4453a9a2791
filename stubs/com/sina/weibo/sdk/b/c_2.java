// Stand-in for the Weibo SDK's exception, under the obfuscated name the app uses. The sign-in
// stand-in only completes or cancels, so it never makes one.
package com.sina.weibo.sdk.b;

public class c_2 extends RuntimeException {

    private c_2() {
    }
}
