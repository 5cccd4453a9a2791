/*
 * Shows the final confirmation screen after a card binding or a withdrawal request, choosing its
 * text from the "extra_type" extra, and reports RESULT_OK when the user backs out.
 */
package com.zallalin.yuliao.activity.bank;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.view.TitleLayout;

/**
 * 银行卡完成界面
 */
public class BankCompleteActivity extends BaseFragmentActivity {

    private String bankType; // 0：提现，1：绑定
    private TitleLayout titleLayout;
    private TextView contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_complete);

        bankType = getIntent().getStringExtra("extra_type");
        initViews();
    }

    private void initViews() {
        titleLayout = (TitleLayout) findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);
        contentText = (TextView) findViewById(R.id.Content_Text);

        String title = "";
        String content = "恭喜绑定成功";
        // Only "0" selects the withdrawal text; "1", a missing extra or any other value keeps the
        // binding text.
        if("0".equals(bankType)) {
            title = "";
            content = "提现申请已提交\n预计1-2个工作日到账";
        }
        titleLayout.setTitle(title);
        contentText.setText(content);
    }

    /**
     * Back always reports RESULT_OK, so BindBankActivity, waiting on request code 3, can close in
     * turn; DrawMoneyActivity starts this page without asking for a result.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

}
