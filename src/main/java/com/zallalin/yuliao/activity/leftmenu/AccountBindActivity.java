/*
 * Lets the current user bind a phone number or a WeChat account, and shows which of the two is
 * already bound. State is read from and written back to UserInfoHelper.currentUser. On creation,
 * refreshBindState sets up both rows. A phone bind comes back through onActivityResult with
 * request code 1, and a WeChat bind is reported by a broadcast that bindReceiver handles.
 * ThirdPartyLogin is created before any click can reach it, and its WeChat receiver is released in
 * onDestroy together with bindReceiver.
 */
package com.zallalin.yuliao.activity.leftmenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.ThirdPartyLogin;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;

/**
 * @Description 账号绑定界面
 *
 */
public class AccountBindActivity extends BaseFragmentActivity implements View.OnClickListener{

	private View phoneBindLayout,wechatBindLayout;
	private TextView phoneBindText,wechatBindText;
	private View phoneBindImg,wechatBindImg;
	
	private ThirdPartyLogin bindHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_accountbind);
		bindHelper = new ThirdPartyLogin(this, true);
		initViews();
		refreshBindState();
		
		// Registered after initViews, because the receiver writes straight into the WeChat row's
		// views.
		BroadcastUtils.register(this, "com.yuliao.account_weixin_bind", bindReceiver);
	}

	@Override
	protected void onDestroy() {
		bindHelper.unregisterWechatReceiver();
		BroadcastUtils.unregister(this, bindReceiver);
		super.onDestroy();
	}

	private void initViews() {
		TitleLayout title = (TitleLayout) findViewById(R.id.title_layout);
		bindTitleLayout(title);
		
		phoneBindLayout = findViewById(R.id.phone_bind_layout);
		phoneBindLayout.setOnClickListener(this);
		// Both rows start unclickable; refreshBindState enables only the rows whose value is still
		// empty, so an account that is already bound cannot be rebound from here.
		phoneBindLayout.setClickable(false);
		
		wechatBindLayout = findViewById(R.id.wechat_bind_layout);
		wechatBindLayout.setOnClickListener(this);
		wechatBindLayout.setClickable(false);
		
		phoneBindText = (TextView) findViewById(R.id.phone_bind_text);
		wechatBindText = (TextView) findViewById(R.id.wechat_bind_text);
		
		phoneBindImg = findViewById(R.id.phone_bind_img);
		wechatBindImg = findViewById(R.id.wechat_bind_img);
	}
	
	private void refreshBindState() {
		// A null or empty phone number counts as unbound: the arrow image is shown and the row
		// accepts taps.
		if (TextUtils.isEmpty(UserInfoHelper.currentUser.phoneNumber)) {
			phoneBindText.setText("");
			phoneBindImg.setVisibility(View.VISIBLE);
			phoneBindLayout.setClickable(true);
		}else {
			phoneBindText.setText(UserInfoHelper.currentUser.phoneNumber);
			phoneBindImg.setVisibility(View.GONE);
			phoneBindLayout.setClickable(false);
		}
		if (TextUtils.isEmpty(UserInfoHelper.currentUser.wechatNickname)) {
			wechatBindText.setText("");
			wechatBindImg.setVisibility(View.VISIBLE);
			wechatBindLayout.setClickable(true);
		}else{
			wechatBindText.setText(UserInfoHelper.currentUser.wechatNickname);
			wechatBindImg.setVisibility(View.GONE);
			wechatBindLayout.setClickable(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phone_bind_layout:
			openPageForResult(AccountBindByPhoneActivity.class, 1);
			break;
		case R.id.wechat_bind_layout:
			bindHelper.bindWechat();
			break;
		default:
			break;
		}
	}
	
BroadcastReceiver bindReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Stores the nickname from the broadcast on the shared user, so refreshBindState
				// and other readers see WeChat as bound, then locks the row.
				UserInfoHelper.currentUser.wechatNickname = intent.getStringExtra("nickname");
				wechatBindText.setText(UserInfoHelper.currentUser.wechatNickname);
				wechatBindImg.setVisibility(View.GONE);
				wechatBindLayout.setClickable(false);
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				if (data != null) {
					String phoneNum = data.getStringExtra("bind_phone_num");
					// Request code 1 matches the one passed to openPageForResult; the number
					// arrives in the bind_phone_num extra and the row is locked as bound.
					phoneBindLayout.setClickable(false);
					phoneBindText.setText(phoneNum);
					phoneBindImg.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
		}
	}
}
