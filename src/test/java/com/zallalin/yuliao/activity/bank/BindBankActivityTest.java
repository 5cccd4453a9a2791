/*
 * Walks the bank card binding flow across MyMoney4YActivity, BindBankActivity, BankChooseActivity,
 * the city picker, BankCompleteActivity and MyBankActivity, passing results between them by hand
 * with receiveResult. Submit is checked unclickable with a 15-digit card or an empty branch, and
 * clickable with every field filled and 16 digits. The confirmation shows the card as it stands at
 * each submit. filled sets the fields directly, so the smaller tests skip the chooser and the
 * picker.
 */
package com.zallalin.yuliao.activity.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.leftmenu.MyMoney4YActivity;
import com.zallalin.yuliao.model.Contact;
import com.zallalin.yuliao.time.WheelView;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.BackendServer;

public class BindBankActivityTest extends AppTestBase {

    @Test
    public void bindACardFromTheHubThenMyCardShowsIt() throws Exception {
        login("13900000001", "小红", "0");
        // Authentication is set on the in-memory user before the hub loads.
        UserInfoHelper.currentUser.isAuth = "1";
        ActivityController<MyMoney4YActivity> hub = Robolectric.buildActivity(MyMoney4YActivity.class).setup();
        // The card line reads 未绑定 once the hub's load returns, and this is awaited before the
        // gormb_text click.
        waitUntil(() -> "未绑定".equals(((TextView) hub.get().findViewById(R.id.mybank_text)).getText().toString()));
        hub.get().findViewById(R.id.gormb_text).performClick();
        Intent intent = shadowOf(hub.get()).getNextStartedActivity();
        assertEquals(BindBankActivity.class.getName(), intent.getComponent().getClassName());

        BindBankActivity bind = Robolectric.buildActivity(BindBankActivity.class, intent).setup().get();
        View submit = bind.findViewById(R.id.Submit_Text);
        ((EditText) bind.findViewById(R.id.Name_Edit)).setText("李红");
        ((EditText) bind.findViewById(R.id.Card_Id_Edit)).setText("622202123456789");
        // The bank is chosen through startActivityForResult: the chooser is built from that intent
        // and its result is fed back by hand.
        bind.findViewById(R.id.Bank_Choose_View).performClick();
        Intent choose = shadowOf(bind).getNextStartedActivityForResult().intent;
        BankChooseActivity bankChoose = Robolectric.buildActivity(BankChooseActivity.class, choose).setup().get();
        bankChoose.findViewById(R.id.gongshang_View).performClick();
        assertTrue(bankChoose.isFinishing());
        shadowOf(bind).receiveResult(choose, Activity.RESULT_OK, shadowOf(bankChoose).getResultIntent());
        assertEquals("中国工商银行", ((EditText) bind.findViewById(R.id.Bank_Choose_Edit)).getText().toString());

        bind.findViewById(R.id.City_View).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.WheelView_Left)).setCurrentItem(4);
        // Item 4 on the left wheel, once confirmed, fills the city field with province and city
        // joined: 河北保定.
        picker.findViewById(R.id.Sure_Text).performClick();
        assertEquals("河北保定", ((EditText) bind.findViewById(R.id.City_Edit)).getText().toString());
        ((EditText) bind.findViewById(R.id.Branch_Edit)).setText("保定支行");
        // 15 digits are too few
        assertFalse(submit.isClickable());
        ((EditText) bind.findViewById(R.id.Card_Id_Edit)).setText("6222021234567890");
        // One more digit, 16 in all, makes submit clickable now that every other field is filled.
        assertTrue(submit.isClickable());

        submit.performClick();
        // The confirmation repeats the card number before anything is sent.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("银行卡号: 6222021234567890", ((TextView) confirm.findViewById(R.id.CardId_Text)).getText().toString());
        confirm.findViewById(R.id.sure).performClick();
        // Waits for both the bdbank request and the next screen's start, which are expected
        // together after sure.
        waitUntil(() -> BackendServer.requests("/order!bdbank.htm").size() == 1 && shadowOf(bind).peekNextStartedActivityForResult() != null);
        Map<String, String> sent = BackendServer.requests("/order!bdbank.htm").get(0);
        // The joined city text is sent split into prov 河北 and city 保定, next to the name, card,
        // bank and branch.
        assertEquals("李红|6222021234567890|中国工商银行|保定支行|河北|保定", sent.get("usrname") + "|" + sent.get("cardno") + "|"
                + sent.get("openbank") + "|" + sent.get("subbank") + "|" + sent.get("prov") + "|" + sent.get("city"));
        Intent done = shadowOf(bind).getNextStartedActivityForResult().intent;
        BankCompleteActivity complete = Robolectric.buildActivity(BankCompleteActivity.class, done).setup().get();
        assertEquals("恭喜绑定成功", ((TextView) complete.findViewById(R.id.Content_Text)).getText().toString());
        // Backing out of the complete screen sets its result, which is handed to the bind screen
        // and finishes it.
        complete.onBackPressed();
        shadowOf(bind).receiveResult(done, shadowOf(complete).getResultCode(), shadowOf(complete).getResultIntent());
        assertTrue(bind.isFinishing());

        // back on the hub, which reloads the card
        hub.pause().resume();
        // A one-element array lets the lambda hand out the last intent it read.
        Intent[] myBankIntent = new Intent[1];
        // The hub reloads some time after resume, so each poll opens MyBank again and checks
        // whether the card in extra_bank_obj has a name yet.
        waitUntil(() -> {
            hub.get().findViewById(R.id.mybank_layout).performClick();
            myBankIntent[0] = shadowOf(hub.get()).getNextStartedActivity();
            return !((Contact) myBankIntent[0].getSerializableExtra("extra_bank_obj")).name.isEmpty();
        });
        MyBankActivity myBank = Robolectric.buildActivity(MyBankActivity.class, myBankIntent[0]).setup().get();
        // With a card bound, View1 shows and View2 is gone, and the card line shows the last four
        // digits: 7890 of 6222021234567890.
        assertEquals(View.VISIBLE, myBank.findViewById(R.id.View1).getVisibility());
        assertEquals(View.GONE, myBank.findViewById(R.id.View2).getVisibility());
        assertEquals("中国工商银行", ((TextView) myBank.findViewById(R.id.Bank_Text)).getText().toString());
        assertEquals("7890", ((TextView) myBank.findViewById(R.id.Card_Text)).getText().toString());
    }

    /** The bind screen with every field filled in. */
    private static BindBankActivity filled() {
        // Built without the hub's intent, with all five fields set directly and a 16-digit card,
        // so submit starts out clickable.
        BindBankActivity bind = Robolectric.buildActivity(BindBankActivity.class).setup().get();
        ((EditText) bind.findViewById(R.id.Name_Edit)).setText("李红");
        ((EditText) bind.findViewById(R.id.Card_Id_Edit)).setText("6222021234567890");
        ((EditText) bind.findViewById(R.id.Bank_Choose_Edit)).setText("中国工商银行");
        ((EditText) bind.findViewById(R.id.City_Edit)).setText("河北保定");
        ((EditText) bind.findViewById(R.id.Branch_Edit)).setText("保定支行");
        return bind;
    }

    @Test
    public void clearingAFieldTakesTheSubmitAwayAgain() {
        login("13900000001", "小红", "0");
        BindBankActivity bind = filled();
        assertTrue(bind.findViewById(R.id.Submit_Text).isClickable());
        ((EditText) bind.findViewById(R.id.Branch_Edit)).setText("");
        assertFalse(bind.findViewById(R.id.Submit_Text).isClickable());
    }

    @Test
    public void theConfirmationShowsTheCardAsEditedAfterACancel() {
        login("13900000001", "小红", "0");
        BindBankActivity bind = filled();
        bind.findViewById(R.id.Submit_Text).performClick();
        // After the cancel the card is edited, and the second submit builds a confirmation from
        // the current text.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
        ((EditText) bind.findViewById(R.id.Card_Id_Edit)).setText("6222021234567899");
        bind.findViewById(R.id.Submit_Text).performClick();
        assertEquals("银行卡号: 6222021234567899",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.CardId_Text)).getText().toString());
    }
}
