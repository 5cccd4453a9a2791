/*
 * Robolectric checks of the coin record screen. The post helper sends encrypted API requests as
 * the app does, so a test can create gold or Y-coin history before the screen opens. The screen
 * shows the balance and a list filtered by a sort chosen in a popup. Its first request uses type
 * "2" for a man and "1" for a woman. The row helper reads list rows, and the last test picks a
 * sort while a refresh is running.
 */
package com.zallalin.yuliao.activity.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.bank.BindBankActivity;
import com.zallalin.yuliao.activity.info.SelfieCheckActivity;
import com.zallalin.yuliao.activity.leftmenu.MyMoneyActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

public class CoinDetailActivityTest extends AppTestBase {

    /**
     * position is a child index, so it matches the row only while the list is scrolled to the top.
     */
    private static String row(ListView list, int position, int id) {
        // Idling the main looper lets pending adapter changes lay out the list's children before
        // they are read.
        ShadowLooper.idleMainLooper();
        // the list's children follow its rows
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** Sends a request as the app does, for the logged-in user; gives the reply. */
    static ApiResponse post(String url, String... kv) {
        // kv alternates key and value. post(url, "cid", "1") gives {cid=1}, and an odd count
        // throws on kv[i + 1].
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        return ApiResponse.fromJson(CommonUtil.postEncrypted(url, params));
    }

    @Test
    public void goldRecordsByTypeFromTheRechargeScreen() throws Exception {
        login("13800000001", "小明", "1");
        // The order's info is marked paid, which credits the recharge.
        BackendServer.markPaid(post(ApiUrls.createOrderUrl, "cid", "1", "amount", "1", "paytype", "wxapporder").getInfo());
        // A hall message costs gold, and appears later as the -100 row.
        post(ApiUrls.hallChatUrl, "content", "你好", "type", "0");

        MyMoneyActivity money = Robolectric.buildActivity(MyMoneyActivity.class).setup().get();
        money.findViewById(R.id.Right_Text).performClick();
        Intent intent = shadowOf(money).getNextStartedActivity();
        assertEquals(CoinDetailActivity.class.getName(), intent.getComponent().getClassName());
        CoinDetailActivity activity = Robolectric.buildActivity(CoinDetailActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ListView);
        TextView coin = (TextView) activity.findViewById(R.id.Coin_Text);
        TextView sort = (TextView) activity.findViewById(R.id.Sort_Text);
        // The balance is 9945 from the recharge minus 100 for the hall message, which gives 9845.
        waitUntil(() -> list.getCount() == 1 && "9845".equals(coin.getText().toString()));
        assertEquals("消耗", sort.getText().toString());
        assertEquals("大厅消息 ", row(list, 0, R.id.Title_Text));
        assertEquals("-100", row(list, 0, R.id.Coin_Text));
        // A man's first request asks for type "2", the spending records.
        assertEquals("2", BackendServer.requests("/coin!getGoldCoinFlow.htm").get(0).get("type"));

        sort.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView recharge = (TextView) popup.getContentView().findViewById(R.id.text2);
        assertEquals("充值", recharge.getText().toString());
        recharge.performClick();
        // The recharge row shows +9945, the amount credited by the paid order.
        waitUntil(() -> "+9945".equals(row(list, 0, R.id.Coin_Text)));
        assertEquals("充值 ", row(list, 0, R.id.Title_Text));
        assertEquals("充值", sort.getText().toString());

        sort.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.text3).performClick();
        // Under the text3 sort the man has no records, so the empty view and its text show.
        waitUntil(() -> activity.findViewById(R.id.No_Data_View).getVisibility() == View.VISIBLE);
        assertEquals("暂无记录", ((TextView) activity.findViewById(R.id.No_Text)).getText().toString());

        TextView draw = (TextView) activity.findViewById(R.id.Draw_Text);
        assertEquals("充值金币>", draw.getText().toString());
        draw.performClick();
        // For a man, the draw link closes this screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yCoinRewardsAndWhereWithdrawLeads() throws Exception {
        login("13900000001", "小红", "0");
        // The day task is credited as 200 Y-coin.
        post(ApiUrls.dayTaskUrl);
        CoinDetailActivity activity = Robolectric.buildActivity(CoinDetailActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ListView);
        TextView sort = (TextView) activity.findViewById(R.id.Sort_Text);
        // A woman's default list is empty, and the task reward shows only under the text3 sort.
        waitUntil(() -> "200".equals(((TextView) activity.findViewById(R.id.Coin_Text)).getText().toString())
                && activity.findViewById(R.id.No_Data_View).getVisibility() == View.VISIBLE);
        assertEquals("赚取", sort.getText().toString());
        // A woman's first request asks for type "1".
        assertEquals("1", BackendServer.requests("/coin!getGoldCoinFlow.htm").get(0).get("type"));
        sort.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.text3).performClick();
        waitUntil(() -> list.getCount() == 1);
        assertEquals("任务 ", row(list, 0, R.id.Title_Text));
        assertEquals("+200", row(list, 0, R.id.Coin_Text));

        TextView draw = (TextView) activity.findViewById(R.id.Draw_Text);
        assertEquals("去提现>", draw.getText().toString());
        draw.performClick();
        // right_btn in the dialog leads to selfie check while the user is not authenticated. With
        // isAuth set to "1", the link goes to bank binding instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        assertEquals(SelfieCheckActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        UserInfoHelper.currentUser.isAuth = "1";
        draw.performClick();
        assertEquals(BindBankActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSortPickedWhileARefreshRunsIsLoaded() throws Exception {
        login("13800000001", "小明", "1");
        BackendServer.markPaid(post(ApiUrls.createOrderUrl, "cid", "1", "amount", "1", "paytype", "wxapporder").getInfo());
        post(ApiUrls.hallChatUrl, "content", "你好", "type", "0");
        CoinDetailActivity activity = Robolectric.buildActivity(CoinDetailActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ListView);
        // The first load must finish before the refresh starts.
        waitUntil(() -> list.getCount() == 1);
        ((TwinklingRefreshLayout) activity.findViewById(R.id.TwinklingRefreshLayout)).startRefresh();
        // The sort is picked only after the refresh's request has reached the backend, making it
        // the second flow request.
        while (BackendServer.requests("/coin!getGoldCoinFlow.htm").size() < 2) {
            Thread.sleep(10);
        }
        activity.findViewById(R.id.Sort_Text).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.text2).performClick();
        // The list ends up on the recharge sort, so the refresh's reply does not overwrite the
        // sort picked later.
        waitUntil(() -> "充值 ".equals(row(list, 0, R.id.Title_Text)));
    }
}
