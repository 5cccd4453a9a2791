package com.zallalin.yuliao.wxapi;

/**
 * 微信支付回调: 与 WXEntryActivity 相同的处理
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
