/*
 * Shows the user's Y-coin balance and bank binding, and links to the withdraw, bank, task, invite
 * and photo screens. LoadBankTask fetches bank data on each onResume and keeps it in bankInfo; the
 * withdraw and bank rows do nothing until one load has succeeded. The video chat switch is toggled
 * through a confirmation dialog and sent to the server on a background thread. Once
 * currentUser.videoChatFlag is updated, the change is shown through handler. A RESULT_OK from the
 * task screen, or a tap on start chat, closes this screen with RESULT_OK.
 */
package com.zallalin.yuliao.activity.leftmenu;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.bank.BindBankActivity;
import com.zallalin.yuliao.activity.bank.DrawMoneyActivity;
import com.zallalin.yuliao.activity.bank.MyBankActivity;
import com.zallalin.yuliao.activity.info.MyPrivatePhotosActivity;
import com.zallalin.yuliao.activity.info.SelfieCheckActivity;
import com.zallalin.yuliao.activity.money.CoinDetailActivity;
import com.zallalin.yuliao.activity.money.CoinTaskActivity;
import com.zallalin.yuliao.activity.money.ShareActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.config.GoldConfig;
import com.zallalin.yuliao.model.Contact;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;

/**
 * @Description 我的Y币余额
 */
public class MyMoney4YActivity extends BaseFragmentActivity implements View.OnClickListener{
	
	private TitleLayout titleLayout;
	private TextView yqText,myMoneyText,myBankText;
	private AlertDialog videoChatDialog,realNameDialog;
	private ImageView videoChatImage;
	/**
	 * Kept so that startLoadTask can avoid starting a second load while one is still running.
	 */
	private LoadBankTask loadBankTask;
	/**
	 * Null until the first successful load; a phone field of "1" is treated as a bound bank card.
	 */
	private Contact bankInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_money_y);
		
		initViews();
		refreshVideoChatIcon();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads every time the screen returns to the foreground, not just on creation.
		startLoadTask();
	}

	private void initViews() {
		titleLayout = (TitleLayout) findViewById(R.id.title_layout);
		bindTitleLayout(titleLayout);
		
		findViewById(R.id.gormb_text).setOnClickListener(this);
		findViewById(R.id.mybank_layout).setOnClickListener(this);
		findViewById(R.id.start_chat).setOnClickListener(this);
		findViewById(R.id.add_photos).setOnClickListener(this);
		findViewById(R.id.newtask_layout).setOnClickListener(this);
		findViewById(R.id.yq_layout).setOnClickListener(this);
		
		yqText = (TextView) findViewById(R.id.yq_text);
		yqText.setText("+" + GoldConfig.taskInviteYcoin + "Y币");
		
		myMoneyText = (TextView) findViewById(R.id.mymoney_text);
		myBankText = (TextView) findViewById(R.id.mybank_text);
		
		videoChatImage = (ImageView) findViewById(R.id.Video_Chat_Image);
		videoChatImage.setOnClickListener(this);
	}
	private void refreshVideoChatIcon() {
		if ("1".equals(UserInfoHelper.currentUser.videoChatFlag)) {
			videoChatImage.setImageResource(R.drawable.icon_open_pink);
		}else {
			videoChatImage.setImageResource(R.drawable.icon_close);
		}
	}
	
	@Override
	public void onRightClick() {
		openPage(CoinDetailActivity.class);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gormb_text:
			if (bankInfo != null) {
				// Checked in order: an unverified user (isAuth "0") gets the verification dialog,
				// a bound card opens DrawMoneyActivity with bankInfo, and anything else opens the
				// bind-bank screen.
				if ("0".equals(UserInfoHelper.currentUser.isAuth)) {// 未认证
					realNameDialog = DialogUtils.showDoubleButtonDialog(this, true, verifyClickListener,verifyClickListener, "提示", "提现功能目前仅支持认证用户", "取消", "去认证");
				} else if ("1".equals(bankInfo.phone)) {
					Intent intent = new Intent();
					intent.setClass(this, DrawMoneyActivity.class);
					intent.putExtra("extra_bank_obj", bankInfo);
					startActivity(intent);
				} else {// 未绑定
					openPage(BindBankActivity.class);
				}
			}
			break;
		case R.id.mybank_layout:
			if (bankInfo != null) {
				Intent intent = new Intent();
				intent.setClass(this, MyBankActivity.class);
				intent.putExtra("extra_bank_obj", bankInfo);
				startActivity(intent);
			}
			break;
		case R.id.Video_Chat_Image:
			// Any dialog still showing is cancelled first, so videoChatDialog only ever holds the
			// latest one.
			if (videoChatDialog != null && videoChatDialog.isShowing()) {
				videoChatDialog.cancel();
			}
			// When chat is on, the right button confirms turning it off with flag "0"; when it is
			// off, the single prompt button turns it on with flag "1". The icon changes only after
			// the server accepts.
			if ("1".equals(UserInfoHelper.currentUser.videoChatFlag)) {
				videoChatDialog = DialogUtils.showDoubleButtonDialog(this, true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						videoChatDialog.cancel();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						videoChatDialog.cancel();
						setVideoChatStatus("0");
					}
				}, "提示", "关闭后男生无法主动向你发送视频聊天，将影响你赚取Y币哦", "取消", "关闭");
			}else {
				videoChatDialog = DialogUtils.showPromptDialog(this, "提示", "开启后男性用户可以发起视频一对一的聊天视频可以赚取丰厚的Y币", "我知道了", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						videoChatDialog.cancel();
						setVideoChatStatus("1");
					}
				});
			}
			break;
		case R.id.start_chat:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.add_photos:
			openPage(MyPrivatePhotosActivity.class);
			break;
		case R.id.newtask_layout:
			// onActivityResult does not check request code 1; any child result of RESULT_OK closes
			// this screen as well.
			startActivityForResult(new Intent(this, CoinTaskActivity.class), 1);
			break;
		case R.id.yq_layout:
			openPage(ShareActivity.class);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private void startLoadTask(){
		// A new task is started if none exists or the last one is pending or finished; an
		// AsyncTask runs only once, so a fresh instance is created each time.
		if (loadBankTask == null || loadBankTask.getStatus() != AsyncTask.Status.RUNNING) {
			loadBankTask = new LoadBankTask();
			loadBankTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[0]);
		}
	}
	
	class LoadBankTask extends AsyncTask<Void, Integer, Contact> {

		@Override
		protected Contact doInBackground(Void... params) {
			return ApiService.getWithdrawInfo(MyMoney4YActivity.this);
		}

		@Override
		protected void onPostExecute(Contact result) {
			super.onPostExecute(result);
			// Only a response code of 1000 updates bankInfo and the labels; the balance shown
			// comes from currentUser.yCoin, not from result.
			if (result.getCode() == 1000) {
				bankInfo = result;
				
				myMoneyText.setText(UserInfoHelper.currentUser.yCoin);
				
				if ("1".equals(result.phone) ) {
					myBankText.setText("已绑定");
				}else {
					myBankText.setText("未绑定");
				}
			}
		}
	}
	
	View.OnClickListener verifyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shared by both dialog buttons: every tap closes the dialog, and only the right
			// button goes on. It shows a pending notice when videoAuthStatus is "0" and otherwise
			// opens the selfie check.
			realNameDialog.dismiss();
			if (v.getId() == R.id.right_btn) {
				if ("0".equals(UserInfoHelper.currentUser.videoAuthStatus)) { // 待审核
					showToast("您已提交认证，等待系统审核");
				} else {
					openPage(SelfieCheckActivity.class);
				}
			}
		}
	};
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 means the flag was saved and redraws the icon; message 0 carries the
			// server's message as a String.
			if (msg.what == 1) {
				refreshVideoChatIcon();
			} else if (msg.what == 0) {
				showToast((String) msg.obj);
			}
		};
	};
	
	/**
	 * 设置视频聊天开关的异步请求
	 */
	private void setVideoChatStatus(final String videoFlag){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; the shared flag is written before message 1 is sent,
				// so refreshVideoChatIcon reads the new value.
				ApiResponse res = ApiService.markVideoFlag(videoFlag);
				if (res.getCode() == 1000) {
					UserInfoHelper.currentUser.videoChatFlag = videoFlag;
					handler.sendEmptyMessage(1);
				}else {
					handler.sendMessage(handler.obtainMessage(0, res.getMessage()));
				}
			}
		}).start();
	}
	
}
