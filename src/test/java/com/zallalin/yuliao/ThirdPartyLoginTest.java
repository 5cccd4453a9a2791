/*
 * Drives the login screen's QQ, Weibo and WeChat buttons against BackendServer and checks which
 * screen opens next, what the /user!connect.htm request carried and which user ends up in
 * UserInfoHelper.currentUser. QQ and Weibo sign-ins are primed with useAccount before the click. A
 * WeChat login is answered after the click by building WXEntryActivity with an intent from
 * wechatAuthResult. ThirdPartyLogin.wxTransaction is shared static state: the click sets it and
 * wechatAuthResult copies it, so a result intent must be built after the click it answers.
 */
package com.zallalin.yuliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.sina.weibo.sdk.auth.a.e_2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.activity.login.CompleteMsgActivity;
import com.zallalin.yuliao.utils.ThirdPartyLogin;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.wxapi.WXEntryActivity;
import com.zallalin.yuliao.wxapi.WeChat;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

public class ThirdPartyLoginTest extends AppTestBase {

    /**
     * Runs after every test, so an account primed by one test is not left set for the next; the
     * cancelled QQ test relies on no Tencent account being set.
     */
    @After
    public void signOut() {
        Tencent.useAccount(null, null);
        e_2.useAccount(null, null);
    }

    /** A map of the given keys and values. */
    public static Map<String, String> fields(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        // Steps by two, pairing each even index with the next odd one: fields("name", "小青",
        // "openid2", "X") gives {name=小青, openid2=X}. A repeated key keeps its last value, and an
        // odd number of arguments throws ArrayIndexOutOfBoundsException on the unpaired last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The login choices, with the guide that opens over them taken off the queue. */
    static MainActivity loginScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With this intent discarded, a later getNextStartedActivity on the returned activity sees
        // only what the test's own click started.
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    /** Whether the activity started the given one, passing over WeChat's screen that the sign-in opens. */
    private static boolean started(Activity activity, Class<? extends Activity> next) {
        // Consumes started intents in order until one names the wanted class. Every intent read,
        // matching or not, is gone from the queue, so a false result leaves it empty and a later
        // call sees only activities started after it. Inside waitUntil it is polled until the
        // wanted screen turns up.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The intent WeChat starts WXEntryActivity with after an authorization request. */
    public static Intent wechatAuthResult(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // The transaction is copied when the intent is built, so build it after the login click
        // has set wxTransaction; a result carrying any other transaction is ignored, as the last
        // test shows.
        resp.transaction = ThirdPartyLogin.wxTransaction;
        return WeChat.intent(WXEntryActivity.class, resp);
    }

    @Test
    public void qqAccountOfAKnownUserLogsInAndOpensHome() throws Exception {
        // The record's openid2 matches the QQ account primed next, which makes this a known user,
        // so HomeActivity is expected rather than CompleteMsgActivity.
        String userid = BackendServer.addUser(fields("openid2", "QQ-OPENID-1", "name", "小青"));
        Tencent.useAccount("QQ-OPENID-1", "qq-token");
        MainActivity main = loginScreen();
        main.findViewById(R.id.login_qq).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The progress dialog stays up through the round trip, and the login screen finishing
        // marks its end.
        waitUntil(main::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(progress.isShowing());
        assertEquals(userid, UserInfoHelper.currentUser.userId);
        // This is the only connect request the test makes; a QQ login is expected to send type 2
        // with the account's openid as username and its token.
        Map<String, String> connect = BackendServer.requests("/user!connect.htm").get(0);
        assertEquals("2", connect.get("type"));
        assertEquals("QQ-OPENID-1", connect.get("username"));
        assertEquals("qq-token", connect.get("access_token"));
    }

    @Test
    public void newWeiboAccountIsSavedAndCompletesItsProfile() throws Exception {
        // No user holds openid3 WB-UID-7 yet, so the connect answer creates a new user who is sent
        // on to complete a profile.
        e_2.useAccount("WB-UID-7", "wb-token");
        MainActivity main = loginScreen();
        main.findViewById(R.id.login_weibo).performClick();

        // Polls with peek, so the started intent stays queued for the assertion below.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(CompleteMsgActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("3", BackendServer.requests("/user!connect.htm").get(0).get("type"));
        // the next screen saves the profile of this user
        assertEquals("WB-UID-7", BackendServer.user(UserInfoHelper.currentUser.userId).get("openid3"));
        // Unlike a known user's login, the login screen stays open behind the profile screen.
        assertFalse(main.isFinishing());

        // the token is kept: the next Weibo login goes to the server without the sign-in screen
        e_2.useAccount(null, null);
        main.findViewById(R.id.login_weibo).performClick();
        // With no account primed, a second connect request can only come from the token the first
        // login kept; its username must still be the Weibo uid.
        waitUntil(() -> BackendServer.requests("/user!connect.htm").size() == 2);
        assertEquals("WB-UID-7", BackendServer.requests("/user!connect.htm").get(1).get("username"));
    }

    @Test
    public void cancelledQqSignInClosesTheProgressAndSendsNothing() throws Exception {
        // No QQ account is primed here, so the sign-in returns none; the test only waits for the
        // progress dialog to close.
        MainActivity main = loginScreen();
        main.findViewById(R.id.login_qq).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertTrue(BackendServer.requests("/user!connect.htm").isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void newWechatAccountIsSavedAndCompletesItsProfile() throws Exception {
        MainActivity main = loginScreen();
        main.findViewById(R.id.login_wechat).performClick();
        // The click is what sets the shared transaction that wechatAuthResult copies below.
        assertTrue(ThirdPartyLogin.wxTransaction.startsWith("LoginUtil"));

        // WeChat answers the SendAuth request by starting the callback activity with its code
        Robolectric.buildActivity(WXEntryActivity.class,
                wechatAuthResult(BaseResp.ErrCode.ERR_OK, BackendServer.wechatCode("wx-openid-new"))).setup();
        // started passes over WeChat's own screen, which the click queued before the profile
        // screen.
        waitUntil(() -> started(main, CompleteMsgActivity.class));
        Map<String, String> connect = BackendServer.requests("/user!connect.htm").get(0);
        // A WeChat login sends type 5 and the union id BackendServer gives for the code's openid;
        // the new user's record holds that openid under openid5.
        assertEquals("5", connect.get("type"));
        assertEquals("union-wx-openid-new", connect.get("unionid"));
        assertEquals("wx-openid-new", BackendServer.user(UserInfoHelper.currentUser.userId).get("openid5"));
    }

    @Test
    public void wechatAccountOfAKnownUserLogsInAndOpensHome() throws Exception {
        // openid5 matches the openid behind the code given below, so the login resolves to this
        // user and opens home.
        String userid = BackendServer.addUser(fields("openid5", "wx-openid-1", "name", "小微"));
        MainActivity main = loginScreen();
        main.findViewById(R.id.login_wechat).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        Robolectric.buildActivity(WXEntryActivity.class,
                wechatAuthResult(BaseResp.ErrCode.ERR_OK, BackendServer.wechatCode("wx-openid-1"))).setup();
        waitUntil(main::isFinishing);
        assertTrue(started(main, HomeActivity.class));
        assertFalse(progress.isShowing());
        assertEquals(userid, UserInfoHelper.currentUser.userId);
        assertEquals("wx-openid-1", BackendServer.requests("/user!connect.htm").get(0).get("username"));
    }

    @Test
    public void aCodeWeChatDidNotGiveIsRefused() throws Exception {
        MainActivity main = loginScreen();
        main.findViewById(R.id.login_wechat).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();

        // This code was not issued by BackendServer.wechatCode, so exchanging it fails and no
        // connect request follows.
        Robolectric.buildActivity(WXEntryActivity.class, wechatAuthResult(BaseResp.ErrCode.ERR_OK, "WX-CODE-1")).setup();
        waitUntil(() -> !progress.isShowing());
        assertEquals("微信授权失败，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(BackendServer.requests("/user!connect.htm").isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void wechatOutOfReachClosesTheProgressWithAnError() throws Exception {
        MainActivity main = loginScreen();
        main.findViewById(R.id.login_wechat).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        System.setProperty("https.proxyPort", "1"); // no way through to WeChat's server

        Robolectric.buildActivity(WXEntryActivity.class,
                wechatAuthResult(BaseResp.ErrCode.ERR_OK, BackendServer.wechatCode("wx-openid-2"))).setup();
        waitUntil(() -> !progress.isShowing());
        assertEquals("微信授权失败，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(BackendServer.requests("/user!connect.htm").isEmpty());
    }

    @Test
    public void wechatCancelAndDenialAreToldApart() throws Exception {
        MainActivity main = loginScreen();
        main.findViewById(R.id.login_wechat).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(WXEntryActivity.class, wechatAuthResult(BaseResp.ErrCode.ERR_USER_CANCEL, null)).setup();
        waitUntil(() -> !progress.isShowing());
        assertEquals("微信授权已取消，请重新登录", ShadowToast.getTextOfLatestToast());
        // A cancel and a denial close the progress with different toasts. The denial's toast is
        // awaited rather than read at once, because the cancel toast stays the latest until it is
        // replaced.
        Robolectric.buildActivity(WXEntryActivity.class, wechatAuthResult(BaseResp.ErrCode.ERR_AUTH_DENIED, null)).setup();
        waitUntil(() -> "微信授权失败，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // a result of an older request is not this login's
        ThirdPartyLogin.wxTransaction = "LoginUtil0";
        Intent stale = wechatAuthResult(BaseResp.ErrCode.ERR_OK, "OLD");
        // The stale intent is built under one transaction and wxTransaction is then moved on, so
        // the result no longer matches the current login.
        ThirdPartyLogin.wxTransaction = "LoginUtil1";
        // Comparing the application's broadcast count before and after shows the stale result is
        // dropped without sending any broadcast.
        int broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        Robolectric.buildActivity(WXEntryActivity.class, stale).setup();
        assertEquals(broadcasts, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }
}
