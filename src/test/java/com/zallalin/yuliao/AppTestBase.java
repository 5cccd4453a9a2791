package com.zallalin.yuliao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.hyphenate.chat.EMClient;
import com.igexin.sdk.PushManager;
import com.zallalin.yuliao.api.AccountApi;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.pic.BitmapCache;
import com.zallalin.yuliao.utils.ChatHelper;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;

/**
 * Starts the backend stand-in and clears the chat and push stand-ins, the logged-in user and the
 * shared picked images before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The threads alive before the test; the app's own threads are those started since. */
    private Set<Thread> threadsBefore;

    @Before
    public void startBackend() {
        // The snapshot is taken before anything is started, so every thread created from here on
        // counts as the test's own.
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
        BackendServer.start();
        // Static state survives between tests in the same JVM, so the test backend, the chat and
        // push servers, the current user and the image cache are all reset here.
        BackendServer.reset();
        EMClient.Server.reset();
        PushManager.Server.reset();
        UserInfoHelper.currentUser = null;
        BitmapCache.images.clear();
    }

    /**
     * Lets the work a test started finish in that test, not in the next one: idles the main looper
     * until neither it, the AsyncTask pool nor a thread the app started (unnamed, so "Thread-N") has
     * anything left, since each can hand work to the others.
     */
    @After
    public void finishBackgroundWork() throws Exception {
        // The check below has to hold for all three in a single pass, because a finished task in
        // one place can queue new work in another.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        waitUntil(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
                    return false;
                }
            }
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && mainLooper.isIdle();
        });
    }

    /** A user with this phone, name and sex on the stand-in, logged in through the app's phone login API. */
    protected static UserInfo login(String phone, String name, String sex) {
        Map<String, String> fields = new HashMap<>();
        fields.put("username", phone);
        fields.put("name", name);
        fields.put("sex", sex);
        BackendServer.addUser(fields);
        // The user has to exist on the test backend before relogin requests an SMS code for that
        // phone.
        return relogin(phone);
    }

    /** Logs in (again) as the stand-in's user with this phone, so that the app holds the fields the stand-in has now. */
    protected static UserInfo relogin(String phone) {
        // Requesting the code first makes the test backend issue one, which smsCode then reads
        // back for the login.
        AccountApi.requestSmsCode(phone);
        AccountApi.loginByCode(RuntimeEnvironment.getApplication(), phone, BackendServer.smsCode(phone), "test", "");
        return UserInfoHelper.currentUser;
    }

    /** Logs the user in to the chat stand-in, as the start does after a login. */
    protected static void chatLogin(String userId) throws Exception {
        ChatHelper.login(RuntimeEnvironment.getApplication(), userId, false);
        // Login finishes asynchronously, so this blocks until the client reports a connection.
        waitUntil(() -> EMClient.getInstance().isConnected());
    }

    /** Runs the main looper, letting the app's own threads work, until the condition holds (15 s at most). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The main looper is idled before each check, so callbacks posted from background
            // threads are delivered in between.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 15 s");
            }
            // The short sleep lets background threads run before the next check; after 15 s the
            // test fails instead of hanging.
            Thread.sleep(20);
        }
    }
}
