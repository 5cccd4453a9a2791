/*
 * Checks ShowPlayActivity2 across lifecycle changes. A show reached by swiping must play again
 * after the screen is stopped and restarted. The phone call-state listener registered while the
 * player is open must be removed on destroy. Both tests open the player on a two-show feed that
 * twoShows builds.
 */
package com.zallalin.yuliao.activity.show;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.fragment.home.show.ShowTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The second show player, which plays through the LiteAV player. */
public class ShowPlayActivity2Test extends ShowTestBase {

    @Test
    public void aShowSwipedToPlaysOnWhenTheAppReturns() throws Exception {
        ActivityController<ShowPlayActivity2> player = twoShows();
        ((ViewPager) player.get().findViewById(R.id.View_Pager)).setCurrentItem(1);
        player.pause().stop().restart().start().resume();
        waitUntil(() -> ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(player.get(), "player"), "playing"));
    }

    @Test
    public void theCallStateIsNoLongerFollowedOnceThePlayerCloses() throws Exception {
        ActivityController<ShowPlayActivity2> player = twoShows();
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow TelephonyManager records the listen flags: call state while the player is
        // open, none after destroy.
        assertEquals(PhoneStateListener.LISTEN_CALL_STATE, shadowOf(phone).getEventFlags());
        player.pause().stop().destroy();
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    /** The player opened at the first of two shows of another user. */
    private static ActivityController<ShowPlayActivity2> twoShows() throws Exception {
        String her = user("小红", "0");
        show(her, "跳舞", "2", "0");
        show(her, "唱歌", "3", "0");
        login("13800000001", "小明", "1");
        // Copies the feed into an ArrayList so it travels as a serializable intent extra.
        ArrayList<?> shows = new ArrayList<>(ApiService.getUserFeed(her, 1));
        assertEquals(2, shows.size());
        return Robolectric.buildActivity(ShowPlayActivity2.class, new Intent().putExtra("extra_user_show_list", shows)).setup();
    }
}
