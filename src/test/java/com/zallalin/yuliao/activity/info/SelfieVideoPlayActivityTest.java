/*
 * Tests the two video players the profile screens open: SelfieVideoPlayActivity for a verified
 * woman's selfie and SelfVideoActivity for a profile video shown over its cover. decoder registers
 * a 3000 ms clip at VIDEO with Robolectric's media player shadow. It gives each player created
 * afterwards a 720x1280 size and collects their shadows, so tests can inspect the first player's
 * state. surfaceCreated replays surface creation to the view's callbacks, which is what starts
 * playback. The tests check that the selfie plays once and ends, that the profile video loops and
 * drops its cover shortly after starting, and that a second surface creation releases the first
 * player in both activities.
 */
package com.zallalin.yuliao.activity.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

public class SelfieVideoPlayActivityTest extends AppTestBase {

    private static final String VIDEO = "http://server.example/files/selfie.mp4";

    /** Plays the decoder: a 3 s, 720x1280 video at VIDEO; gives the players made. */
    private static List<ShadowMediaPlayer> decoder() {
        // MediaInfo takes a duration and a preparation delay: 3000 ms of video, prepared 100 ms
        // after the prepare call.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(3000, 100));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener fires for each player created after this call, so decoder must run before
        // the activity under test is built.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 720);
            ReflectionHelpers.setField(shadow, "videoHeight", 1280);
            players.add(shadow);
        });
        // The list starts empty and fills only as the activity creates players.
        return players;
    }

    /** The system creating the surface of the activity's SurfaceView. */
    private static void surfaceCreated(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    @Test
    public void theVerifiedBadgePlaysHerSelfieOnce() throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("name", "阿花");
        fields.put("sex", "0");
        fields.put("isauth", "1");
        fields.put("authvdo", VIDEO);
        // addUser stores her directly as verified, with authvdo pointing at VIDEO, so her page
        // shows a selfie badge that links to it.
        String her = BackendServer.addUser(fields);
        login("13800000050", "阿明", "1");
        List<ShadowMediaPlayer> players = decoder();
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class,
                new Intent().putExtra("extra_user_id", her)).setup().get();
        // The title is filled only after the profile has loaded, so the test waits for her name
        // before tapping the badge.
        waitUntil(() -> "阿花".contentEquals(((android.widget.TextView) page.findViewById(R.id.Title_Text)).getText()));
        page.findViewById(R.id.SexGradeSelfieView).findViewById(R.id.selfie_image).performClick();
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(VIDEO, play.getStringExtra("path"));

        SelfieVideoPlayActivity player = Robolectric.buildActivity(SelfieVideoPlayActivity.class, play).setup().get();
        surfaceCreated(player.findViewById(R.id.surfaceView));
        // 200 ms covers the 100 ms preparation delay set in decoder, so the player has prepared
        // and started.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(State.STARTED, players.get(0).getState());
        assertEquals(View.GONE, player.findViewById(R.id.video_bar).getVisibility());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Three more seconds pass the 3000 ms length. END means the player was released after
        // completion rather than restarted, so the selfie plays once.
        assertEquals(State.END, players.get(0).getState());

        player.findViewById(R.id.play_layout).performClick();
        // A tap on play_layout closes the player.
        assertTrue(player.isFinishing());
    }

    @Test
    public void aProfileVideoLoopsOverItsCover() throws Exception {
        login("13800000051", "阿明", "1");
        List<ShadowMediaPlayer> players = decoder();
        // as the profile pager opens a video item: its cover and its video
        Intent open = new Intent().putExtra("path", VIDEO)
                .putExtra("extra_image_url", "http://server.example/files/cover_720x1280.jpg");
        SelfVideoActivity video = Robolectric.buildActivity(SelfVideoActivity.class, open).setup().get();
        View cover = video.findViewById(R.id.Image_View);
        // The cover's height follows the 720x1280 video ratio: a width of 360 gives a height of
        // 360 * 1280 / 720 = 640.
        assertEquals(cover.getLayoutParams().width * 1280 / 720, cover.getLayoutParams().height);
        surfaceCreated(video.findViewById(R.id.surfaceView));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(State.STARTED, players.get(0).getState());
        assertEquals(View.VISIBLE, video.findViewById(R.id.Parent_View).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The cover layer is still shown 200 ms after the surface appears and is gone 500 ms
        // later, so it is hidden with a delay after playback starts.
        assertEquals(View.GONE, video.findViewById(R.id.Parent_View).getVisibility());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Still STARTED after more than the clip's 3000 ms, so the profile video loops.
        assertEquals(State.STARTED, players.get(0).getState());
    }

    @Test
    public void aSelfieSurfaceCreatedAgainReleasesTheFirstPlayer() throws Exception {
        login("13800000052", "阿明", "1");
        List<ShadowMediaPlayer> players = decoder();
        SelfieVideoPlayActivity player = Robolectric.buildActivity(SelfieVideoPlayActivity.class,
                new Intent().putExtra("path", VIDEO)).setup().get();
        surfaceCreated(player.findViewById(R.id.surfaceView));
        surfaceCreated(player.findViewById(R.id.surfaceView));
        // The first player reaching END after the second creation shows it was released when the
        // new player was made.
        assertEquals(State.END, players.get(0).getState());
    }

    @Test
    public void aProfileVideoSurfaceCreatedAgainReleasesTheFirstPlayer() throws Exception {
        login("13800000053", "阿明", "1");
        List<ShadowMediaPlayer> players = decoder();
        SelfVideoActivity video = Robolectric.buildActivity(SelfVideoActivity.class,
                new Intent().putExtra("path", VIDEO)).setup().get();
        surfaceCreated(video.findViewById(R.id.surfaceView));
        surfaceCreated(video.findViewById(R.id.surfaceView));
        // The same check for SelfVideoActivity: a repeated surface creation releases the player it
        // replaces.
        assertEquals(State.END, players.get(0).getState());
    }
}
