/*
 * Base screen for in-app web pages. Subclasses assign webView and url, then call setupWebView,
 * which applies settings and listeners, attaches a JsBridge under the name "androidapi" and loads
 * url. Page JavaScript can call into the app through that bridge, and pendingCallback lets the app
 * queue one script that runs after the next page finishes loading. Navigation to tel: links opens
 * the dialer, and http links to a host other than url's open in an external browser.
 */
package com.zallalin.yuliao.activity.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.utils.CommonUtil;

/**
 * 基础webview页面
 */
public class BaseWebViewActivity extends BaseFragmentActivity {

    /**
     * Start address, and also the reference host in shouldOverrideUrlLoading, so it must be set
     * before setupWebView runs.
     */
    public String url;
    public WebView webView;
    public JsBridge jsBridge;//和js的交互类
    /**
     * Run once by onPageFinished and then reset to an empty string.
     */
    public String pendingCallback;//待JS调用的回调方法

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setupWebView() {
        // Order matters: settings and clients first, then the bridge, then the load, because an
        // object added with addJavascriptInterface is visible only to pages loaded after it was
        // added.
        if(webView != null) {
            configureWebView();
            setupJsBridge();
            loadPage();
        }
    }

    /** JsBridge设置，使用webView.addJavascriptInterface */
    public void setupJsBridge() {
        if(webView != null) {
            // Kept in the jsBridge field so that onPageFinished can use it to run pendingCallback.
            jsBridge = new JsBridge(this, webView);
            webView.addJavascriptInterface(jsBridge, "androidapi");
        }
    }

    /** 加载URL */
    public void loadPage() {
        // An empty url loads nothing, and SimpleWebViewActivity shows its own placeholder in that
        // case.
        if (webView != null && !TextUtils.isEmpty(url)) {
            Log.d("BaseWebViewActivity", url);
            webView.loadUrl(url);
        }
    }

    /**
     * 配置WebView
     */
    public void configureWebView() {
        if (webView == null) {
            return;
        }

        configureSettings(webView);

        // Set up some handy listeners
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onConsoleMessage (ConsoleMessage consoleMessage){
                // Maps each JavaScript console level onto the matching Android log level.
                // Returning true marks the message as handled, so WebView does not also log it
                // itself.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.DEBUG) {
                    Log.d("BaseWebViewActivity", String.format("%s -- From line %s of %s",
                            consoleMessage.message(),
                            consoleMessage.lineNumber(),
                            consoleMessage.sourceId()));
                } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.LOG
                        || consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.TIP) {
                    Log.i("BaseWebViewActivity", String.format("%s -- From line %s of %s",
                            consoleMessage.message(),
                            consoleMessage.lineNumber(),
                            consoleMessage.sourceId()));
                } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                    Log.w("BaseWebViewActivity", String.format("%s -- From line %s of %s",
                            consoleMessage.message(),
                            consoleMessage.lineNumber(),
                            consoleMessage.sourceId()));
                } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.e("BaseWebViewActivity", String.format("%s -- From line %s of %s",
                            consoleMessage.message(),
                            consoleMessage.lineNumber(),
                            consoleMessage.sourceId()));
                    if ("Uncaught ReferenceError: BDCallback is not defined".equals(consoleMessage.message())) {
                    }
                }
                return true;
            }

            @Override
            @Deprecated
            public void onConsoleMessage(String message, int lineNumber,
                                         String sourceID) {
                super.onConsoleMessage(message, lineNumber, sourceID);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                Log.d("BaseWebViewActivity", "alert:" + message);
                return super.onJsAlert(view, url, message, result);
            }

            // The two shorter overloads below pass null for the missing arguments into this one,
            // so every variant ends by logging the accept type and capture values.
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                Log.d("BaseWebViewActivity", "acceptType=" + acceptType + ",capture=" + capture);
            }

            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
                this.openFileChooser(uploadFile,acceptType,null);
            }

            public void openFileChooser(ValueCallback<Uri> uploadFile) {
                this.openFileChooser(uploadFile, null, null);
            }

        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("BaseWebViewActivity", "onPageStarted:" + url);
            }

            /* 当page加载结束时调用 */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("BaseWebViewActivity", "onPageFinished");
                // Does nothing if the bridge was never set up. Clearing the snippet after one run
                // stops a later load or reload from running it again.
                if (jsBridge!=null && !TextUtils.isEmpty(pendingCallback)) {
                    jsBridge.callbackJSMethod(pendingCallback);
                    pendingCallback = "";
                }
            }

            /** 处理SSL错误 */
            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // Calling super keeps WebViewClient's default handling, which cancels the load on
                // a certificate error; this override only adds a log line.
                super.onReceivedSslError(view, handler, error);
                Log.d("BaseWebViewActivity", "onReceivedSslError");
            }

            /**
             * 页面加载失败时记录错误信息
             */
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d("BaseWebViewActivity", "errorCode=" + errorCode + ",description=" + description + ",failingUrl=" + failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("BaseWebViewActivity", "shouldOverrideUrlLoading");
                // tel: links go to the dialer with the number filled in, and returning true stops
                // the WebView from loading them itself.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // 其他站点的链接用浏览器打开, 不在带有androidapi的WebView里加载
                String host = TextUtils.isEmpty(BaseWebViewActivity.this.url) ? null : Uri.parse(BaseWebViewActivity.this.url).getHost();
                if (host != null && url.startsWith("http") && !host.equalsIgnoreCase(Uri.parse(url).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                // Falls back to WebViewClient's default handling, which lets the WebView load the
                // link itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

        });

    }

    /**
     * 配置WebView
     *
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings(WebView view) {
        // Scale 0 leaves the initial zoom to the WebView default.
        view.setInitialScale(0);
        view.setVerticalScrollBarEnabled(false);
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        view.requestFocusFromTouch();

        // Page settings
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        settings.setDatabaseEnabled(true);
        String databasePath = getApplicationContext().getDir("database", BaseWebViewActivity.MODE_PRIVATE).getPath();
        // Web database files go in an app-private directory named "database" under the app's data.
        settings.setDatabasePath(databasePath);

        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);

        // 设置缓存
        settings.setAppCacheMaxSize(1024*1024*8);
        String appCachePath = getApplicationContext().getDir("cache", BaseWebViewActivity.MODE_PRIVATE).getPath();
        settings.setAppCachePath(appCachePath);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        // LOAD_DEFAULT uses cached resources while they are valid and otherwise fetches from the
        // network.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        applyUserAgent(settings);

    }

    // 在默认userAgent后追加应用版本
    private void applyUserAgent(WebSettings settings) {
        String userAgent = settings.getUserAgentString();
        // Appends to the stock agent instead of replacing it, so pages see the normal WebView
        // agent followed by a "YuLiao-Android/<version>" token.
        userAgent = userAgent + " YuLiao-Android/" + CommonUtil.getAppVersion(this);
        settings.setUserAgentString(userAgent);
        Log.d("BaseWebViewActivity", "UserAgent: " + userAgent);
    }
 
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
