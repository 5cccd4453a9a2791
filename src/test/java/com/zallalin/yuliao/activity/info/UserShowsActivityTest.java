/*
 * Checks that a user's show list, reached from her page, lists only her shows, twenty per page and
 * newest first. It seeds twenty-one shows for her and one for another user, then opens her page
 * and taps the row that leads to the list. Loading more should fetch the second page by her id.
 * Tapping a show passes its position and the whole loaded list to the player.
 */
package com.zallalin.yuliao.activity.info;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.show.ShowPlayActivity;
import com.zallalin.yuliao.fragment.home.show.ShowTestBase;
import com.zallalin.yuliao.model.UserProfile;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import backend.BackendServer;

/** J17: one user's shows, opened from her page. */
public class UserShowsActivityTest extends ShowTestBase {

    @Test
    public void herPageListsOnlyHerShowsTwentyAPageAndOpensTheTappedOne() throws Exception {
        String her = user("小红", "0");
        String first = show(her, "第1支", "0", "1");
        for (int i = 2; i <= 21; i++) {
            show(her, "第" + i + "支", "3", "0");
        }
        // A show by a different user must stay out of the list, which the final count of 21 rather
        // than 22 proves.
        show(user("小兰", "0"), "别人的", "0", "0");
        start("13800000001", "小明", "1");
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class,
                new Intent().putExtra("extra_user_id", her)).setup().get();
        // The row only appears once her shows have loaded, so clicking earlier would find nothing
        // to click.
        waitUntil(() -> page.findViewById(R.id.Show_More_Layout).isShown());
        page.findViewById(R.id.Show_More_Layout).performClick();

        UserShowsActivity shows = Robolectric.buildActivity(UserShowsActivity.class, next(UserShowsActivity.class)).setup().get();
        GridView grid = (GridView) shows.findViewById(R.id.shows_view);
        // Both conditions are needed: the adapter holds the first page of 20, and the grid has
        // laid out a child, so getChildAt(0) is not null.
        waitUntil(() -> grid.getCount() == 20 && grid.getChildCount() > 0);
        View newest = grid.getChildAt(0);
        assertEquals("第21支", ((TextView) newest.findViewById(R.id.Show_Title_Text)).getText().toString());
        // This label is what the type argument "3" given to shows 2 to 21 turns into.
        assertEquals("秀生活", ((TextView) newest.findViewById(R.id.Show_Type_Text)).getText().toString());
        ((TwinklingRefreshLayout) shows.findViewById(R.id.TwinklingRefreshLayout)).startLoadMore();
        waitUntil(() -> grid.getCount() == 21);
        // Entry 0 is the first-page request, so entry 1 is the load-more request.
        assertEquals(her, BackendServer.requests("/show!userShowList.htm").get(1).get("userid"));
        assertEquals("2", BackendServer.requests("/show!userShowList.htm").get(1).get("pageno"));

        // The position 20 is what counts, not the view passed. The play intent carries 20, and
        // list entry 20 is the oldest show.
        grid.performItemClick(newest, 20, 20);
        Intent play = next(ShowPlayActivity.class);
        assertEquals(20, play.getIntExtra("extra_position", -1));
        List<UserProfile> list = (List<UserProfile>) play.getSerializableExtra("extra_user_show_list");
        // The value show() returned comes back in the nickname field of the list entry.
        assertEquals(first, list.get(20).nickname);
        assertEquals("1", list.get(20).education);
    }
}
