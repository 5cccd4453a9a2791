package com.zallalin.yuliao.fragment.home.show;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hyphenate.chat.EMClient;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.MainActivity;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/** Steps shared by the tests of the home lists, the show player, show recording and one user's shows. */
public abstract class ShowTestBase extends AppTestBase {

    protected static final String COVER = "http://server.example/files/gift1.png";
    protected static final String VIDEO = "http://server.example/files/show.mp4";

    /** A user on the stand-in with a name, a sex and further fields given as key, value pairs. */
    protected static String user(String name, String sex, String... fields) {
        Map<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("sex", sex);
        // The fields alternate key, value; an odd count throws ArrayIndexOutOfBoundsException at
        // fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        return BackendServer.addUser(map);
    }

    /** A show of the owner on the stand-in; ctype "1" makes it private. */
    protected static String show(String owner, String title, String type, String ctype) {
        Map<String, String> map = new HashMap<>();
        map.put("title", title);
        map.put("type", type);
        map.put("ctype", ctype);
        // Every show shares one cover and one video, so createSurface registers media info for
        // VIDEO only.
        map.put("showpic", COVER);
        map.put("showvdo", VIDEO);
        return BackendServer.addShow(owner, map);
    }

    /** Logs in and runs the start, which logs in to chat and opens Home. */
    protected static UserInfo start(String phone, String name, String sex) throws Exception {
        login(phone, name, sex);
        Robolectric.buildActivity(MainActivity.class).setup();
        // start returns only once the chat client is connected.
        waitUntil(() -> EMClient.getInstance().isConnected());
        return UserInfoHelper.currentUser;
    }

    /** Home as the start opens it after a login. */
    protected static HomeActivity home(String phone, String name, String sex) throws Exception {
        start(phone, name, sex);
        return Robolectric.buildActivity(HomeActivity.class, next(HomeActivity.class)).setup().get();
    }

    /** The next screen of this class that the app started, skipping others. */
    protected static Intent next(Class<?> screen) {
        Intent intent;
        // Each call consumes started intents up to and including the match, so skipped ones are
        // gone for later calls. When nothing matches, the queue ends empty and null comes back.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents with no component are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The first fragment of this type, looked for in nested fragment managers too. */
    protected static <T> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            // The search goes depth-first and enters only added fragments, so a match inside a
            // child comes before later siblings.
            T child = fragment.isAdded() ? fragment(fragment.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Plays the system's part: the surface exists now, and the show videos can be played. */
    protected static void createSurface(SurfaceView view) {
        // MediaInfo(10000, 0) is a 10000 ms video that prepares with no delay. It is registered
        // before the callbacks run, so any player they start finds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Every registered callback is called by hand, as the system would when the surface is
        // made.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Plays the media framework's part: the prepared video is 720 x 1280. */
    protected static void videoSize(MediaPlayer player) {
        // The shadow keeps the size in fields these names must match, so a rename there breaks
        // this silently.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 720);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 1280);
    }
}
