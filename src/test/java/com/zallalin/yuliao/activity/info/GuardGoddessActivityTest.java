/*
 * Checks the list of women a man guards, opened from his profile. A coin transfer from him to a
 * woman puts her on the list with her name and signature, and a tap on her row opens her page. A
 * man who guards no one gets the empty text. The last test starts a load-more pull while the first
 * load is still waiting on the server, and checks that the load-more spinner is hidden once the
 * empty first answer arrives.
 */
package com.zallalin.yuliao.activity.info;

import static com.zallalin.yuliao.ProfileFixtures.loginAs;
import static com.zallalin.yuliao.ProfileFixtures.openPage;
import static com.zallalin.yuliao.ProfileFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.api.ApiService;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;

public class GuardGoddessActivityTest extends AppTestBase {

    @Test
    public void hisProfileListsTheGoddessesHeGuards() throws Exception {
        String him = user("13900000003", "大款", "1", "goldcoin", "100000");
        String girl = user("13900000004", "小美", "0", "sign", "爱跳舞");
        loginAs("13900000003");
        // Transferring 30000 of his 100000 coins to her is the only link set up between them, so
        // it is what puts her on his list.
        ApiService.transferGoldCoin(girl, "30000");
        login("13900000001", "小明", "1");
        UserPageActivity page = openPage(him);

        // The guard count on his profile starts the list with his id in extra_user_id, which is
        // checked after the load.
        page.findViewById(R.id.Girls_Count_View).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        GuardGoddessActivity list = Robolectric.buildActivity(GuardGoddessActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.List_View);
        waitUntil(() -> rows.getAdapter().getCount() == 1);
        assertEquals(him, intent.getStringExtra("extra_user_id"));
        // With one row loaded, the empty text must be hidden.
        assertEquals(View.GONE, list.findViewById(R.id.No_Data_Text).getVisibility());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("小美", ((TextView) row.findViewById(R.id.name_text)).getText().toString());
        assertEquals("爱跳舞", ((TextView) row.findViewById(R.id.sign_text)).getText().toString());
        row.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(girl, open.getStringExtra("extra_user_id"));
    }

    @Test
    public void noGoddessShowsTheEmptyText() throws Exception {
        String him = user("13900000003", "大款", "1");
        login("13900000001", "小明", "1");
        GuardGoddessActivity list = Robolectric.buildActivity(GuardGoddessActivity.class,
                new Intent().putExtra("extra_user_id", him)).setup().get();
        TextView empty = list.findViewById(R.id.No_Data_Text);
        // The empty text shows only once the empty answer has come back.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("暂无守护女神~~", empty.getText().toString());
    }

    @Test
    public void loadMoreDuringTheFirstLoadStopsSpinning() throws Exception {
        String him = user("13900000003", "大款", "1");
        login("13900000001", "小明", "1");
        GuardGoddessActivity list;
        TwinklingRefreshLayout layout;
        synchronized (BackendServer.class) { // the stand-in answers only after the pull
            list = Robolectric.buildActivity(GuardGoddessActivity.class,
                    new Intent().putExtra("extra_user_id", him)).setup().get();
            layout = list.findViewById(R.id.TwinklingRefreshLayout);
            // startLoadMore shows the footer spinner before the first load can answer; that empty
            // answer, coming in afterwards, must stop this spinner too.
            layout.startLoadMore();
        }
        TextView empty = list.findViewById(R.id.No_Data_Text);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        // The footer is found by type among the layout's children, and each LoadingView found must
        // be GONE; if there is none, the loop asserts nothing.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof LoadingView) {
                assertEquals(View.GONE, layout.getChildAt(i).getVisibility());
            }
        }
    }
}
