/*
 * Web screen with a fixed start address and a text link that leaves for SelfieCheckActivity.
 * onCreate sets the layout, initViews fills webView and url, and then setupWebView loads the page.
 * That order matters, because setupWebView does nothing while webView is null.
 */
package com.zallalin.yuliao.activity.web;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.info.SelfieCheckActivity;
import com.zallalin.yuliao.view.TitleLayout;

public class MakeMomeyWebViewActivity extends BaseWebViewActivity {

    private TextView selfieText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_webview_money);
        initViews();
        setupWebView();
    }

    /**
     * 初始化Views
     */
    public void initViews() {
        bindTitleLayout((TitleLayout) findViewById(R.id.title_layout));
        webView = (WebView) findViewById(R.id.my_webview);
        url = "http://app.webhost.example/order!h5Article.htm?hid=22";
        selfieText = (TextView) findViewById(R.id.selfie_text);
        // Opens the selfie check screen and finishes this one, so pressing back from there does
        // not return to this page.
        selfieText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(SelfieCheckActivity.class);
                finish();
            }
        });
    }
}
