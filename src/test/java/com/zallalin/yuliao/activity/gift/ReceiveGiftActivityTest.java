/*
 * Checks the gift list screen opened from a profile. A woman's page leads to the gifts she
 * received, shown as one wall cell per gift with a summed count and as a list of each single send.
 * A man's page leads to the gifts he sent, with empty texts when there are none. Gifts are seeded
 * through the gift API while logged in as the sender; then a viewer logs in and the screen is
 * built from the intent the profile page started, or from a hand-made one.
 */
package com.zallalin.yuliao.activity.gift;

import static com.zallalin.yuliao.ProfileFixtures.loginAs;
import static com.zallalin.yuliao.ProfileFixtures.openPage;
import static com.zallalin.yuliao.ProfileFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.info.UserPageActivity;
import com.zallalin.yuliao.api.GiftApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ReceiveGiftActivityTest extends AppTestBase {

    /**
     * Reads the text of the view with the given id under root; the cast fails with
     * ClassCastException if that id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void herGiftsShowAsATotalPerGiftAndAsRecentRecords() throws Exception {
        String her = user("13900000002", "小红", "0");
        String rich = user("13900000003", "大款", "1", "goldcoin", "100000");
        loginAs("13900000003");
        // Two sends of the same gift id, with 10 and then 1, are what the wall later folds into a
        // single cell reading X11, that is 10 + 1.
        GiftApi.sendGift(RuntimeEnvironment.getApplication(), her, "1", "10");
        GiftApi.sendGift(RuntimeEnvironment.getApplication(), her, "1", "1");
        // The viewer is a third user, so the screen is checked as someone who is neither the
        // sender nor the receiver sees it.
        login("13900000001", "小明", "1");
        UserPageActivity page = openPage(her);
        page.findViewById(R.id.Gift_View).performClick();
        // Robolectric only records the start; the intent is taken here and the gift screen is
        // built from it by hand.
        Intent intent = shadowOf(page).getNextStartedActivity();

        ReceiveGiftActivity gifts = Robolectric.buildActivity(ReceiveGiftActivity.class, intent).setup().get();
        assertEquals("收到的礼物", text(gifts.findViewById(R.id.Title_Layout), R.id.Center_Text));
        TabLayout tabs = gifts.findViewById(R.id.Tab_Layout);
        assertEquals("全部礼物", tabs.getTabAt(0).getText().toString());
        assertEquals("最近礼物", tabs.getTabAt(1).getText().toString());
        ViewPager pager = gifts.findViewById(R.id.View_Pager);
        GridView wall = pager.getChildAt(0).findViewById(R.id.Grid_View);
        ListView recent = pager.getChildAt(1).findViewById(R.id.List_View);
        // Both pages load from the server asynchronously, so the test polls until the wall has its
        // one merged cell and the recent list holds both sends.
        waitUntil(() -> wall.getAdapter().getCount() == 1 && recent.getAdapter().getCount() == 2);
        assertEquals("X11", text(wall.getAdapter().getView(0, null, wall), R.id.Count_Text));

        // getView with a null convertView inflates a fresh row, so its texts come straight from
        // the adapter's binding of item 0.
        View row = recent.getAdapter().getView(0, null, recent);
        assertEquals("玫瑰", text(row, R.id.Title_Text));
        assertEquals("Y币: 10", text(row, R.id.yCoin_Text));
        assertEquals("大款", text(row, R.id.Name_Text));
        // Tapping the sender's avatar must start a profile screen whose extra_user_id is the
        // sender id that the fixture returned.
        row.findViewById(R.id.Head_Image).performClick();
        assertEquals(rich, shadowOf(gifts).getNextStartedActivity().getStringExtra("extra_user_id"));
    }

    @Test
    public void aManWithoutGiftsShowsTheEmptyTexts() throws Exception {
        String him = user("13900000003", "大款", "1");
        login("13900000001", "小明", "1");
        // A hand-made intent with sex "1" switches the screen to the sent-gifts title and texts;
        // this user has sent nothing.
        ReceiveGiftActivity gifts = Robolectric.buildActivity(ReceiveGiftActivity.class, new Intent()
                .putExtra("extra_user_id", him).putExtra("extra_user_sex", "1")).setup().get();
        assertEquals("送出的礼物", text(gifts.findViewById(R.id.Title_Layout), R.id.Center_Text));
        ViewPager pager = gifts.findViewById(R.id.View_Pager);
        TextView wall = pager.getChildAt(0).findViewById(R.id.No_Gift_Text);
        TextView recent = pager.getChildAt(1).findViewById(R.id.No_Gift_Text);
        // The empty texts on both pages only turn visible once their loads come back empty, hence
        // the wait.
        waitUntil(() -> wall.getVisibility() == View.VISIBLE && recent.getVisibility() == View.VISIBLE);
        assertEquals("他还没有送出过礼物", wall.getText().toString());
        assertEquals("他还没有送出过礼物", recent.getText().toString());
    }
}
