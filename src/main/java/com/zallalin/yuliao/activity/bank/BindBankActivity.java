/*
 * Collects the holder's name, card number, bank, city and branch, then sends them to
 * ApiService.bindBankCard on a worker thread. The bank comes from BankChooseActivity (request 1)
 * and the city from an address-picker dialog. Every field edit reruns afterTextChanged, which
 * decides whether submit is enabled and discards the cached confirmation dialog. Confirming that
 * dialog starts the request, and the response returns to the main thread through resultHandler.
 * When the completion page returns RESULT_OK on request 3, this page also finishes with RESULT_OK.
 */
package com.zallalin.yuliao.activity.bank;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.time.WheelView;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.view.TitleLayout;

/**
 * 绑定银行卡界面
 */
public class BindBankActivity extends BaseFragmentActivity implements TextWatcher, View.OnClickListener {

    /**
     * Focus target used to pull focus off the text fields before the city picker opens.
     */
    private View emptyView;
    private TitleLayout titleLayout;
    private EditText nameEdit;
    private EditText cardIdEdit;
    private View bankChooseView;
    private EditText bankEdit;
    private View cityView;
    private EditText cityEdit;
    private EditText branchEdit;
    private TextView submitText;

    /**
     * cityDialog is built on first use and reshown afterwards; submitDialog is rebuilt after any
     * text change; loadingDialog spans one bindCard request.
     */
    private AlertDialog cityDialog;
    private AlertDialog submitDialog;
    private AlertDialog loadingDialog;
    private InputMethodManager inputMethodManager;

    /**
     * Snapshots of the field texts, refreshed on every edit by afterTextChanged and read by the
     * confirmation dialog and the API call.
     */
    private String name; // 姓名
    private String cardId; // 卡号
    private String bankName;
    private String city; // 开户城市
    private String branch; // 开户支行
    /**
     * province and district are set only by cityPickListener and are sent to the API, while city
     * holds whatever text the city field displays.
     */
    private String province; // 省份
    private String district; // 城市

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_bank);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        initViews();
    }

    private void initViews() {
        emptyView = findViewById(R.id.empty_view);
        titleLayout = (TitleLayout) findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);
        nameEdit = (EditText) findViewById(R.id.Name_Edit);
        cardIdEdit = (EditText) findViewById(R.id.Card_Id_Edit);
        bankChooseView = findViewById(R.id.Bank_Choose_View);
        bankEdit = (EditText) findViewById(R.id.Bank_Choose_Edit);
        cityView = findViewById(R.id.City_View);
        cityEdit = (EditText) findViewById(R.id.City_Edit);
        branchEdit = (EditText) findViewById(R.id.Branch_Edit);
        submitText = (TextView) findViewById(R.id.Submit_Text);

        nameEdit.addTextChangedListener(this);
        cardIdEdit.addTextChangedListener(this);
        bankEdit.addTextChangedListener(this);
        cityEdit.addTextChangedListener(this);
        branchEdit.addTextChangedListener(this);

        bankChooseView.setOnClickListener(this);
        bankEdit.setOnClickListener(this);
        cityView.setOnClickListener(this);
        cityEdit.setOnClickListener(this);
        submitText.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so disabling the button must come after it;
        // afterTextChanged re-enables it once the form is valid.
        submitText.setClickable(false);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * One watcher serves all five fields, so every edit re-reads all of them rather than only the
     * changed one.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        name = nameEdit.getText().toString();
        cardId = cardIdEdit.getText().toString();
        bankName = bankEdit.getText().toString();
        city = cityEdit.getText().toString();
        branch = branchEdit.getText().toString();
        // 内容已变, 确认框重新生成
        submitDialog = null;
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(cardId) || TextUtils.isEmpty(bankName)
                || TextUtils.isEmpty(city) || TextUtils.isEmpty(branch)) {
            // 有空
            submitText.setBackgroundResource(R.drawable.bg_gray_26);
            submitText.setClickable(false);
        } else {
            // Only card numbers of 16 to 19 characters enable the button. For example, 15 digits
            // stay gray and unclickable, while 16 turn pink and clickable. Length is the only
            // check made on the number.
            if(16 <= cardId.length() && cardId.length() <= 19) {
                submitText.setBackgroundResource(R.drawable.bg_pink_26);
                submitText.setClickable(true);
            } else {
                submitText.setBackgroundResource(R.drawable.bg_gray_26);
                submitText.setClickable(false);
            }
        }
    }

    /**
     * Receives the picked province and city from the wheel dialog and keeps them for the API call.
     * It also writes a label into the city field, which fires afterTextChanged and revalidates the
     * form.
     */
    DialogUtils.AddressPickListener cityPickListener = new DialogUtils.AddressPickListener() {
        @Override
        public void onPick(String province, String city) {
            String address = province + city;
            BindBankActivity.this.province = province;
            BindBankActivity.this.district = city;
            if("".equals(province) || "".equals(province) || "".equals(province) || "".equals(province)) {
                address = province;
            }
            cityEdit.setText(address);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.Bank_Choose_View:
            case R.id.Bank_Choose_Edit:
                // BankChooseActivity answers on request code 1, which onActivityResult handles.
                openPageForResult(BankChooseActivity.class, 1);
                break;
            case R.id.City_View:
            case R.id.City_Edit:
                // Moving focus to emptyView and hiding the soft keyboard clears the text fields
                // before the picker appears. The picker dialog is created once and then only
                // reshown.
                emptyView.requestFocus();
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if(cityDialog == null) {
                    cityDialog = DialogUtils.showAddressPicker(BindBankActivity.this,
                            WheelView.provinces, WheelView.cities, cityPickListener);
                } else {
                    cityDialog.show();
                }
                break;
            case R.id.Submit_Text:
                // The dialog is built from the current field values; afterTextChanged nulls it
                // after any edit, so an outdated summary is never reshown.
                if(submitDialog == null) {
                    submitDialog = DialogUtils.showBankCardDialog(BindBankActivity.this,
                            name, cardId, bankName, city, submitListener, branch);
                } else {
                    submitDialog.show();
                }
                break;
            default:
                break;
        }
    }

    View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes the confirmation, then starts the bind request.
            submitDialog.dismiss();
            bindCard();
        }
    };

    private void bindCard() {
        // The loading dialog stays up until resultHandler handles message 2. The network call runs
        // off the main thread, and its response, possibly null, is posted back with what = 2.
        loadingDialog = DialogUtils.showTextDialog(BindBankActivity.this, "");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse apiResponse = ApiService.bindBankCard(bankName, branch, name, cardId, province, district, "", "");
                Message msg = resultHandler.obtainMessage(2, apiResponse);
                resultHandler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs the activity, the main
     * thread, so the UI updates below run there.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    loadingDialog.dismiss();
                    if (msg.obj != null) {
                        ApiResponse apiResponse = (ApiResponse) msg.obj;
                        // Code 1000 counts as success. Any other code shows the server's message
                        // and leaves the form filled in.
                        if(apiResponse.getCode() == 1000
                                ) {
                            Intent intent = new Intent();
                            intent.setClass(BindBankActivity.this, BankCompleteActivity.class);
                            intent.putExtra("extra_type", "1");
                            // Request code 3 lets onActivityResult close this page once the
                            // completion screen returns RESULT_OK.
                            startActivityForResult(intent, 3);
                        } else {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check guards the bank chooser's reply, and an empty name is ignored. setText on
        // bankEdit runs afterTextChanged, which revalidates the form.
        if(data != null && requestCode == 1 && resultCode == RESULT_OK) {
            String bank = data.getStringExtra("extra_bank");
            if(!TextUtils.isEmpty(bank)) {
                bankEdit.setText(bank);
            }
        }
        // RESULT_OK here comes from BankCompleteActivity's back handling; passing RESULT_OK on
        // lets MyBankActivity close as well.
        if(requestCode == 3 && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
