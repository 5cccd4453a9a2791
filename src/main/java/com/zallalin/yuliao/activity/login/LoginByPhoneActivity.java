/*
 * Signs in with a phone number and an SMS code. One watcher serves both fields and enables the
 * login view once the phone has at least 11 characters and the code at least 5. Requesting a code
 * and logging in each run on their own thread and post the response, null included, to the handler
 * as message 1 or 2. A successful code request starts a 59-second countdown that blocks resending.
 * A successful login broadcasts login success and closes, while code 1002 opens
 * CompleteMsgActivity instead.
 */
package com.zallalin.yuliao.activity.login;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.zallalin.yuliao.api.AccountApi;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.view.TitleLayout;

public class LoginByPhoneActivity extends BaseFragmentActivity implements TextWatcher,View.OnClickListener{

    private EditText phoneEdit,signCodeEdit;
    private TextView timeText,loginText;
    private CodeCountDownTimer countDownTimer;

    private InputMethodManager inputMethodManager;

    /**
     * Device model and ApiUrls.token, read once in initViews and passed with every login request.
     */
    private String model,channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_by_phone);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
    }

    private void initViews(){
        TitleLayout titleLayout=findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);
        phoneEdit=findViewById(R.id.Phone_Numebr_Edit);
        signCodeEdit=findViewById(R.id.Sign_Code_Edit);
        timeText=findViewById(R.id.Time_Text);
        loginText=findViewById(R.id.Login_Text);
        phoneEdit.addTextChangedListener(this);
        signCodeEdit.addTextChangedListener(this);
        timeText.setOnClickListener(this);
        loginText.setOnClickListener(this);
        // Only afterTextChanged makes the login view clickable.
        loginText.setClickable(false);


        model= Build.MODEL;
        channel=ApiUrls.token;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Both fields are read whatever field changed. With an 11-character phone and a 4-digit
        // code it stays disabled, and a fifth digit enables it.
        String phone=phoneEdit.getText().toString();
        String code=signCodeEdit.getText().toString();
        if(phone.length()>=11
                &&code.length()>=5){
            loginText.setBackgroundResource(R.drawable.bg_pink_44);
            loginText.setClickable(true);
        }else{
            loginText.setBackgroundResource(R.drawable.bg_pink2_44);
            loginText.setClickable(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.Time_Text:{
                // Only emptiness is checked here; the phone length is not, so a short number is
                // still sent.
                if(TextUtils.isEmpty(phoneEdit.getText().toString())){
                    showToast("手机号码不能为空");
                }else{
                    new SendCodeThread().start();
                }
            }break;
            case R.id.Login_Text:{
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                new LoginThread().start();
            }break;
        }
    }

    /**
     * Reads the phone field when the thread runs and posts the response as message 1.
     */
    class SendCodeThread extends Thread{
        @Override
        public void run() {
            super.run();
            ApiResponse response= AccountApi.requestSmsCode(phoneEdit.getText().toString());
            handler.sendMessage(handler.obtainMessage(1,response));
        }
    }

    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:{ //发送验证码回调
                    if(msg.obj!=null){
                        ApiResponse response= (ApiResponse) msg.obj;
                        if(response.getCode()== 1000){
                            // 59000 ms with 1000 ms ticks. The shown seconds use integer division,
                            // so 58500 ms left displays "58s".
                            countDownTimer=new CodeCountDownTimer(59000,1000);
                            countDownTimer.start();
                        }else{
                            showToast(response.getMessage());
                        }
                    }else{
                        showToast("连接服务器失败");
                    }
                }break;
                case 2:{ //登录回调
                    if(msg.obj!=null){
                        ApiResponse response= (ApiResponse) msg.obj;
                        if(response.getCode()== 1000){
                            BroadcastUtils.sendBroadcast(LoginByPhoneActivity.this,"com.yuliao.login_success");
                            finish();
                        }else if(response.getCode()==1002){
                            // Code 1002 sends the user to profile completion, which performs its
                            // own login after saving.
                            openPage(CompleteMsgActivity.class);
                            finish();
                        }else{
                            showToast(response.getMessage());
                        }
                    }else{
                        showToast("连接服务器失败");
                    }
                }break;
            }
        }
    };

    /**
     * Each tick keeps the resend view disabled with the grey background. onFinish restores the
     * "get again" text, clickability and the normal background.
     */
    class CodeCountDownTimer extends CountDownTimer{

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            timeText.setBackgroundResource(R.drawable.bg_sign_code2);
            timeText.setClickable(false);
            timeText.setText((millisUntilFinished/1000)+"s");
        }

        @Override
        public void onFinish() {
            timeText.setText("重新获取");
            timeText.setClickable(true);
            timeText.setBackgroundResource(R.drawable.bg_sign_code);
        }
    }

    /**
     * Passes the activity as context with phone, code, model and channel, and posts the response
     * as message 2.
     */
    class LoginThread extends Thread{
        @Override
        public void run() {
            super.run();
            ApiResponse response= AccountApi.loginByCode(LoginByPhoneActivity.this,phoneEdit.getText().toString()
                    ,signCodeEdit.getText().toString(),model,channel);
            handler.sendMessage(handler.obtainMessage(2,response));
        }
    }
}
