/*
 * Checks the Y-coin hub. It shows the balance from the backend record and the bank binding state,
 * fetched by a single request. Withdrawing as an unverified user opens a dialog that leads to
 * selfie verification. The other rows lead to the bank, share, coin detail and task screens. A
 * task screen that returns OK makes the hub finish with OK as well.
 */
package com.zallalin.yuliao.activity.leftmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.bank.MyBankActivity;
import com.zallalin.yuliao.activity.info.SelfieCheckActivity;
import com.zallalin.yuliao.activity.money.CoinDetailActivity;
import com.zallalin.yuliao.activity.money.CoinTaskActivity;
import com.zallalin.yuliao.activity.money.ShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import backend.BackendServer;

public class MyMoney4YActivityTest extends AppTestBase {

    /**
     * Class name of the next activity the given activity started. Each call takes that intent off
     * the shadow's queue, so calls must follow the taps in order.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void hubShowsYCoinsAndBankStateAndLeadsOn() throws Exception {
        String me = login("13900000001", "小红", "0").userId;
        // Set before the hub is built, because the hub loads the balance when it opens.
        BackendServer.setUser(me, Collections.singletonMap("ycoin", "120000"));
        MyMoney4YActivity activity = Robolectric.buildActivity(MyMoney4YActivity.class).setup().get();
        TextView money = (TextView) activity.findViewById(R.id.mymoney_text);
        TextView bank = (TextView) activity.findViewById(R.id.mybank_text);
        waitUntil(() -> "120000".equals(money.getText().toString()));
        assertEquals("未绑定", bank.getText().toString());
        // Opening the hub sends the bank state request exactly once.
        assertEquals(1, BackendServer.requests("/order!isBdBank.htm").size());

        // The user has no verification, so withdrawing shows a dialog instead of going on.
        activity.findViewById(R.id.gormb_text).performClick();
        Dialog verify = ShadowDialog.getLatestDialog();
        assertEquals("提现功能目前仅支持认证用户", ((TextView) verify.findViewById(R.id.content_text)).getText().toString());
        // Confirming the dialog leads to selfie verification.
        verify.findViewById(R.id.right_btn).performClick();
        assertEquals(SelfieCheckActivity.class.getName(), next(activity));

        activity.findViewById(R.id.mybank_layout).performClick();
        Intent myBank = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyBankActivity.class.getName(), myBank.getComponent().getClassName());
        // The bank screen gets the bank extra even though no bank is bound.
        assertTrue(myBank.hasExtra("extra_bank_obj"));
        activity.findViewById(R.id.yq_layout).performClick();
        assertEquals(ShareActivity.class.getName(), next(activity));
        activity.findViewById(R.id.Right_Text).performClick();
        assertEquals(CoinDetailActivity.class.getName(), next(activity));
        activity.findViewById(R.id.newtask_layout).performClick();
        // The task screen is started for a result, which is delivered below.
        assertEquals(CoinTaskActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // a task to be done by chatting closes the hub too
        shadowOf(activity).receiveResult(new Intent(activity, CoinTaskActivity.class), Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        // The hub passes RESULT_OK on to whoever opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
