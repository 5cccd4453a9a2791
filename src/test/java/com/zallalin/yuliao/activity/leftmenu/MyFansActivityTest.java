/*
 * Checks the follow lists screen, whose pager holds a following tab at page 0 and a followers tab
 * at page 1. One test follows a user and sees her in the following list with her signature, and
 * tapping the row opens her page. Tapping the fans label switches the pager, and both tabs'
 * requests carry the logged-in user's id. The other test shows each tab's own empty message when
 * nobody is followed.
 */
package com.zallalin.yuliao.activity.leftmenu;

import static com.zallalin.yuliao.ProfileFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.api.ApiService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import backend.BackendServer;

public class MyFansActivityTest extends AppTestBase {

    @Test
    public void followingTabListsTheFollowedUserAndOpensHerPage() throws Exception {
        // She is created before the login, so the logged-in user can follow her as someone else.
        String her = user("13900000002", "小红", "0", "sign", "你好呀");
        String me = login("13900000001", "小明", "1").userId;
        // Follows her as the logged-in user; "1" is the value used to follow.
        ApiService.setFollow(her, "1");
        MyFansActivity fans = Robolectric.buildActivity(MyFansActivity.class).setup().get();

        ViewPager pager = fans.findViewById(R.id.ViewPager);
        ListView list = pager.getChildAt(0).findViewById(R.id.fans_list);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // The row is built straight from the adapter, so the test does not depend on the list
        // having laid out children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("小红", ((TextView) row.findViewById(R.id.name_text)).getText().toString());
        assertEquals("你好呀", ((TextView) row.findViewById(R.id.sign_text)).getText().toString());
        row.performClick();
        // The row tap starts her page with her id under "extra_user_id".
        assertEquals(her, shadowOf(fans).getNextStartedActivity().getStringExtra("extra_user_id"));

        fans.findViewById(R.id.fans_text).performClick();
        // Tapping the fans label moves the pager to page 1, the followers tab.
        assertEquals(1, pager.getCurrentItem());
        // both tabs ask for the list of user me; the fans URL is chosen only for a type the code hid
        List<Map<String, String>> asked = BackendServer.requests("/focus!listfocus.htm");
        assertEquals(2, asked.size());
        // Entry 1 is the followers tab's request.
        assertEquals(me, asked.get(1).get("userid"));
    }

    @Test
    public void emptyTabsSayNobodyIsFollowed() throws Exception {
        login("13900000001", "小明", "1");
        MyFansActivity fans = Robolectric.buildActivity(MyFansActivity.class).setup().get();
        ViewPager pager = fans.findViewById(R.id.ViewPager);
        TextView following = pager.getChildAt(0).findViewById(R.id.nodata_text);
        TextView followers = pager.getChildAt(1).findViewById(R.id.nodata_text);
        // Each tab loads on its own, so the test waits until both show their empty text.
        waitUntil(() -> following.getVisibility() == View.VISIBLE && followers.getVisibility() == View.VISIBLE);
        assertEquals("你还没有关注任何人~", following.getText().toString());
        assertEquals("还没有人关注你~", followers.getText().toString());
    }
}
