/*
 * Checks the gold recharge screen through both payment channels, with the backend recording each
 * order and pay log request. In the WeChat path, the test picks the first product and pays. It
 * checks the order's parameters pass the WeChat SDK's argument check, marks the order paid, and
 * answers as WeChat would. A dialog then holds off the success toast and balance update for three
 * simulated seconds. In the Alipay path, the second visit shows the products fetched on the first.
 * Each channel shows its own gold amounts, and an unpaid order leaves the balance at zero.
 */
package com.zallalin.yuliao.activity.leftmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.model.WxPayOrder;
import com.zallalin.yuliao.wxapi.WXPayEntryActivity;
import com.zallalin.yuliao.wxapi.WeChat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

public class MyMoneyActivityTest extends AppTestBase {

    /** Opens the recharge screen and waits for the balance and the product list request. */
    private static MyMoneyActivity open() throws Exception {
        // Counts earlier product requests so the wait below notices only the one this visit sends,
        // even on a second visit within one test.
        int fetched = BackendServer.requests("/order!getGoldProds.htm").size();
        MyMoneyActivity activity = Robolectric.buildActivity(MyMoneyActivity.class).setup().get();
        TextView balance = (TextView) activity.findViewById(R.id.mymoney_text);
        // Returns once the balance text is filled and a new product request has reached the
        // backend.
        waitUntil(() -> balance.length() > 0 && BackendServer.requests("/order!getGoldProds.htm").size() > fetched);
        return activity;
    }

    private static TextView goldOf(MyMoneyActivity activity, int position) {
        // Runs pending main-thread work first, so the grid has laid out its children before one is
        // read.
        ShadowLooper.idleMainLooper();
        return (TextView) ((GridView) activity.findViewById(R.id.prices_view)).getChildAt(position).findViewById(R.id.gold_text);
    }

    /**
     * Reads a private field by name through reflection. It looks only at fields declared on the
     * object's own class, not inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void wechatPayPaidCreditsTheGoldAfterTheWait() throws Exception {
        String me = login("13800000001", "小明", "1").userId;
        MyMoneyActivity activity = open();
        TextView balance = (TextView) activity.findViewById(R.id.mymoney_text);
        assertEquals("0", balance.getText().toString());
        activity.findViewById(R.id.wechat_layout).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.prices_view);
        // The first product under WeChat gives 9945 gold, the same figure the balance must reach
        // at the end.
        assertEquals("9945", goldOf(activity, 0).getText().toString());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        activity.findViewById(R.id.pay_text).performClick();
        waitUntil(() -> BackendServer.requests("/pay!addPayLog.htm").size() == 1);
        // the PayReq that PayManager fills from the order passes the WeChat SDK's own checks
        waitUntil(() -> field(field(activity, "payHelper"), "payOrder") != null);
        WxPayOrder params = (WxPayOrder) field(field(activity, "payHelper"), "payOrder");
        PayReq request = new PayReq();
        request.appId = params.appId;
        request.partnerId = params.partnerId;
        request.prepayId = params.prepayId;
        request.packageValue = params.packageValue;
        request.nonceStr = params.nonceStr;
        request.timeStamp = params.timeStamp;
        request.sign = params.sign;
        // checkArgs runs the SDK's own validation on the copied values, so a missing field fails
        // here.
        assertTrue(request.checkArgs());

        Map<String, String> order = BackendServer.requests("/order!createOrder.htm").get(0);
        // The first product is sent as cid "1", and WeChat orders carry paytype "wxapporder".
        assertEquals("1", order.get("cid"));
        assertEquals("wxapporder", order.get("paytype"));
        Map<String, String> payLog = BackendServer.requests("/pay!addPayLog.htm").get(0);
        // The pay log records 10 as the price of that product.
        assertEquals("10", payLog.get("money"));
        // The order is marked paid on the server before the SDK's answer arrives, so the check
        // that follows finds it paid.
        BackendServer.markPaid(payLog.get("exorderno"));
        PayResp paid = new PayResp();
        paid.errCode = 0;
        WeChat.answer(WXPayEntryActivity.class, paid);
        ShadowLooper.idleMainLooper();
        // Right after a successful answer, only a waiting dialog shows and no toast has appeared
        // yet.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Moving the main looper's clock 3 seconds ahead runs the delayed check that brings the
        // success toast.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> "9945".equals(balance.getText().toString()));
        // The credit also reaches the server record, as the same 9945.
        assertEquals("9945", BackendServer.user(me).get("goldcoin"));
    }

    @Test
    public void alipayIsNotPaidAndTheSecondVisitShowsTheServerProducts() throws Exception {
        String me = login("13800000002", "小刚", "1").userId;
        // The first visit fetches the products and is then closed. Only the second visit's grid is
        // checked.
        open().finish();
        MyMoneyActivity activity = open();
        // the products fetched on the first visit: Alipay is the default channel
        assertEquals("49700", goldOf(activity, 1).getText().toString());
        activity.findViewById(R.id.wechat_layout).performClick();
        assertEquals("49725", goldOf(activity, 1).getText().toString());
        activity.findViewById(R.id.alipay_layout).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.prices_view);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        View pay = activity.findViewById(R.id.pay_text);
        pay.performClick();
        // The pay button is disabled while the order is being created and becomes clickable again
        // once that finishes.
        assertTrue(!pay.isClickable());
        waitUntil(pay::isClickable);

        assertEquals("zfbapporder", BackendServer.requests("/order!createOrder.htm").get(0).get("paytype"));
        // Alipay orders carry paytype "zfbapporder", and product 1 is logged at 50.
        assertEquals("50", BackendServer.requests("/pay!addPayLog.htm").get(0).get("money"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("0", ((TextView) activity.findViewById(R.id.mymoney_text)).getText().toString());
        // The order was never marked paid, so no toast appears and the gold stays at 0 both on
        // screen and on the server.
        assertEquals("0", BackendServer.user(me).get("goldcoin"));
    }
}
