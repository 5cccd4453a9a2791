/*
 * Binds a phone number to the logged-in account in two steps: request a verification code, then
 * submit the number and the code. Each network call runs on a new thread and posts its ApiResponse
 * to handler, with message 1 for the code request and 2 for the bind. A response code of 1000
 * counts as success. A successful code request starts a 60-second SignCodeTimer that disables the
 * resend button, and a successful bind returns the number to the caller in the bind_phone_num
 * extra.
 */
package com.zallalin.yuliao.activity.leftmenu;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.AccountApi;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;

public class AccountBindByPhoneActivity extends BaseFragmentActivity implements TextWatcher,View.OnClickListener{

	private EditText phoneEdit,codeEdit;
	private TextView timeText,loginText;
	private SignCodeTimer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accountbind_byphone);
		
		initViews();
	}

	private void initViews() {
		TitleLayout title = (TitleLayout) findViewById(R.id.Title_Layout);
		bindTitleLayout(title);
		
		phoneEdit = (EditText) findViewById(R.id.Phone_Numebr_Edit);
		codeEdit = (EditText) findViewById(R.id.Sign_Code_Edit);
		
		timeText = (TextView) findViewById(R.id.Time_Text);
		loginText = (TextView) findViewById(R.id.Login_Text);
		
		phoneEdit.addTextChangedListener(this);
		codeEdit.addTextChangedListener(this);
		
		timeText.setOnClickListener(this);
		loginText.setOnClickListener(this);
		// The submit button stays unclickable until afterTextChanged sees enough input in both
		// fields.
		loginText.setClickable(false);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	@Override
	public void afterTextChanged(Editable s) {
		String phoneStr = phoneEdit.getText().toString();
		String codeStr = codeEdit.getText().toString();
		
		// Submit is enabled once the phone field has at least 11 characters and the code field at
		// least 5; for example, 11 digits with a 4-digit code keeps the grey background and blocks
		// submit.
		if (phoneStr.length() >= 11 && codeStr.length() >=5) {
			loginText.setBackgroundResource(R.drawable.bg_pink_44);
			loginText.setClickable(true);
		}else {
			loginText.setBackgroundResource(R.drawable.bg_pink2_44);
			loginText.setClickable(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Time_Text:// 获取验证码
			sendSignCode();
			break;
		case R.id.Login_Text:// 提交绑定
			bindPhone();
			break;
		default:
			break;
		}
	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 获取验证码
				if (msg.obj != null) {
					ApiResponse res = (ApiResponse) msg.obj;
					if (res.getCode() == 1000) {
						// Counts down sixty seconds in one-second ticks; the resend button becomes
						// usable again only in onFinish.
						timer = new SignCodeTimer(60 * 1000, 1000);
						timer.start();
					} else {
						showToast(res.getMessage());
					}
				}
				break;
			case 2:// 手机号绑定
				if (msg.obj != null) {
					ApiResponse res = (ApiResponse) msg.obj;
					if (res.getCode() == 1000) {
						showToast("绑定成功");

						Intent intent = new Intent();
						// The edit field is read again when the response arrives, so the number
						// returned is whatever the field holds at that moment.
						intent.putExtra("bind_phone_num", phoneEdit.getText().toString());
						setResult(RESULT_OK, intent);
						finish();
					} else {
						showToast(res.getMessage());
					}
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 *  获取验证码
	 */
	private void sendSignCode() {
		// Requires exactly 11 characters before contacting the server; the "4" argument is passed
		// to AccountApi unchanged.
		if (TextUtils.isEmpty(phoneEdit.getText()) || phoneEdit.getText().length() != 11) {
			showToast("请输入正确的手机号码");
		} else {
			new Thread(new Runnable() {
				public void run() {
					ApiResponse res = AccountApi.requestVerifyCode(phoneEdit.getText().toString(), "4");
					handler.sendMessage(handler.obtainMessage(1, res));
				}
			}).start();
		}
	}
	
	/**
	 * 提交手机号绑定
	 */
	private void bindPhone(){
		
		if (UserInfoHelper.currentUser == null) {
			showToast("当前登录用户无效");
		}else {
			new Thread(new Runnable() {
				public void run() {
					ApiResponse res = AccountApi.bindPhone(phoneEdit.getText().toString(),codeEdit.getText().toString());
					handler.sendMessage(handler.obtainMessage(2, res));
				}
			}).start();
		}
	}

	/**
	 * 验证码倒计时
	 */
	class SignCodeTimer extends CountDownTimer {

		public SignCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			timeText.setBackgroundResource(R.drawable.bg_sign_code2);
			timeText.setClickable(false);
			// The first tick can report the full 60000 ms; 60000 / 1000 = 60 is lowered to 59000,
			// so the label starts at "59s" just as it would for 59999 ms.
			if (millisUntilFinished / 1000 == 60) {
				millisUntilFinished = millisUntilFinished - 1000;
			}
			timeText.setText((millisUntilFinished / 1000) + "s");
		}

		@Override
		public void onFinish() {
			// Restores the clickable state and the normal background so that a new code can be
			// requested.
			timeText.setText("重新获取");
			timeText.setClickable(true);
			timeText.setBackgroundResource(R.drawable.bg_sign_code);
		}
	}
	
}
