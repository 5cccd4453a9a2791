/*
 * Withdraws money to the bound card passed in as "extra_bank_obj". It shows the card and a
 * withdrawable balance derived from the current user's yCoin, and trims the typed amount as it
 * changes. On submit it checks the daily flag and the amount limits, then calls
 * ApiService.requestWithdraw on a worker thread. The result returns through resultHandler; code
 * 1000 opens BankCompleteActivity in withdrawal mode ("0") and closes this page. The withdrawing
 * flag, set before the request and cleared in the handler, stops a second request while one is
 * pending.
 */
package com.zallalin.yuliao.activity.bank;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.model.Contact;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;

import java.text.DecimalFormat;

/**
 * 提现界面
 */
public class DrawMoneyActivity extends BaseFragmentActivity implements TextWatcher, View.OnClickListener {

    private TitleLayout titleLayout;
    private ImageView bankImage;
    private TextView bankText;
    private TextView cardText;
    private EditText moneyEdit;
    private TextView tipsText;
    private TextView submitText;

    private String withdrawable;
    /**
     * Card data arrives as a Contact: name holds the bank name, avatarUrl the card number, and id
     * is checked on submit for the once-a-day rule.
     */
    private Contact bankCard;
    // 提现请求进行中
    private boolean withdrawing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_money);
        bankCard = (Contact) getIntent().getSerializableExtra("extra_bank_obj");
        initViews();
    }

    private void initViews() {
        titleLayout = (TitleLayout) findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);
        bankImage = (ImageView) findViewById(R.id.Bank_Image);
        bankText = (TextView) findViewById(R.id.Bank_Text);
        cardText = (TextView) findViewById(R.id.Card_Text);
        moneyEdit = (EditText) findViewById(R.id.Money_Edit);
        tipsText = (TextView) findViewById(R.id.Tips_Text);
        submitText = (TextView) findViewById(R.id.Submit_Text);

        moneyEdit.addTextChangedListener(this);
        submitText.setOnClickListener(this);

        SpannableString ss = new SpannableString("");
        // The span sizes only the hint text, at 24dp; typed text keeps the field's own size.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(24, true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        moneyEdit.setHint(new SpannedString(ss));

        showBankInfo();
    }

    private void showBankInfo() {
        String bankName = bankCard.name;
        String cardId = bankCard.avatarUrl;
        // The withdrawable balance is yCoin × 0.08 × 0.01, formatted to two decimals. For example,
        // yCoin "100000" gives 80 and is stored as "80.00". Parsing throws if yCoin is not
        // numeric.
        Double withdrawableAmount = Double.parseDouble(UserInfoHelper.currentUser.yCoin) * 0.08 * 0.01;
        DecimalFormat df =new DecimalFormat("0.00");
        withdrawable = df.format(withdrawableAmount);

        bankText.setText(bankName);
        // Takes the last four characters of the card number, so avatarUrl must hold at least four.
        cardText.setText("" + cardId.substring(cardId.length() - 4, cardId.length()) + "");
        tipsText.setText("" + withdrawable + "");
        // A bank name with no matching branch keeps the layout's default image.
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

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The trimming below calls setText, which re-enters afterTextChanged with the new text;
        // the rest of this call still works on the old money string.
        final String money = editable.toString();
        if(TextUtils.isEmpty(money)) {
            submitText.setBackgroundResource(R.drawable.bg_gray_26);
        } else {
            if(money.contains(".")) {
                int dotIndex = money.indexOf(".");
                // Allows at most two decimals. For "12.345" the dot is at index 2 and 6 − 2 = 4 >
                // 3, so the last character is dropped, giving "12.34".
                if(money.length() - dotIndex > 3) {
                    String trimmed = money.substring(0, money.length() -1);
                    moneyEdit.setText(trimmed);
                    moneyEdit.setSelection(trimmed.length());
                }
            }
            // The "0" prefix lets input that starts with a dot parse: ".5" becomes "0.5", and "12"
            // becomes "012", still 12.
            float amount = Float.parseFloat("0" + money);
            // An amount above 79999 loses its last typed character, so "80000" becomes "8000".
            if(amount > 79999.0f) {
                String trimmed = money.substring(0, money.length() -1);
                moneyEdit.setText(trimmed);
                moneyEdit.setSelection(trimmed.length());
            }
            // Only the background reflects validity and the button stays clickable, so onClick
            // repeats the checks.
            if(amount > 0.0f) {
                submitText.setBackgroundResource(R.drawable.bg_pink_26);
            } else {
                submitText.setBackgroundResource(R.drawable.bg_gray_26);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.Submit_Text:
                if(!TextUtils.isEmpty(moneyEdit.getText().toString())) {
                    // A card id of "1" shows the once-a-day prompt and sends nothing.
                    if("1".equals(bankCard.id)) {
                        DialogUtils.showPromptDialog(DrawMoneyActivity.this, "今天已提现过了~",
                                "满￥80可申请提款一次，每日一次，免手续费！", "", null);
                    } else {
                        double amount = Double.parseDouble("0" + moneyEdit.getText().toString());
                        // The checks run in order: below 80, above 79999, then above the
                        // withdrawable balance. With a balance of "80.00", for example, 100 fails
                        // the third check while 80 passes all three.
                        if(amount < 80) {
                            tipsText.setVisibility(View.VISIBLE);
                            tipsText.setText("最低可提现金额80元");
                            tipsText.setTextColor(Color.parseColor(""));
                        } else if(amount > 79999) {
                            tipsText.setVisibility(View.VISIBLE);
                            tipsText.setText("转出金额超限");
                            tipsText.setTextColor(Color.parseColor(""));
                        } else if(amount > Double.parseDouble(withdrawable)) {
                            tipsText.setVisibility(View.VISIBLE);
                            tipsText.setText("");
                            tipsText.setTextColor(Color.parseColor(""));
                        } else {
                            tipsText.setVisibility(View.INVISIBLE);

                            submitWithdraw();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void submitWithdraw() {
        // Drops taps while a request is pending; withdrawing is reset only when resultHandler
        // receives message 1.
        if (withdrawing) {
            return;
        }
        withdrawing = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The amount is read from the field on the worker thread and sent as text; the
                // response, possibly null, is posted back as what = 1.
                ApiResponse apiResponse = ApiService.requestWithdraw(moneyEdit.getText().toString());
                Message msg = resultHandler.obtainMessage(1, apiResponse);
                resultHandler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Created while the activity is constructed, so it binds to the main thread's looper and the
     * UI work below runs there.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    withdrawing = false;
                    if (msg.obj != null) {
                        ApiResponse apiResponse = (ApiResponse) msg.obj;
                        // Code 1000 means success. The completion page starts without requesting a
                        // result, and this page finishes, so backing out of it does not return
                        // here.
                        if(apiResponse.getCode() == 1000
                                ) {
                            Intent intent = new Intent();
                            intent.setClass(DrawMoneyActivity.this, BankCompleteActivity.class);
                            intent.putExtra("extra_type", "0");
                            startActivity(intent);
                            finish();
                        } else {
                            // On failure the typed amount stays, and since withdrawing is already
                            // cleared, the user can submit again.
                            showToast(apiResponse.getMessage());
                        }
                    } else {
                        showToast("");
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
