/*
 * Checks the show grid on Home's second page. One user owns two shows, one open and one private.
 * Each appears as a cell with title, type label, popularity and lock. Tapping a cell starts
 * ShowPlayActivity with the whole list and the tapped position. Switching to the page hides
 * show_alert and stores "1" under show_alert_1_1 in the preferences.
 */
package com.zallalin.yuliao.fragment.home.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.activity.show.ShowPlayActivity;
import com.zallalin.yuliao.fragment.home.HomeTabsFragment;
import com.zallalin.yuliao.model.UserProfile;
import com.zallalin.yuliao.utils.PreferenceUtils;

import org.junit.Test;

import java.util.List;

/** J11: the shows of Home's right tab. */
public class ShowListFragmentTest extends ShowTestBase {

    @Test
    public void showsAppearWithCoverTypeTitleAndLockAndOpenThePlayerAtTheTappedShow() throws Exception {
        String her = user("小红", "0");
        // Type "2" is labelled 秀才艺 and type "1" 秀身材; ctype "1" makes the cell show Unlock_View.
        String dance = show(her, "跳舞", "2", "0");
        show(her, "私房", "1", "1");
        HomeActivity home = home("13800000001", "小明", "1");
        home.findViewById(R.id.Right_Text).performClick();
        assertEquals(1, fragment(home.getSupportFragmentManager(), HomeTabsFragment.class).getCurrentPage());
        assertFalse(home.findViewById(R.id.show_alert).isShown());
        assertEquals("1", PreferenceUtils.getConfig(home, "show_alert_1_1", ""));

        GridView grid = (GridView) fragment(home.getSupportFragmentManager(), ShowListFragment.class)
                .getView().findViewById(R.id.shows_view);
        // The show added second is the first cell, so index 0 is the locked one.
        waitUntil(() -> grid.getChildCount() == 2);
        View locked = grid.getChildAt(0);
        View open = grid.getChildAt(1);
        assertEquals("私房", text(locked, R.id.Show_Title_Text));
        assertEquals("秀身材", text(locked, R.id.Show_Type_Text));
        assertEquals(View.VISIBLE, locked.findViewById(R.id.Unlock_View).getVisibility());
        assertEquals("跳舞", text(open, R.id.Show_Title_Text));
        assertEquals("秀才艺", text(open, R.id.Show_Type_Text));
        assertEquals("人气：0", text(open, R.id.Show_Hot_Text));
        assertEquals(View.GONE, open.findViewById(R.id.Unlock_View).getVisibility());
        // The cover image loads asynchronously, so the test polls until Show_Image has a drawable.
        waitUntil(() -> ((ImageView) open.findViewById(R.id.Show_Image)).getDrawable() != null);

        // The tapped position 1 comes through as extra_position. The list entry at that position
        // has a nickname equal to the value show() returned for the dance show.
        grid.performItemClick(open, 1, 1);
        Intent play = next(ShowPlayActivity.class);
        assertEquals(1, play.getIntExtra("extra_position", -1));
        List<UserProfile> shows = (List<UserProfile>) play.getSerializableExtra("extra_user_show_list");
        assertEquals(dance, shows.get(1).nickname);
    }

    /**
     * Reads the text of the cell's TextView with this id.
     */
    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }
}
