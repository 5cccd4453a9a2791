/*
 * Shows a list of coin tasks, each with a button whose label, background and clickability follow a
 * per-task state. onCreate builds the views and fills reward amounts from GoldConfig. Every
 * onResume clears taskStatus and reloads it on a background thread through SwitchConfigLoader, and
 * the handler then applies the states on the UI thread. A tap opens the page where the task is
 * done, returns to the caller, or posts a claim to the task's URL on a new thread; each claim
 * reports back through its own handler code, which marks only that button as claimed. Taps are
 * ignored until taskStatus is loaded.
 */
package com.zallalin.yuliao.activity.money;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.info.MsgEditActivity;
import com.zallalin.yuliao.activity.info.MyPrivatePhotosActivity;
import com.zallalin.yuliao.activity.info.SelfieCheckActivity;
import com.zallalin.yuliao.activity.leftmenu.AccountBindByPhoneActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.config.GoldConfig;
import com.zallalin.yuliao.model.SwitchConfig;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.SwitchConfigLoader;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;

public class CoinTaskActivity extends BaseFragmentActivity
		implements OnClickListener {

	private View newUserLayout, femaleLayout;
	private TextView newUserText, phoneBindText, bindYText, newUserGoldText;
	private TextView userpicYText, videoChatYText, chat5YText,photosYText, selfieYText, newdayYText, openVideoYText;
	private TextView upHeadText, videoChatText, chatText, photosText, selfieText, newdayText, openVideoText;

	/**
	 * Task states from the server, mostly the strings "0", "1" or "2". It is null before the first
	 * load finishes and again from the start of each onResume; onClick and the handler check for
	 * null before reading it.
	 */
	private SwitchConfig taskStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cointask);
		initViews();

		showNewUserRewards();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing first means taps are dropped while the reload runs, so no button acts on a
		// state from before the user left this screen. If the loader returns null, the field stays
		// null and the handler shows a failure toast.
		taskStatus = null;
		loadTaskStatus();
	}

	private void initViews() {
		bindTitleLayout((TitleLayout) findViewById(R.id.title_layout));

		newUserLayout = findViewById(R.id.new_user_layout);
		femaleLayout = findViewById(R.id.female_layout);

		newUserText = (TextView) findViewById(R.id.new_user_text);
		phoneBindText = (TextView) findViewById(R.id.phone_bind_text);
		bindYText = (TextView) findViewById(R.id.bind_y_text);
		newUserGoldText = (TextView) findViewById(R.id.newuser_gold_text);

		//女版标签
		userpicYText = (TextView) findViewById(R.id.userpic_y_text);
		videoChatYText = (TextView) findViewById(R.id.videochat_y_text);
		chat5YText = (TextView) findViewById(R.id.chat5_y_text);
		photosYText = (TextView) findViewById(R.id.photos_y_text);
		selfieYText = (TextView) findViewById(R.id.seflie_y_text);
		newdayYText = (TextView) findViewById(R.id.newday_y_text);
		openVideoYText = (TextView) findViewById(R.id.openvideo_y_text);

		upHeadText = (TextView) findViewById(R.id.up_head_text);
		videoChatText = (TextView) findViewById(R.id.video_chat_text);
		chatText = (TextView) findViewById(R.id.chat_text);
		photosText = (TextView) findViewById(R.id.photos_text);
		selfieText = (TextView) findViewById(R.id.selfie_text);
		newdayText = (TextView) findViewById(R.id.newday_text);
		openVideoText = (TextView) findViewById(R.id.openvideo_text);

		newUserText.setOnClickListener(this);

		phoneBindText.setOnClickListener(this);
		// setOnClickListener makes a view clickable, so disabling has to come after it. The button
		// only becomes clickable once applyTaskState gives it a state.
		phoneBindText.setClickable(false);
		
		newUserText.setClickable(false);
		
		upHeadText.setOnClickListener(this);
		videoChatText.setOnClickListener(this);
		chatText.setOnClickListener(this);
		photosText.setOnClickListener(this);
		selfieText.setOnClickListener(this);
		newdayText.setOnClickListener(this);
		openVideoText.setOnClickListener(this);
		
		// Same order as above: every task button stays disabled until refreshTaskState has a
		// server state for it.
		upHeadText.setClickable(false);
		videoChatText.setClickable(false);
		chatText.setClickable(false);
		photosText.setClickable(false);
		selfieText.setClickable(false);
		newdayText.setClickable(false);
		openVideoText.setClickable(false);
	}

	/**
	 * Fills the reward labels from GoldConfig once per creation; with no currentUser nothing
	 * changes and both layouts keep their XML visibility. newUserLayout is hidden in both
	 * branches, and femaleLayout is shown only for userType "0". That branch shows Y币 amounts;
	 * other users get 金币 amounts for phone binding and the new-user reward.
	 */
	private void showNewUserRewards() {
		if (UserInfoHelper.currentUser != null) {
			if ("0".equals(UserInfoHelper.currentUser.userType)) {
				newUserLayout.setVisibility(View.GONE);
				femaleLayout.setVisibility(View.VISIBLE);
				bindYText.setText("+" + GoldConfig.taskBindMobileYcoin + "Y币");
				userpicYText.setText("+" + GoldConfig.taskUserPicYcoin + "Y币");
				videoChatYText.setText("+" + GoldConfig.taskVideo10MinYcoin + "Y币");
				chat5YText.setText("+" + GoldConfig.taskVideo5MenYcoin + "Y币");
				photosYText.setText("+" + GoldConfig.taskPhotoYcoin + "Y币");
				selfieYText.setText("+" + GoldConfig.taskAuthYcoin + "Y币");
				newdayYText.setText("+" + GoldConfig.taskDaySignYcoin + "Y币");
				openVideoYText.setText("+" + GoldConfig.taskOpenVideoYcoin + "Y币");
			} else {
				newUserLayout.setVisibility(View.GONE);
				femaleLayout.setVisibility(View.GONE);
				bindYText.setText("+" + GoldConfig.taskBindMobileGold + "金币");
				newUserGoldText.setText("+" + GoldConfig.taskNewUserGold + "金币");
			}
		}
	}

	/**
	 * Final look for a task: disabled, gray and labelled 已领取. It is used both when the server
	 * already reports state "2" and after a claim succeeds.
	 */
	private void setClaimed(TextView textView) {
		textView.setClickable(false);
		textView.setText("已领取");
		textView.setBackgroundResource(R.drawable.bg_gray_6);
	}

	/**
	 * State "0": enabled, yellow and labelled 去完成; onClick then routes to wherever the task is
	 * done.
	 */
	private void setGoToComplete(TextView textView) {
		textView.setClickable(true);
		textView.setText("去完成");
		textView.setBackgroundResource(R.drawable.bg_yellow_6);
	}

	/**
	 * State "1": also enabled and yellow but labelled 立即领取; onClick then posts the claim.
	 */
	private void setClaimNow(TextView textView) {
		textView.setClickable(true);
		textView.setText("立即领取");
		textView.setBackgroundResource(R.drawable.bg_yellow_6);
	}

	/**
	 * Maps a state to a look: "0" to go-complete, "1" to claim-now, "2" to claimed. Any other
	 * value, null included, leaves the button as it was, which after initViews means non-clickable
	 * with its layout text.
	 */
	private void applyTaskState(TextView view, String state) {
		if ("0".equals(state)) {
			setGoToComplete(view);
		} else if ("1".equals(state)) {
			setClaimNow(view);
		} else if ("2".equals(state)) {
			setClaimed(view);
		}
	}

	/**
	 * Called from the handler only once taskStatus is non-null. Phone binding is applied for every
	 * user, and the other rows only for userType "0", matching the rows showNewUserRewards makes
	 * visible.
	 */
	private void refreshTaskState() {
		applyTaskState(phoneBindText, taskStatus.phoneBindStatus);
		if ("0".equals(UserInfoHelper.currentUser.userType)) {
			applyTaskState(upHeadText, taskStatus.upHeadStatus);
			applyTaskState(videoChatText, taskStatus.videoChatStatus);
			applyTaskState(chatText, taskStatus.chatStatus);
			applyTaskState(photosText, taskStatus.photosStatus);
			applyTaskState(openVideoText, taskStatus.openVideoStatus);

			// A videoAuthStatus of "0" overrides the selfie state with a gray, disabled 审核中 label,
			// so neither the verification page nor a claim can be started from it.
			if ("0".equals(UserInfoHelper.currentUser.videoAuthStatus)) {
				selfieText.setClickable(false);
				selfieText.setText("审核中");
				selfieText.setBackgroundResource(R.drawable.bg_gray_6);
			} else {
				applyTaskState(selfieText, taskStatus.selfieStatus);
			}

			// The daily row has no "0"/"1"/"2" state. An empty dayRewardState enables claiming,
			// and any other value, null included, marks it claimed.
			if ("".equals(taskStatus.dayRewardState)) {
				setClaimNow(newdayText);
			} else {
				setClaimed(newdayText);
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so worker threads post here to touch views.
	 * Code 1 means the status load ended, and 0 carries a server error text in obj. Codes 2 to 9
	 * each mark one button claimed after a successful claim: 2 phone, 3 daily, 4 head, 5 video
	 * chat, 6 chat, 7 photos, 8 selfie, 9 open video.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (taskStatus != null) {
					refreshTaskState();
				} else {
					showToast("获取新手任务失败");
				}
			} else if (msg.what == 0) {
				showToast((String) msg.obj);
			} else if (msg.what == 2) {
				showToast("领取成功");
				// Only the button changes here; taskStatus keeps its old "1" until the next
				// onResume. The button is no longer clickable, so that old value cannot start a
				// second claim from it.
				setClaimed(phoneBindText);
			} else if (msg.what == 3) {
				showToast("领取成功");
				setClaimed(newdayText);
			} else if (msg.what == 4) {
				showToast("领取成功");
				setClaimed(upHeadText);
			} else if (msg.what == 5) {
				showToast("领取成功");
				setClaimed(videoChatText);
			} else if (msg.what == 6) {
				showToast("领取成功");
				setClaimed(chatText);
			} else if (msg.what == 7) {
				showToast("领取成功");
				setClaimed(photosText);
			} else if (msg.what == 8) {
				showToast("领取成功");
				setClaimed(selfieText);
			} else if (msg.what == 9) {
				showToast("领取成功");
				setClaimed(openVideoText);
			}
		}
	};

	/**
	 * The loader call blocks this worker thread. Its result is written to the field and then
	 * signalled with code 1 whether or not it is null.
	 */
	private void loadTaskStatus() {
		new Thread(new Runnable() {
			public void run() {
				taskStatus = SwitchConfigLoader.loadSwitchConfig();

				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		// Taps before the status arrives are dropped. Each gated button acts only on "0" (go do
		// it) and "1" (claim), so a tap in state "2" does nothing.
		if (taskStatus != null) {
			switch (v.getId()) {
			case R.id.phone_bind_text:
				if ("0".equals(taskStatus.phoneBindStatus)) {
					openPage(AccountBindByPhoneActivity.class);
				} else if ("1".equals(taskStatus.phoneBindStatus)) {
					requestPhoneBindReward();
				}
				break;
			case R.id.up_head_text:
				if ("0".equals(taskStatus.upHeadStatus)) {
					openPage(MsgEditActivity.class);
				} else if ("1".equals(taskStatus.upHeadStatus)) {
					requestUpHeadReward();
				}
				break;
			case R.id.video_chat_text:
				if ("0".equals(taskStatus.videoChatStatus)) {
					// For the two chat tasks the work is done from the calling screen, so this
					// returns RESULT_OK and closes instead of opening a page.
					setResult(Activity.RESULT_OK);
					finish();
				} else if ("1".equals(taskStatus.videoChatStatus)) {
					requestVideoChatReward();
				}
				break;
			case R.id.chat_text:
				if ("0".equals(taskStatus.chatStatus)) {
					setResult(Activity.RESULT_OK);
					finish();
				} else if ("1".equals(taskStatus.chatStatus)) {
					requestChatReward();
				}
				break;
			case R.id.photos_text:
				if ("0".equals(taskStatus.photosStatus)) {
					openPage(MyPrivatePhotosActivity.class);
				} else if ("1".equals(taskStatus.photosStatus)) {
					requestPhotosReward();
				}
				break;
			case R.id.selfie_text:
				if ("0".equals(taskStatus.selfieStatus)) {
					openPage(SelfieCheckActivity.class);
				} else if ("1".equals(taskStatus.selfieStatus)) {
					requestSelfieReward();
				}
				break;
			// The daily and open-video buttons claim straight away without reading taskStatus.
			// They only receive clicks once refreshTaskState has made them clickable.
			case R.id.newday_text:
				requestNewdayReward();
				break;
			case R.id.openvideo_text:
				requestOpenVideoReward();
				break;
			}
		}
	}

	/**
	 * Every claim method follows this pattern: post on a new thread, parse an ApiResponse, then
	 * send the task's own code on 1000 or code 0 with the server message otherwise. Phone binding
	 * alone picks its URL by userType: bindPhoneTaskUrl for "0", manBindPhoneTaskUrl for everyone
	 * else.
	 */
	private void requestPhoneBindReward() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = ApiUrls.manBindPhoneTaskUrl;

				if ("0".equals(UserInfoHelper.currentUser.userType)) {
					url = ApiUrls.bindPhoneTaskUrl;
				}

				String content = CommonUtil.postEncrypted(url, null);
				ApiResponse response = ApiResponse.fromJson(content);

				if (response.getCode() == 1000) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendMessage(handler.obtainMessage(0, response.getMessage()));
				}
			}
		}).start();
	}

	private void requestNewdayReward() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String content = CommonUtil.postEncrypted(ApiUrls.dayTaskUrl, null);
				ApiResponse response = ApiResponse.fromJson(content);

				if (response.getCode() == 1000) {
					handler.sendEmptyMessage(3);
				} else {
					handler.sendMessage(handler.obtainMessage(0, response.getMessage()));
				}
			}
		}).start();
	}

	private void requestUpHeadReward() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String content = CommonUtil.postEncrypted(ApiUrls.realPicTaskUrl, null);
				ApiResponse response = ApiResponse.fromJson(content);

				if (response.getCode() == 1000) {
					handler.sendEmptyMessage(4);
				} else {
					handler.sendMessage(handler.obtainMessage(0, response.getMessage()));
				}
			}
		}).start();
	}

	private void requestVideoChatReward() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String content = CommonUtil.postEncrypted(ApiUrls.videoChatTaskUrl, null);
				ApiResponse response = ApiResponse.fromJson(content);

				if (response.getCode() == 1000) {
					handler.sendEmptyMessage(5);
				} else {
					handler.sendMessage(handler.obtainMessage(0, response.getMessage()));
				}
			}
		}).start();
	}

	private void requestChatReward() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The chat row claims through fVideoChatTaskUrl while the video chat row uses
				// videoChatTaskUrl. Their handler codes 6 and 5 keep the two buttons apart.
				String content = CommonUtil.postEncrypted(ApiUrls.fVideoChatTaskUrl, null);
				ApiResponse response = ApiResponse.fromJson(content);

				if (response.getCode() == 1000) {
					handler.sendEmptyMessage(6);
				} else {
					handler.sendMessage(handler.obtainMessage(0, response.getMessage()));
				}
			}
		}).start();
	}

	private void requestPhotosReward() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String content = CommonUtil.postEncrypted(ApiUrls.privatePicTaskUrl, null);
				ApiResponse response = ApiResponse.fromJson(content);

				if (response.getCode() == 1000) {
					handler.sendEmptyMessage(7);
				} else {
					handler.sendMessage(handler.obtainMessage(0, response.getMessage()));
				}
			}
		}).start();
	}

	private void requestSelfieReward() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String content = CommonUtil.postEncrypted(ApiUrls.autoPhotoTaskUrl, null);
				ApiResponse response = ApiResponse.fromJson(content);

				if (response.getCode() == 1000) {
					handler.sendEmptyMessage(8);
				} else {
					handler.sendMessage(handler.obtainMessage(0, response.getMessage()));
				}
			}
		}).start();
	}

	private void requestOpenVideoReward() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A success posts code 9, which marks openVideoText claimed without reloading the
				// other states.
				String content = CommonUtil.postEncrypted(ApiUrls.startVideoTaskUrl, null);
				ApiResponse response = ApiResponse.fromJson(content);

				if (response.getCode() == 1000) {
					handler.sendEmptyMessage(9);
				} else {
					handler.sendMessage(handler.obtainMessage(0, response.getMessage()));
				}
			}
		}).start();
	}

}
