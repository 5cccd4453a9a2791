/*
 * Checks the three user lists on Home's first page: recommended, active and new. Each test starts
 * from 52 women and a logged-in man. It pages through a list with the TwinklingRefreshLayout's
 * load-more and refresh, then reads back the page numbers the app requested, as BackendServer
 * recorded them. Recommended and new pages hold 50 users and active pages 48, so 52 users give one
 * full page and one short page. Tapping a cell opens UserPageActivity with that user's id and a
 * from type that differs per list.
 */
package com.zallalin.yuliao.fragment.home.show;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.activity.info.UserPageActivity;
import com.zallalin.yuliao.fragment.home.HomeTabsFragment;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** J8-J10: the recommended, active and new users of Home's first tab. */
public class ShowTabsFragmentTest extends ShowTestBase {

    private HomeActivity home;
    private String goddess;
    private String newest;

    @Before
    public void fiftyTwoWomenAndALoggedInMan() throws Exception {
        goddess = user("认证女神", "0", "isauth", "1", "ycoin", "9000");
        // i runs from 1 to 51, adding 51 users; with the goddess that makes 52.
        for (int i = 1; i < 52; i++) {
            newest = user("女" + i, "0", "ycoin", String.valueOf(i));
        }
        home = home("13800000001", "小明", "1");
    }

    @Test
    public void recommendedUsersPageByFullPagesRefreshAndOpenTheTappedUser() throws Exception {
        // Going right then left checks that the tabs come back to page 0.
        home.findViewById(R.id.Right_Text).performClick();
        home.findViewById(R.id.Left_Text).performClick();
        assertEquals(0, fragment(home.getSupportFragmentManager(), HomeTabsFragment.class).getCurrentPage());
        View tab = fragment(home.getSupportFragmentManager(), RecommendShowFragment.class).getView();
        AbsListView grid = (AbsListView) tab.findViewById(R.id.shows_view);
        TwinklingRefreshLayout refresh = (TwinklingRefreshLayout) tab.findViewById(R.id.TwinklingRefreshLayout);
        // 50 is a full first page; childCount > 0 waits for laid-out cells so name() can read
        // them.
        waitUntil(() -> grid.getCount() == 50 && grid.getChildCount() > 0);
        assertEquals("认证女神", name(grid, 0));
        refresh.startLoadMore();
        // Load-more appends the remaining 2 users.
        waitUntil(() -> grid.getCount() == 52);
        // the short second page ends paging until a refresh
        refresh.startLoadMore();
        // The refresh asks for page 1 again and replaces the list, so the count drops back to 50.
        // The log of pages 1, 2, 1 shows the second load-more sent no request.
        refresh.startRefresh();
        waitUntil(() -> grid.getCount() == 50);
        assertEquals(Arrays.asList("1", "2", "1"), pages("/home!getRecommendList.htm"));

        // The goddess is the first cell, so her id goes to UserPageActivity with from type
        // UserPageFromHomeTuiJian.
        grid.getChildAt(0).performClick();
        Intent page = next(UserPageActivity.class);
        assertEquals(goddess, page.getStringExtra("extra_user_id"));
        assertEquals("UserPageFromHomeTuiJian", page.getStringExtra("extra_from_type"));
    }

    @Test
    public void activeUsersComeRichestFirstFortyEightAPage() throws Exception {
        // Active users come by ycoin, highest first: the goddess with 9000, then 女51 with 51.
        View tab = fragment(home.getSupportFragmentManager(), HotShowFragment.class).getView();
        AbsListView grid = (AbsListView) tab.findViewById(R.id.shows_view);
        waitUntil(() -> grid.getCount() == 48 && grid.getChildCount() > 0);
        assertEquals("认证女神", name(grid, 0));
        assertEquals("女51", name(grid, 1));
        ((TwinklingRefreshLayout) tab.findViewById(R.id.TwinklingRefreshLayout)).startLoadMore();
        // The second page of the active list adds the remaining 4 users, so 48 + 4 = 52.
        waitUntil(() -> grid.getCount() == 52);
        assertEquals(Arrays.asList("1", "2"), pages("/home!getHomeHot.htm"));

        // The second cell is 女51, whose id is held in newest.
        grid.getChildAt(1).performClick();
        Intent page = next(UserPageActivity.class);
        assertEquals(newest, page.getStringExtra("extra_user_id"));
        assertEquals("UserPageFromHomeHot", page.getStringExtra("extra_from_type"));
    }

    @Test
    public void newUsersListNewestFirstAndOpenTheTappedUser() throws Exception {
        // The new-user list lives in List_View rather than shows_view, and puts the last user
        // added first.
        View tab = fragment(home.getSupportFragmentManager(), NewShowFragment.class).getView();
        AbsListView list = (AbsListView) tab.findViewById(R.id.List_View);
        waitUntil(() -> list.getCount() == 50 && list.getChildCount() > 0);
        assertEquals("女51", name(list, 0));
        assertEquals("1", pages("/home!getNew.htm").get(0));

        list.getChildAt(0).performClick();
        Intent page = next(UserPageActivity.class);
        assertEquals(newest, page.getStringExtra("extra_user_id"));
        assertEquals("UserPageFromHomeNew", page.getStringExtra("extra_from_type"));
    }

    @Test
    public void aRecommendedPullWhileMoreLoadsEndsSoTheNextPullRefreshes() throws Exception {
        // The full page sizes passed in are 50 for recommended, 48 for active and 50 for new.
        pullWhileMoreLoads(RecommendShowFragment.class, R.id.shows_view, 50, "/home!getRecommendList.htm");
    }

    @Test
    public void anActivePullWhileMoreLoadsEndsSoTheNextPullRefreshes() throws Exception {
        pullWhileMoreLoads(HotShowFragment.class, R.id.shows_view, 48, "/home!getHomeHot.htm");
    }

    @Test
    public void aNewPullWhileMoreLoadsEndsSoTheNextPullRefreshes() throws Exception {
        pullWhileMoreLoads(NewShowFragment.class, R.id.List_View, 50, "/home!getNew.htm");
    }

    /** A pull to refresh while the next page loads is dropped; a pull after that load refreshes. */
    private void pullWhileMoreLoads(Class<? extends Fragment> type, int listId, int full, String path) throws Exception {
        View tab = fragment(home.getSupportFragmentManager(), type).getView();
        AbsListView list = (AbsListView) tab.findViewById(listId);
        TwinklingRefreshLayout refresh = (TwinklingRefreshLayout) tab.findViewById(R.id.TwinklingRefreshLayout);
        waitUntil(() -> list.getCount() == full);
        // The refresh starts while load-more is still in flight. The list then grows past a full
        // page, and the log holds no page-1 request between pages 1 and 2, so the refresh was
        // dropped.
        refresh.startLoadMore();
        refresh.startRefresh();
        waitUntil(() -> list.getCount() > full);
        // This refresh comes after the load, so it asks for page 1 and cuts the list back to one
        // full page.
        refresh.startRefresh();
        waitUntil(() -> list.getCount() == full);
        assertEquals(Arrays.asList("1", "2", "1"), pages(path));
    }

    /**
     * Indexes laid-out children, not adapter positions, so index 0 is the first cell on screen.
     */
    private static String name(ViewGroup list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.name_text)).getText().toString();
    }

    /**
     * Collects the pageno parameter of each request to this path, in the order BackendServer
     * recorded them.
     */
    private static List<String> pages(String path) {
        List<String> pages = new ArrayList<>();
        for (Map<String, String> request : BackendServer.requests(path)) {
            pages.add(request.get("pageno"));
        }
        return pages;
    }
}
