/*
 * Shows a list of bank rows. When one is tapped, it returns the matching bank name to the caller
 * as the "extra_bank" extra with RESULT_OK, then closes. BindBankActivity starts it with request
 * code 1 and copies a non-empty returned name into its bank field.
 */
package com.zallalin.yuliao.activity.bank;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;

/**
 * 选择银行
 */
public class BankChooseActivity extends BaseFragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_choose);
        initViews();
    }

    /**
     * Makes this activity the click listener for all six bank rows; onClick tells them apart by
     * view id.
     */
    private void initViews() {
        findViewById(R.id.gongshang_View).setOnClickListener(this);
        findViewById(R.id.jianshe_View).setOnClickListener(this);
        findViewById(R.id.china_View).setOnClickListener(this);
        findViewById(R.id.nongye_View).setOnClickListener(this);
        findViewById(R.id.zhaoshang_View).setOnClickListener(this);
        findViewById(R.id.jiaotong_View).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gongshang_View:
                returnBankName("中国工商银行");
                break;
            case R.id.jianshe_View:
                returnBankName("中国建设银行");
                break;
            case R.id.china_View:
                returnBankName("");
                break;
            case R.id.nongye_View:
                returnBankName("中国农业银行");
                break;
            case R.id.zhaoshang_View:
                returnBankName("");
                break;
            case R.id.jiaotong_View:
                returnBankName("");
                break;
            // Only the six registered ids reach onClick, so this branch does nothing and the page
            // stays open.
            default:
                break;
        }
    }

    /**
     * Packs the name into a fresh result Intent; calling finish() right after setResult delivers
     * it to the caller's onActivityResult.
     */
    private void returnBankName(String bank) {
        Intent intent = new Intent();
        intent.putExtra("extra_bank", bank);
        setResult(RESULT_OK, intent);
        finish();
    }

}
