package com.zallalin.yuliao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays WeChat answering the app: starts its callback activity with a response as WeChat sends it. */
public final class WeChat {

    /** The intent WeChat starts the callback activity with, carrying this response. */
    public static Intent intent(Class<? extends Activity> callback, BaseResp resp) {
        Bundle extras = new Bundle();
        // The response's fields become the extras the callback activity reads.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        // The checksum passed last is computed from the same content, SDK version 1 and package as
        // the extras above; keep all of them in step.
        return new Intent(RuntimeEnvironment.getApplication(), callback).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm"));
    }

    public static void answer(Class<? extends Activity> callback, BaseResp resp) {
        // setup() runs create, start and resume, so the callback handles the intent at once.
        Robolectric.buildActivity(callback, intent(callback, resp)).setup();
    }
}
