/*
 * Shows the user's bound bank card, passed in as "extra_bank_obj", or an unbound state when no
 * card is bound. Its add and change actions both open BindBankActivity. When binding ends with
 * RESULT_OK, this page closes instead of refreshing its own views.
 */
package com.zallalin.yuliao.activity.bank;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.model.Contact;
import com.zallalin.yuliao.view.TitleLayout;

/**
 * 我的银行卡界面
 */
public class MyBankActivity extends BaseFragmentActivity implements View.OnClickListener {

    private TitleLayout titleLayout;
    private View boundView;
    private View unboundView;
    private ImageView bankImage;
    private TextView bankText;
    private TextView cardText;

    /**
     * Card data uses Contact fields: phone "0" means unbound, name holds the bank name and
     * avatarUrl the card number.
     */
    private Contact bankCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bank);

        bankCard = (Contact) getIntent().getSerializableExtra("extra_bank_obj");

        initViews();
    }

    private void initViews() {
        titleLayout = (TitleLayout) findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);
        // View1 holds the bound-card layout and View2 the unbound one; showBankInfo makes exactly
        // one of them visible.
        boundView = findViewById(R.id.View1);
        unboundView = findViewById(R.id.View2);
        bankImage = (ImageView) findViewById(R.id.Bank_Image);
        bankText = (TextView) findViewById(R.id.Bank_Text);
        cardText = (TextView) findViewById(R.id.Card_Text);

        findViewById(R.id.Add_Text).setOnClickListener(this);
        findViewById(R.id.Change_Text).setOnClickListener(this);

        showBankInfo();
    }

    private void showBankInfo() {
        // Any phone value other than "0", null included, counts as bound. In that case avatarUrl
        // must hold at least four characters, because only its last four are shown; a number
        // ending in "0123" displays as "0123".
        if("0".equals(bankCard.phone)) {
            boundView.setVisibility(View.GONE);
            unboundView.setVisibility(View.VISIBLE);
        } else {
            boundView.setVisibility(View.VISIBLE);
            unboundView.setVisibility(View.GONE);

            String bankName =  bankCard.name;
            String cardId = bankCard.avatarUrl;

            bankText.setText(bankName);
            cardText.setText(cardId.substring(cardId.length() - 4, cardId.length()));
            // A bank name with no matching branch leaves the layout's default image.
            if("中国工商银行".equals(bankName)) {
                bankImage.setImageResource(R.drawable.icon_gongshang_bank2);
            } else if("中国建设银行".equals(bankName)) {
                bankImage.setImageResource(R.drawable.icon_jianshe_bank2);
            } else if("".equals(bankName)) {
                bankImage.setImageResource(R.drawable.icon_china_bank2);
            } else if("中国农业银行".equals(bankName)) {
                bankImage.setImageResource(R.drawable.icon_nongye_bank2);
            } else if("".equals(bankName)) {
                bankImage.setImageResource(R.drawable.icon_zhaoshang_bank2);
            } else if("".equals(bankName)) {
                bankImage.setImageResource(R.drawable.icon_jiaotong_bank2);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.Add_Text:
            case R.id.Change_Text:
                // Request code 1 pairs with onActivityResult below; BindBankActivity returns
                // RESULT_OK only after its completion page is closed.
                openPageForResult(BindBankActivity.class, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled bind returns a non-OK code and leaves this page open.
        if(requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }
}
