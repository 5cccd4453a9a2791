/*
 * Web screen whose address and title come from the intent extras "simple_url" and "simple_title".
 * initViews runs before setupWebView so that webView and url are filled in when setup reads them.
 */
package com.zallalin.yuliao.activity.web;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.view.TitleLayout;

public class SimpleWebViewActivity extends BaseWebViewActivity {

    private String title;
    private View noUrlView;
    private TitleLayout titleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_webview);
        initViews();
        setupWebView();
    }

    /**
     * 初始化Views
     */
    public void initViews() {
        titleLayout = (TitleLayout) findViewById(R.id.title_layout);
        bindTitleLayout(titleLayout);
        noUrlView = findViewById(R.id.nourl_text);
        webView = (WebView) findViewById(R.id.my_webview);
        url = getIntent().getStringExtra("simple_url");
        title = getIntent().getStringExtra("simple_title");
        // Without a title extra, the title bar keeps whatever title the layout already gives it.
        if (!TextUtils.isEmpty(title)) {
            titleLayout.setTitle(title);
        }
        // With no url the placeholder view is shown and loadPage skips loading, though the WebView
        // is still configured and gets its bridge.
        if (TextUtils.isEmpty(url)) {
            noUrlView.setVisibility(View.VISIBLE);
        }
    }

}
