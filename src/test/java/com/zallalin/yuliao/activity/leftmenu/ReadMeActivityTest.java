/*
 * Robolectric checks of the screen that tells a man who has looked at his profile. The visited
 * helper seeds three users in BackendServer. It logs in as each of the two women in turn and
 * fetches his info, which the backend records as two visits. It then logs back in as him. Each
 * test builds ReadMeActivity after that. With goldlevel "0" the screen shows only a count and a
 * recharge link. With goldlevel "1" it shows the visitors as a list.
 */
package com.zallalin.yuliao.activity.leftmenu;

import static com.zallalin.yuliao.ProfileFixtures.loginAs;
import static com.zallalin.yuliao.ProfileFixtures.next;
import static com.zallalin.yuliao.ProfileFixtures.user;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.info.UserPageActivity;
import com.zallalin.yuliao.api.ApiService;

import org.junit.Test;
import org.robolectric.Robolectric;


import backend.BackendServer;

public class ReadMeActivityTest extends AppTestBase {

    /**
     * Id of the woman who visits last, kept so the list check can compare her row's time with her
     * backend record.
     */
    private String lastVisitor;

    /** Two women look at his profile page, which the stand-in records as visits. */
    private String visited(String goldLevel) throws Exception {
        // goldLevel is stored on him as the "goldlevel" field and is what the two tests vary.
        String him = user("13900000001", "小明", "1", "goldlevel", goldLevel);
        user("13900000002", "小红", "0");
        lastVisitor = user("13900000004", "小美", "0");
        // Order matters: 0002 visits first and 0004 second, so 小美 is the newest visitor.
        for (String phone : new String[] {"13900000002", "13900000004"}) {
            loginAs(phone);
            ApiService.getUserInfo(him);
        }
        // Without switching back, the activity would load the visitors of the last woman logged in
        // rather than his.
        loginAs("13900000001");
        return him;
    }

    @Test
    public void levelZeroShowsHowManyLookedAndTheRechargeLink() throws Exception {
        visited("0");
        ReadMeActivity readMe = Robolectric.buildActivity(ReadMeActivity.class).setup().get();
        TextView count = readMe.findViewById(R.id.Count_Text);
        // The count is filled in after a backend reply, so the test polls until the text is no
        // longer empty.
        waitUntil(() -> count.getText().length() > 0);
        // The 2 is the two logins in the loop of visited.
        assertEquals("过去有2个美女来看过你", count.getText().toString());
        // At level 0 the refresh list stays hidden, and only the count and recharge link are
        // shown.
        assertEquals(View.GONE, readMe.findViewById(R.id.TwinklingRefreshLayout).getVisibility());
        readMe.findViewById(R.id.Chongzhi_Text).performClick();
        assertEquals(MyMoneyActivity.class.getName(), next(readMe));
    }

    @Test
    public void aLevelShowsTheVisitorsNewestFirst() throws Exception {
        visited("1");
        ReadMeActivity readMe = Robolectric.buildActivity(ReadMeActivity.class).setup().get();
        ListView list = readMe.findViewById(R.id.List_View);
        // The list is loaded asynchronously; the count 2 again comes from the two visits.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, readMe.findViewById(R.id.Not_Chongzhi_View).getVisibility());
        View first = list.getAdapter().getView(0, null, list);
        // Row 0 is 小美 because she visited after 小红, which shows the order is newest first.
        assertEquals("小美", ((TextView) first.findViewById(R.id.name_text)).getText().toString());
        // the time she was last active
        assertEquals(BackendServer.user(lastVisitor).get("showtime"), ((TextView) first.findViewById(R.id.time_text)).getText().toString());
        // The first page is requested as pageno "1", not "0".
        assertEquals("1", BackendServer.requests("/user!readMe.htm").get(0).get("pageno"));
        first.performClick();
        assertEquals(UserPageActivity.class.getName(), next(readMe));
    }
}
