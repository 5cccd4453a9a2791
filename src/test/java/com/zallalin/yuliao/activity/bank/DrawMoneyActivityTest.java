/*
 * Tests DrawMoneyActivity for a user whose card is bound through ApiService.bindBankCard. The
 * screen shows the bank, the card's last four digits and the most that can be withdrawn, filters
 * what is typed into the amount, and sends one /order!userDoDraw.htm request per day. The expected
 * balances agree with 1250 Y-coins per yuan.
 */
package com.zallalin.yuliao.activity.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.api.ApiService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import backend.BackendServer;

/**
 * The withdraw screen as the hub and the coin detail open it for a bound card (with the withdraw info they
 * loaded): the bound flag and the card share the blanked key "", so that branch is never taken as written.
 */
public class DrawMoneyActivityTest extends AppTestBase {

    private static DrawMoneyActivity open() {
        // The withdraw info is read when open is called, so each test binds its card first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawMoneyActivity.class)
                .putExtra("extra_bank_obj", ApiService.getWithdrawInfo(RuntimeEnvironment.getApplication()));
        return Robolectric.buildActivity(DrawMoneyActivity.class, intent).setup().get();
    }

    @Test
    public void withdrawWithinTheBalanceOnceADay() throws Exception {
        String me = login("13900000001", "小红", "0").userId;
        // 120000 Y-coins divided by 1250 gives the 96.00 expected as the tip.
        BackendServer.setUser(me, Collections.singletonMap("ycoin", "120000"));
        ApiService.bindBankCard("中国工商银行", "保定支行", "李红", "6222021234567890", "河北", "保定", "", "");
        DrawMoneyActivity activity = open();
        assertEquals("中国工商银行", ((TextView) activity.findViewById(R.id.Bank_Text)).getText().toString());
        assertEquals("7890", ((TextView) activity.findViewById(R.id.Card_Text)).getText().toString());
        // what 120000 Y-coins can take out
        assertEquals("96.00", ((TextView) activity.findViewById(R.id.Tips_Text)).getText().toString());

        EditText money = (EditText) activity.findViewById(R.id.Money_Edit);
        // A third decimal place is cut, leaving two.
        money.setText("90.125");
        assertEquals("90.12", money.getText().toString());
        activity.findViewById(R.id.Submit_Text).performClick();
        // The screen finishes once the request is answered; 90.12 yuan is 112650 coins, leaving
        // 120000 − 112650 = 7350.
        waitUntil(activity::isFinishing);
        assertEquals("90.12", BackendServer.requests("/order!userDoDraw.htm").get(0).get("money"));
        assertEquals("7350", BackendServer.user(me).get("ycoin"));
        Intent done = shadowOf(activity).getNextStartedActivity();
        BankCompleteActivity complete = Robolectric.buildActivity(BankCompleteActivity.class, done).setup().get();
        assertEquals("提现申请已提交\n预计1-2个工作日到账", ((TextView) complete.findViewById(R.id.Content_Text)).getText().toString());

        // A fresh screen on the same day answers a second withdrawal with a dialog, and the
        // request count stays at 1.
        DrawMoneyActivity again = open();
        ((EditText) again.findViewById(R.id.Money_Edit)).setText("5");
        again.findViewById(R.id.Submit_Text).performClick();
        assertEquals("今天已提现过了~", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals(1, BackendServer.requests("/order!userDoDraw.htm").size());
    }

    @Test
    public void aSecondTapBeforeTheAnswerMakesNoSecondWithdrawal() throws Exception {
        String me = login("13900000003", "小芳", "0").userId;
        BackendServer.setUser(me, Collections.singletonMap("ycoin", "120000"));
        ApiService.bindBankCard("中国工商银行", "保定支行", "张芳", "6222021234567891", "河北", "保定", "", "");
        DrawMoneyActivity activity = open();
        ((EditText) activity.findViewById(R.id.Money_Edit)).setText("90");
        // Two taps before any answer; finishBackgroundWork lets the pending work complete, and
        // only one request may reach the server.
        activity.findViewById(R.id.Submit_Text).performClick();
        activity.findViewById(R.id.Submit_Text).performClick();
        finishBackgroundWork();
        assertEquals(1, BackendServer.requests("/order!userDoDraw.htm").size());
    }

    @Test
    public void aPointTypedFirstIsNoAmountYet() throws Exception {
        login("13900000004", "小丽", "0");
        ApiService.bindBankCard("中国工商银行", "保定支行", "赵丽", "6222021234567892", "河北", "保定", "", "");
        EditText money = (EditText) open().findViewById(R.id.Money_Edit);
        // A lone point is kept as typed.
        money.setText(".");
        assertEquals(".", money.getText().toString());
    }

    @Test
    public void amountsOutsideTheLimitsAreRefusedBeforeTheRequest() throws Exception {
        String me = login("13900000002", "小兰", "0").userId;
        BackendServer.setUser(me, Collections.singletonMap("ycoin", "120000"));
        ApiService.bindBankCard("中国建设银行", "东城支行", "王兰", "6227001234567890123", "北京", "北京", "", "");
        DrawMoneyActivity activity = open();
        EditText money = (EditText) activity.findViewById(R.id.Money_Edit);
        TextView tips = (TextView) activity.findViewById(R.id.Tips_Text);
        // a digit typed past 79999 is dropped
        money.setText("8000");
        // append adds a fifth digit, which the field refuses, so 8000 stays.
        money.append("0");
        assertEquals("8000", money.getText().toString());
        // Each pair is an amount and the tip expected after submit: 79.99 is below the 80 minimum
        // its tip names, and 96.01 is one cent above the 96.00 the balance allows.
        for (String[] amount : new String[][] {{"79.99", "最低可提现金额80元"}, {"96.01", ""}}) {
            money.setText(amount[0]);
            try {
                activity.findViewById(R.id.Submit_Text).performClick();
            } catch (RuntimeException blankColour) {
                // the tip's colour is a blanked string
            }
            assertEquals(amount[1], tips.getText().toString());
        }
        // Neither amount reaches the server.
        assertEquals(0, BackendServer.requests("/order!userDoDraw.htm").size());
    }
}
