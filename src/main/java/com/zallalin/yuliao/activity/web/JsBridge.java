/*
 * Connects page JavaScript and the app in both directions. Pages call notify with a JSON string
 * that names a method, a callback and arguments, and notify routes it to callNativeMethod. The app
 * runs script in the page through callbackJSMethod, which BaseWebViewActivity uses for its pending
 * callback once a page has loaded.
 */
package com.zallalin.yuliao.activity.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zallalin.yuliao.activity.info.SelfieCheckActivity;

import org.json.JSONObject;

public class JsBridge {
    public final static String TAG = "ComJSInterface";
    private Activity activity;
    private WebView webView;

    public JsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Reachable from pages as androidapi.notify because of this annotation and the name given in
     * setupJsBridge. Any parse failure, such as invalid JSON or a missing "Method", "Callback" or
     * "Args" key, is caught and the call is dropped.
     */
    @JavascriptInterface
    public void notify(String notify) {
        if(!TextUtils.isEmpty(notify) && activity != null) {
            try {
                JSONObject notifyJson = new JSONObject(notify);
                String method = notifyJson.getString("Method");
                String callback = notifyJson.getString("Callback");
                String args = notifyJson.getString("Args");
                callNativeMethod(method, callback, args);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only "videoCheck" has an effect, opening SelfieCheckActivity; any other method name does
     * nothing.
     */
    public void callNativeMethod(String method, final String callback, final String args) {
        if (activity != null) {
            if ("videoCheck".equals(method)) {
                Intent selfieCheckIntent = new Intent(activity, SelfieCheckActivity.class);
                activity.startActivity(selfieCheckIntent);
            }
        }
    }

    public void callbackJSMethod(final String callback) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread that runs onPageFinished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    String javascript = "javascript:" + callback;
                    // evaluateJavascript exists only from KITKAT (API 19), so older versions run
                    // the same javascript: URL through loadUrl.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(javascript, null);
                    } else {
                        webView.loadUrl(javascript);
                    }
                }
            }
        });
    }
}
