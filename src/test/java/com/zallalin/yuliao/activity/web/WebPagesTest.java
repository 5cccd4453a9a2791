/*
 * Drives the app's web screens under Robolectric and checks where they send the user. The first
 * test follows a login alert to the money guide page. It then calls that page's JavaScript bridge
 * directly, as a script would, and checks that only a complete videoCheck message starts the
 * selfie check. The other two tests check how each page's WebViewClient treats links. Started
 * screens are read from the application's queue of started intents, so each test consumes or
 * drains that queue in order; a leftover intent would break a later assertion.
 */
package com.zallalin.yuliao.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.activity.info.SelfieCheckActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class WebPagesTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void moneyGuideFromTheLoginAlertOpensTheSelfieCheckFromItsPage() {
        login("13800000051", "小周", "0");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // getLatestDialog returns the last dialog shown, so this expects HomeActivity's setup to
        // have shown, for this user, the alert holding the open_miji_text link.
        Dialog alert = ShadowDialog.getLatestDialog();
        alert.findViewById(R.id.open_miji_text).performClick();
        // One click must both dismiss the alert and start the web screen.
        assertFalse(alert.isShowing());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MakeMomeyWebViewActivity.class.getName(), intent.getComponent().getClassName());

        // The screen is built from the captured intent, so it sees whatever extras the alert put
        // there.
        MakeMomeyWebViewActivity page = Robolectric.buildActivity(MakeMomeyWebViewActivity.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.my_webview);
        // Robolectric's WebView shadow only records loadUrl calls, so this checks the address the
        // page chose, not any loaded content.
        assertEquals("http://app.webhost.example/order!h5Article.htm?hid=22", shadowOf(web).getLastLoadedUrl());
        // Drains every other queued intent, so the next getNextStartedActivity call sees only what
        // the bridge starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the location permission request of the home screen
        }
        // the page's script calls the bridge
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("androidapi");
        // A videoCheck message with Method, Callback and Args all present starts
        // SelfieCheckActivity.
        bridge.notify("{\"Method\":\"videoCheck\",\"Callback\":\"done()\",\"Args\":\"\"}");
        assertEquals(SelfieCheckActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Neither an unknown Method nor a videoCheck message lacking Callback and Args starts
        // anything, as the empty queue below shows, and the page stays open after both.
        bridge.notify("{\"Method\":\"other\",\"Callback\":\"\",\"Args\":\"\"}");
        bridge.notify("{\"Method\":\"videoCheck\"}");
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertFalse(page.isFinishing());

        // The page's own selfie_text button also starts the selfie check, but unlike the bridge
        // call it finishes the page.
        page.findViewById(R.id.selfie_text).performClick();
        assertEquals(SelfieCheckActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageWithoutUrlSaysSoAndPhoneLinksOpenTheDialer() {
        // Built without an intent, so there is no simple_url extra; the page shows nourl_text and
        // loads nothing.
        SimpleWebViewActivity page = Robolectric.buildActivity(SimpleWebViewActivity.class).setup().get();
        WebView web = (WebView) page.findViewById(R.id.my_webview);
        assertEquals(View.VISIBLE, page.findViewById(R.id.nourl_text).getVisibility());
        assertEquals(null, shadowOf(web).getLastLoadedUrl());

        // For a tel: link, shouldOverrideUrlLoading starts ACTION_DIAL with the same URI and
        // returns true; for an http link it returns false, so the WebView loads the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:4008001234"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:4008001234"), dial.getData());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.example/a"));
    }

    @Test
    public void aLinkToAnotherSiteOpensInTheBrowser() {
        // The page opens on app.example. A link to the same host returns false and starts nothing,
        // while a link to another host returns true and goes to ACTION_VIEW.
        Intent help = new Intent(app, SimpleWebViewActivity.class).putExtra("simple_url", "http://app.example/order!h5Article.htm?hid=1");
        SimpleWebViewActivity page = Robolectric.buildActivity(SimpleWebViewActivity.class, help).setup().get();
        WebView web = (WebView) page.findViewById(R.id.my_webview);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.example/order!h5Article.htm?hid=2"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news.example/a"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://news.example/a"), browser.getData());
    }
}
