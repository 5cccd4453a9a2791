/*
 * Robolectric checks of the settings screen, the about page and the feedback form. The open helper
 * taps a view and reads the next started activity from the application's shadow, so it works for
 * whichever activity holds the view. The icon helper reports which drawable resource an ImageView
 * was built from. The helpers let the tests check a switch's state and a row's target without the
 * next screen running.
 */
package com.zallalin.yuliao.activity.leftmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.activity.web.SimpleWebViewActivity;
import com.zallalin.yuliao.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

public class SettingsTest extends AppTestBase {

    /**
     * The application shadow records every startActivity, whichever activity makes the call.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen the tap on the view opened. */
    private Intent open(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        // getNextStartedActivity takes the intent off the queue, so each call sees only what the
        // latest tap started. If the tap started nothing, it returns null and the caller's
        // getComponent would throw.
        return shadowOf(app).getNextStartedActivity();
    }

    private static int icon(Activity settings, int viewId) {
        // getCreatedFromResId gives the R.drawable id the image came from, which is how the
        // open/closed state of a switch is read.
        return shadowOf(((ImageView) settings.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsKeepTheSwitchesAndOpenEachRow() {
        login("13800000041", "小赵", "1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent intent = open(home, R.id.set_text);
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Audio starts off.
        assertEquals(R.drawable.icon_close, icon(settings, R.id.audio_img));
        // Audio is tapped once, so it ends on. Shake is tapped twice, so it ends back off.
        settings.findViewById(R.id.audio_img).performClick();
        settings.findViewById(R.id.shake_img).performClick();
        settings.findViewById(R.id.shake_img).performClick();
        assertEquals(R.drawable.icon_open, icon(settings, R.id.audio_img));
        assertEquals("1", PreferenceUtils.getConfig(app, "set_audio", ""));
        // The default "-" is passed so that an empty result proves the key was written as ""
        // rather than left missing.
        assertEquals("", PreferenceUtils.getConfig(app, "set_shake", "-"));

        // A second screen built with no intent reads the saved preferences, so the switch states
        // must survive between screens.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(R.drawable.icon_open, icon(again, R.id.audio_img));
        assertEquals(R.drawable.icon_close, icon(again, R.id.shake_img));
        assertEquals(AccountBindActivity.class.getName(), open(again, R.id.Account_Item).getComponent().getClassName());
        assertEquals(SuggestionActivity.class.getName(), open(again, R.id.Suggestion_Item).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), open(again, R.id.About_Item).getComponent().getClassName());
        Intent help = open(again, R.id.Help_Item);
        assertEquals(SimpleWebViewActivity.class.getName(), help.getComponent().getClassName());
        // The help row opens the shared web screen, with its title and URL passed as extras.
        assertEquals("用户帮助", help.getStringExtra("simple_title"));
        // Help uses hid=1, while the agreement on the about page uses hid=2.
        assertTrue(help.getStringExtra("simple_url").endsWith("hid=1"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAgreement() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("当前版本:  1.0", ((TextView) about.findViewById(R.id.Version_Text)).getText().toString());
        // Explian_Text is the agreement link; its intent is then fed to a real
        // SimpleWebViewActivity.
        Intent agreement = open(about, R.id.Explian_Text);

        SimpleWebViewActivity page = Robolectric.buildActivity(SimpleWebViewActivity.class, agreement).setup().get();
        assertEquals("用户协议", ((TextView) page.findViewById(R.id.Center_Text)).getText().toString());
        WebView web = (WebView) page.findViewById(R.id.my_webview);
        assertEquals("http://app.example/order!h5Article.htm?hid=2", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The web view's user agent ends with the app's own suffix and version.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" YuLiao-Android/1.0"));
        // The "no URL" text is hidden because a URL was given.
        assertEquals(View.GONE, page.findViewById(R.id.nourl_text).getVisibility());
    }

    @Test
    public void feedbackRefusesEmptyTextAndSendsTheRest() throws Exception {
        // The user id is kept to check that the feedback request carries it.
        String userid = login("13800000043", "小孙", "1").userId;
        SuggestionActivity suggestion = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        View submit = suggestion.findViewById(R.id.Right_Text);
        submit.performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        // An empty form only toasts and sends nothing to the backend.
        assertTrue(BackendServer.requests("/user!addfeedback.htm").isEmpty());

        ((EditText) suggestion.findViewById(R.id.Content_Edit)).setText("希望增加夜间模式");
        submit.performClick();
        // Sending is asynchronous, and the form closes itself only after the reply.
        waitUntil(suggestion::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = BackendServer.requests("/user!addfeedback.htm").get(0);
        assertEquals("希望增加夜间模式", sent.get("content"));
        assertEquals(userid, sent.get("userid"));
        // A phone type is sent with each feedback, though its value depends on the device model.
        assertFalse(sent.get("phonetype").isEmpty());
    }
}
