/*
 * Runs one video call screen on the Hyphenate call SDK, either as the caller (action type 1) or as
 * the one being called (type 2), and switches to a connected state (type 3) once the call is
 * accepted. Nothing starts until the camera, microphone and storage permissions all come back
 * granted; then the views are bound, the call UI is set up and the call listener is added. A
 * single Handler carries the flow as numbered messages: call timer ticks, no-answer timeout,
 * redial, bill summary and gift results. Background threads post those messages back to it. A
 * VideoChatManager reports balance and billing events through a callback that can answer, reject
 * or end the call.
 */
package com.zallalin.yuliao.activity.msg;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.leftmenu.MyMoneyActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.api.GiftApi;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.config.GoldConfig;
import com.zallalin.yuliao.model.Gift;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.ChatHelper;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.GiftDialogs;
import com.zallalin.yuliao.utils.GiftDialogs.OnGiftSendListener;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.utils.VideoChatManager;
import com.zallalin.yuliao.view.SexGradeSelfieView;
import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.EMServiceNotReadyException;
import com.hyphenate.media.EMLocalSurfaceView;
import com.hyphenate.media.EMOppositeSurfaceView;
import com.superrtc.sdk.VideoView.EMCallViewScaleMode;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VideoChatActivity extends BaseFragmentActivity implements OnClickListener {
	private ImageView giftImage, headImage, head2Image;
	private TextView nameText, timeText, stateText, noAudioText, cancelText;
	private View infoLayout, giftLayout, cancelLayout, answerLayout,
			noAudioLayout, head2View;
	private EMOppositeSurfaceView oppositeSurfaceView;
	private EMLocalSurfaceView localSurfaceView;
	private SexGradeSelfieView sexView;
	/**
	 * Peer's id and sex come from the launching Intent. actionFromType, when present, is logged as
	 * an analytics event name.
	 */
	private String userId, userSex, actionFromType;
	private AudioManager audioManager;
	private DecimalFormat timeFormat;
	// endReason: 0 = no answer in time, 1 = ended by the user, 2 = balance too low, 3 = billing error
	private int actionType, pendingGiftCount, endReason, elapsedSeconds;
	private View giftView;
	private ImageView giftHeadImage;
	private TextView giftSenderNameText, giftCountText, giftItemNameText;
	private ImageView giftItemImage;
	/**
	 * callEnded is set by endCall and blocks a queued redial. reconnecting marks a transport drop
	 * and picks the toast shown if endCall fails.
	 */
	private boolean callEnded, reconnecting;
	private AlertDialog promptDialog, loadingDialog, giftDialog;
	private UserInfo remoteUser;
	/**
	 * Gift and count picked in the gift dialog. They are kept until the send result (message 11)
	 * has been shown, then cleared.
	 */
	private Gift pendingGift;
	private EMConversation conversation;
	private SoundPool soundPool;
	/**
	 * Created by startCallSetup when the Intent carries a sex, otherwise by showRemoteUser from
	 * the fetched profile. Accept, hang-up and timer code assume it exists by then.
	 */
	private VideoChatManager callBilling;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_videochat);

		// A "00" pattern pads each time field to two digits, so 5 becomes "05".
		timeFormat = new DecimalFormat("00");
		// A SoundPool with up to 3 streams plays the looping ring and the one-shot end-of-call
		// sound.
		soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 5);
		userId = getIntent().getStringExtra("userid");
		userSex = getIntent().getStringExtra("usersex");
		// Falls back to 1 (caller) when the Intent has no action_type.
		actionType = getIntent().getIntExtra("action_type", 1);
		actionFromType = getIntent().getStringExtra("action_from_type");
		if (!TextUtils.isEmpty(actionFromType)) {
			MobclickAgent.onEvent(getApplicationContext(), actionFromType);
		}

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Audio goes to the speaker unless a wired headset is already in. headsetReceiver keeps
		// this in step later.
		boolean headsetState = audioManager.isWiredHeadsetOn();
		if (!headsetState) {
			audioManager.setSpeakerphoneOn(true);
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetReceiver, filter);

		// Request code 101 is matched in onPermissionResult; the whole call setup waits for that
		// result.
		requestPermissionsIfNeeded(new String[] { Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);
		// New-message broadcasts trigger refreshGiftView, which shows a gift banner when the
		// latest message from this peer is a gift.
		BroadcastUtils.register(this, "com.yuliao.get.newmsgs", giftReceiver);
		loadConversation();
		MobclickAgent.onEvent(getApplicationContext(), "VideoChatPage");
	}

	@Override
	public void finish() {
		// Dismissing the gift dialog here keeps it from outliving the activity window.
		if (giftDialog != null) {
			giftDialog.dismiss();
			giftDialog = null;
		}
		super.finish();
	}

	/**
	 * Looks up the local conversation with userId once and caches it. It stays null while the SDK
	 * has none, so later calls try again.
	 */
	private void loadConversation() {
		if (conversation == null) {
			conversation = EMClient.getInstance().chatManager()
					.getConversation(userId);
		}
	}

	private void refreshGiftView() {
		loadConversation();
		// The banner's views exist only once the permissions are granted and initViews has run.
		if (conversation == null || giftView == null)
			return;
		// Only the latest message is checked; an earlier gift followed by any other message shows
		// nothing.
		EMMessage message = conversation.getLastMessage();
		String ctype = message.getStringAttribute("ctype", "");
		if (!"gift".equals(ctype))
			return;

		String avatarUrl = message.getStringAttribute("userpic_from", "");
		String nickName = message.getStringAttribute("username_from", "");
		String giftCount = message.getStringAttribute("item_count", "");
		String giftImageUrl = message.getStringAttribute("item_url", "");
		String giftName = message.getStringAttribute("item_name", "");

		giftView.setVisibility(View.VISIBLE);
		ImageLoader.loadAvatar(this, avatarUrl, giftHeadImage);
		ImageLoader.loadSmallImage(this, giftImageUrl, giftItemImage);
		giftSenderNameText.setText(nickName);
		giftItemNameText.setText("个" + giftName);
		giftCountText.setText(giftCount);

		// Removing the pending hide first restarts the 3 second window, so a second gift keeps the
		// banner up for a full 3 seconds.
		handler.removeMessages(12);
		handler.sendEmptyMessageDelayed(12, 3000);
	}

	/**
	 * The back key is swallowed. The screen closes only through the cancel/hang-up button or the
	 * call and billing paths that call finish.
	 */
	@Override
	public void onBackPressed() {
	}

	private BroadcastReceiver giftReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshGiftView();
		}
	};

	/**
	 * Removes the gift-banner hide (12), no-answer timeout (4), timer tick (5), message-driven
	 * exits (9, 10) and redial (13). The profile (0), connect (3), bill (6) and gift results (7,
	 * 11) are left queued.
	 */
	private void clearPendingMessages() {
		if (handler.hasMessages(12))
			handler.removeMessages(12);
		if (handler.hasMessages(4))
			handler.removeMessages(4);
		if (handler.hasMessages(5))
			handler.removeMessages(5);
		if (handler.hasMessages(9))
			handler.removeMessages(9);
		if (handler.hasMessages(10))
			handler.removeMessages(10);
		if (handler.hasMessages(13))
			handler.removeMessages(13);
	}

	@Override
	protected void onDestroy() {
		// Pending delayed messages are dropped first, so no timer tick or redial touches views or
		// the call manager after teardown.
		clearPendingMessages();
		unregisterReceiver(headsetReceiver);
		BroadcastUtils.unregister(this, giftReceiver);
		if (soundPool != null)
			soundPool.release();
		if (localSurfaceView != null) {
			localSurfaceView.getRenderer().dispose();
			localSurfaceView = null;
		}
		if (oppositeSurfaceView != null) {
			oppositeSurfaceView.getRenderer().dispose();
			oppositeSurfaceView = null;
		}
		EMClient.getInstance().callManager().removeCallStateChangeListener(
				callStateListener);
		super.onDestroy();
	}

	@Override
	public void onPermissionResult(int requestCode, int[] grantResults) {
		super.onPermissionResult(requestCode, grantResults);
		// Any other request code, or fewer than three results, is ignored and the screen stays as
		// it is.
		if (requestCode != 101 || grantResults.length < 3) {
			return;
		}
		// If any one of the three permissions is denied, the screen closes without placing or
		// answering a call.
		if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
			finish();
		} else {
			initViews();
			setupCallUi();
			registerCallListener();
			startCallSetup();
		}
	}

	private void initViews() {
		localSurfaceView = (EMLocalSurfaceView) findViewById(R.id.local_surfaceView);
		// Both previews are SurfaceViews; the media-overlay order keeps the local preview drawn
		// above the remote one.
		localSurfaceView.setZOrderMediaOverlay(true);
		localSurfaceView
				.setScaleMode(EMCallViewScaleMode.EMCallViewScaleModeAspectFill);
		oppositeSurfaceView = (EMOppositeSurfaceView) findViewById(R.id.opposite_surfaceView);
		oppositeSurfaceView
				.setScaleMode(EMCallViewScaleMode.EMCallViewScaleModeAspectFill);
		// Hands both views to the call manager for rendering. makeVideoCall sets them again before
		// each dial.
		EMClient.getInstance().callManager().setSurfaceView(localSurfaceView, oppositeSurfaceView);

		infoLayout = findViewById(R.id.info_layout);
		headImage = (ImageView) findViewById(R.id.head_img);
		head2Image = (ImageView) findViewById(R.id.head2_img);
		head2View = findViewById(R.id.head2_view);
		nameText = (TextView) findViewById(R.id.name_text);
		sexView = (SexGradeSelfieView) findViewById(R.id.sex_view);
		cancelText = (TextView) findViewById(R.id.cancel_text);
		timeText = (TextView) findViewById(R.id.time_text);
		stateText = (TextView) findViewById(R.id.state_text);
		noAudioLayout = findViewById(R.id.noaudio_layout);
		noAudioImage = (ImageView) findViewById(R.id.noaudio_img);
		noAudioText = (TextView) findViewById(R.id.noaudio_text);
		cancelLayout = findViewById(R.id.cancel_layout);
		giftLayout = findViewById(R.id.gift_layout);
		giftImage = (ImageView) findViewById(R.id.gift_img);
		answerLayout = findViewById(R.id.answer_layout);

		noAudioLayout.setOnClickListener(this);
		cancelLayout.setOnClickListener(this);
		giftLayout.setOnClickListener(this);
		answerLayout.setOnClickListener(this);

		giftView = findViewById(R.id.Gift_View);
		giftHeadImage = (ImageView) findViewById(R.id.Head_Image);
		giftSenderNameText = (TextView) findViewById(R.id.Name_Text);
		giftCountText = (TextView) findViewById(R.id.Count_Text);
		giftItemNameText = (TextView) findViewById(R.id.Gift_Name_Text);
		giftItemImage = (ImageView) findViewById(R.id.Gift_Image);
	}

	private ImageView noAudioImage;
	/**
	 * Switches audio on headset plug events: state 0 (unplugged) turns the speaker on, state 1
	 * (plugged) turns it off. Any other state value changes nothing.
	 */
	BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				if (intent.hasExtra("state")) {
					if (intent.getIntExtra("state", 0) == 0)
						audioManager.setSpeakerphoneOn(true);
					else if (intent.getIntExtra("state", 0) == 1)
						audioManager.setSpeakerphoneOn(false);
				}
			}
		}
	};

	private void registerCallListener() {
		EMClient.getInstance().callManager().addCallStateChangeListener(
				callStateListener);
	}

	/**
	 * Source 1 loads the ring and loops it (-1) once loading finishes. Any other value loads the
	 * end sound and plays it once. Loading is asynchronous, so playback starts in the
	 * load-complete listener. Each call replaces the pool's single listener.
	 */
	private void playCallSound(int sourceId) {
		if (sourceId == 1) {
			soundPool.load(this, R.raw.ringing, 1);
			soundPool
					.setOnLoadCompleteListener(new OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool,
								int sampleId, int status) {
							// If the call got connected while the ring was still loading, the ring
							// is not started.
							if (actionType != 3)
								soundPool.play(sampleId, 1, 1, 0, -1, 1);
						}
					});
		} else {
			soundPool.load(this, R.raw.endvideo, 1);
			soundPool
					.setOnLoadCompleteListener(new OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool,
								int sampleId, int status) {
							soundPool.play(sampleId, 1, 1, 0, 0, 1);
						}
					});
		}
	}

	/**
	 * Stops SoundPool stream ID 1. It runs before the end sound so the ring no longer plays.
	 */
	private void stopCallSound() {
		soundPool.stop(1);
	}

	/**
	 * Handles SDK call state changes. ACCEPTED moves to the connected UI and starts the timer.
	 * DISCONNECTED either redials, shows a busy or no-answer exit, or picks an end path from
	 * actionType and endReason. A break inside the nested ifs leaves the whole switch, which skips
	 * the finish call below.
	 */
	EMCallStateChangeListener callStateListener = new EMCallStateChangeListener() {

		@Override
		public void onCallStateChanged(CallState callState, CallError error) {
			switch (callState) {

			case ACCEPTED:
				reconnecting = false;
				// This check runs before message 3 has set actionType to 3, so it holds only for a
				// caller whose own sex is "1".
				if ("1".equals(UserInfoHelper.currentUser.sex)
						&& 1 == actionType)
					callBilling.pollChatStatus();
				// Drops the 30 second no-answer timeout and any queued redial before switching to
				// the connected UI.
				clearPendingMessages();
				handler.sendEmptyMessage(3);
				soundPool.stop(1);
				handler.sendEmptyMessageDelayed(5, 1000);
				break;
			// Transport drops redial after 500 ms through message 13. Busy and no-response go
			// through message 10 after 1 s. Every other error ends the screen here.
			case DISCONNECTED:
				if (error == CallError.ERROR_UNAVAILABLE
						|| error == CallError.ERROR_TRANSPORT) {
					// connection dropped: retry the call shortly
					reconnecting = true;
					handler
							.sendEmptyMessageDelayed(
									13, 500);
				} else if (error == CallError.ERROR_BUSY) {
					// Message 10 shows the text, sends the cancelled preview to the chat, plays
					// the end sound and finishes.
					handler.sendMessageDelayed(handler
							.obtainMessage(10, "对方正在忙"), 1000);
				} else if (error == CallError.ERROR_NORESPONSE) {
					handler.sendMessageDelayed(handler
							.obtainMessage(10, "对方未接听"), 1000);
				} else {
					clearPendingMessages();
					stopCallSound();
					playCallSound(2);
					// A rejection only shows a toast before finish; no preview message is sent.
					if (error == CallError.REJECTED) {
						showToast("对方拒绝了你的视频邀请");
					} else {
						if (error == CallError.ERROR_NONE) {
							if (1 == actionType) {
								ChatHelper.sendVideoPreview(VideoChatActivity.this, remoteUser, "已取消");
								if (endReason == 1)
									showToast("已取消");
								else
									showToast("对方手机可能不在身边，建议稍后再试");
							} else if (2 == actionType) {
								// For the callee, endReason 2 means the balance check failed on
								// answering. onChatRejected's dialog finishes the screen, so the
								// break skips finish here. endReason 3 sends the rejected preview
								// and then finishes.
								if (endReason == 1) {
									ChatHelper.sendVideoPreview(VideoChatActivity.this, remoteUser, "已拒绝");
									showToast("已拒绝");
								} else if (endReason == 2){
									ChatHelper.sendVideoPreview(VideoChatActivity.this, remoteUser, "已拒绝");
									break;
								}else if (endReason == 3){
									ChatHelper.sendVideoPreview(VideoChatActivity.this, remoteUser, "已拒绝");
								} else
									showToast("对方已取消，通话结束");
							} else if (3 == actionType) {
								// In a connected call, endReason 2 breaks without the bill because
								// onChatEnded's dialog does that. Every other reason, including 3
								// with no toast, reaches fetchCallBill. fetchCallBill closes the
								// screen itself, so the break skips finish.
								if (endReason == 1)
									showToast("通话结束");
								else if (endReason == 2)
									break;
								else if (endReason == 3) {
								} else
									showToast("对方已经挂断，通话结束");
								fetchCallBill();
								break;
							}
						}
					}
					finish();
				}
				break;
			case NETWORK_UNSTABLE:
				showToast("网络不稳定");
				if (error == CallError.ERROR_NO_DATA) {
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reacts to billing results from VideoChatManager. Success answers the call. Balance and
	 * billing failures set endReason before rejecting or ending, so the DISCONNECTED branch and
	 * bill summary can tell these endings apart.
	 */
	private VideoChatManager.ChatCallback billingListener = new VideoChatManager.ChatCallback() {

		@Override
		public void onChatStarted() {
			// The answer button goes through callBilling.startVideoChat, and only this success
			// callback actually answers the call.
			answerCall();
		}

		@Override
		public void onChatReady() {
		}

		// Balance too low to answer. The timer is stopped, the incoming call is rejected with
		// endReason 2, and a dialog offers to close or recharge. Both buttons finish this screen.
		@Override
		public void onChatRejected() {
			handler.removeMessages(5);
			endReason = 2;
			rejectCall();
			if (promptDialog != null && promptDialog.isShowing())
				promptDialog.cancel();
			// Any dialog already showing is cancelled first, so only one prompt stays on screen.
			promptDialog = DialogUtils
					.showConfirmDialog(
							VideoChatActivity.this,
							"金币余额不足，接听视频聊天失败，请充值后再试",
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									promptDialog.cancel();
									finish();
								}
							}, new OnClickListener() {
								@Override
								public void onClick(View v) {
									promptDialog.cancel();
									Intent rechargeIntent = new Intent();
									rechargeIntent.setClass(
											VideoChatActivity.this,
											MyMoneyActivity.class);
									rechargeIntent.putExtra("extra_from_type",
											"GoldPageFromAcceptVideoChat");
									startActivity(rechargeIntent);
									finish();
								}
							});
		}

		@Override
		public void onChatFailed(String error) {
			showToast(error);
			// A failure before answering rejects the call with endReason 3. The DISCONNECTED
			// branch then sends the rejected preview and finishes.
			endReason = 3;
			rejectCall();
		}

		// Balance ran out during the call. The call is ended with endReason 2 and this dialog
		// takes over closing. Cancel fetches the bill summary; recharge opens the money screen and
		// finishes without it.
		@Override
		public void onChatEnded() {
			handler.removeMessages(5);
			endReason = 2;
			endCall();
			if (promptDialog != null && promptDialog.isShowing())
				promptDialog.cancel();
			promptDialog = DialogUtils
					.showConfirmDialog(
							VideoChatActivity.this,
							"金币余额不足，视频聊天结束，请充值后再试",
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									promptDialog.cancel();
									// The bill request closes the screen: through the summary
									// dialog on code 1000, directly otherwise.
									fetchCallBill();
								}
							}, new OnClickListener() {
								@Override
								public void onClick(View v) {
									promptDialog.cancel();
									Intent rechargeIntent = new Intent();
									rechargeIntent.setClass(
											VideoChatActivity.this,
											MyMoneyActivity.class);
									rechargeIntent.putExtra("extra_from_type",
											"GoldPageFromVideoChating");
									startActivity(rechargeIntent);
									finish();
								}
							});
		}

		@Override
		public void onChatError(String error) {
			showToast(error);
			endReason = 3;
			endCall();
		}

		@Override
		public void onCoinUpdated(String value) {
			// Integer division of the balance by the per-minute price; a result of 1 or less
			// (under two minutes left) shows the warning. Example: 150 / 100 = 1 warns, 200 / 100
			// = 2 does not.
			if (Integer.parseInt(value)
					/ Integer.parseInt(GoldConfig.videoGold) <= 1) {
				if (promptDialog != null && promptDialog.isShowing())
					promptDialog.cancel();
				promptDialog = DialogUtils.showDoubleButtonDialog(
						VideoChatActivity.this, true, null, new OnClickListener() {
							@Override
							public void onClick(View v) {
								promptDialog.cancel();
								Intent rechargeIntent = new Intent();
								rechargeIntent
										.setClass(VideoChatActivity.this,
												MyMoneyActivity.class);
								startActivity(rechargeIntent);
							}
						}, "提示", "金币余额不足，很快将会断开，是否充值金币", "取消", "去充值");
			}
		}
	};

	/**
	 * Dispatches the numbered messages posted by the call listener, the worker threads and the
	 * gift cache refresh. Every view and dialog change from those sources happens here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Message 3 comes from ACCEPTED; message 0 comes once the peer profile has loaded.
			if (message.what == 3) {
				showConnected(3);
			} else if (message.what == 0) {
				showRemoteUser();
			} else if (message.what == 4) {
				// No answer within 30 s: endReason 0 makes the caller branch toast that the peer
				// may be away, and message 6 skips the chat record.
				endReason = 0;
				endCall();
			} else if (message.what == 5) {
				// call timer tick, once per second
				handler.sendEmptyMessageDelayed(5, 1000);
				elapsedSeconds++;
				timeText.setText(formatDuration(elapsedSeconds));
				// Each time a full minute passes (60, 120, … seconds) and the current user's sex
				// is "1", callBilling.endVideoChat is called.
				if (elapsedSeconds % 60 == 0
						&& "1".equals(UserInfoHelper.currentUser.sex))
					callBilling.endVideoChat();
			} else if (message.what == 6) {
				// The bill thread packs the amounts as "gold,ycoin". For example "30,0" gives gold
				// "30" and ycoin "0".
				String[] info = ((String) message.obj).split(",");
				String gold = info[0];
				String ycoin = info[1];
				String strInfo;
				if ("1".equals(UserInfoHelper.currentUser.sex))
					strInfo = "本次视频聊天 " + timeText.getText() + " \n花了" + gold
							+ "金币";
				else
					strInfo = "本次视频聊天 " + timeText.getText() + " \n赚取了" + ycoin
							+ "Y币";
				// A timeout (endReason 0) shows the summary but writes no call record to the chat.
				if (endReason == 1 || endReason == 2 || endReason == 3)
					ChatHelper.sendVideoMessage(VideoChatActivity.this, remoteUser, "通话时间"
							+ timeText.getText().toString(), gold, ycoin);
				DialogUtils.showSingleButtonDialog(
						VideoChatActivity.this, false, "提示", strInfo, "确认",
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
			} else if (message.what == 13) {
				// endCall sets callEnded, so a redial queued before hang-up is skipped.
				if (!callEnded)
					makeVideoCall();
			} else if (message.what == 9) {
				String info = (String) message.obj;
				ChatHelper.sendVideoPreview(VideoChatActivity.this, remoteUser, "已取消");
				showToast(info);
				stopCallSound();
				playCallSound(2);
				finish();
			} else if (message.what == 10) {
				String info = (String) message.obj;
				showToast(info);
				ChatHelper.sendVideoPreview(VideoChatActivity.this, remoteUser, "已取消");
				stopCallSound();
				playCallSound(2);
				finish();
			} else if (message.what == 7) {
				// Result of GiftDialogs.refreshGiftCache. Code 1000 means the cached gift list can
				// now be shown.
				loadingDialog.dismiss();
				if (message.obj != null) {
					ApiResponse response = (ApiResponse) message.obj;
					if (response.getCode() == 1000) {
						GiftDialogs.selectedGift = null;
						giftDialog = GiftDialogs.showGiftDialog(
								VideoChatActivity.this,
								GiftDialogs.gifts, giftSelectListener);
					} else {
						showToast(response.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
			} else if (message.what == 11) {
				loadingDialog.dismiss();
				if (message.obj != null) {
					ApiResponse response = (ApiResponse) message.obj;
					// Code 1000 is success. 2005 opens the recharge dialog, with different text
					// for sex "0" and for other users. Any other code shows the server message.
					if (response.getCode() == 1000) {
						MobclickAgent.onEvent(getApplicationContext(),
								"GiftFromVideoChatPageSuccess");
						GiftDialogs.showGiftSuccessDialog(VideoChatActivity.this,
								pendingGift, pendingGiftCount, remoteUser,
								response.getInfo());
					} else if (response.getCode() == 2005) {
						String info;
						if ("0".equals(UserInfoHelper.currentUser.sex))
							info = "权限不足，赠送礼物失败";
						else
							info = "金币余额不足，赠送礼物失败，请充值后再试";
						DialogUtils
								.showRechargeDialog(VideoChatActivity.this, info,
										"GoldPageFromGift");
					} else {
						showToast(response.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
				// The pending gift is cleared on every outcome, so a later result cannot reuse it.
				pendingGift = null;
				pendingGiftCount = 0;
			} else if (message.what == 12) {
				// Hides the gift banner 3 s after refreshGiftView showed it.
				giftView.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Saves the chosen gift for the result dialog, then sends it on a worker thread. The response
	 * goes back as message 11, which is where the loading dialog is closed.
	 */
	OnGiftSendListener giftSelectListener = new OnGiftSendListener() {
		@Override
		public void onGiftSend(final Gift gift, final int count) {
			pendingGift = gift;
			pendingGiftCount = count;
			giftDialog.dismiss();
			loadingDialog = DialogUtils.showTextDialog(
					VideoChatActivity.this, "请稍候...");

			new Thread(new Runnable() {
				@Override
				public void run() {
					// The count is sent as its decimal string, for example 3 becomes "3". A null
					// response means the request failed and is reported as a server connection
					// failure.
					ApiResponse response = GiftApi.sendGift(
							VideoChatActivity.this, remoteUser.userId,
							gift.id, count + "");
					handler.sendMessage(handler.obtainMessage(11, response));
				}
			}).start();
		}
	};

	/**
	 * Returns mm:ss under an hour and hh:mm:ss from an hour on. Values of 0 or below give "00:00",
	 * and 100 hours or more are capped at "99:59:59".
	 */
	public String formatDuration(int totalSeconds) {
		if (totalSeconds <= 0)
			return "00:00";
		String result;
		// Example: 75 s gives 1 minute, which is under 60, and prints "01:15".
		int minutes = totalSeconds / 60;
		if (minutes < 60) {
			int seconds = totalSeconds % 60;
			result = timeFormat.format(minutes) + ":"
					+ timeFormat.format(seconds);
		} else {
			int hours = minutes / 60;
			if (hours > 99)
				return "99:59:59";
			minutes = minutes % 60;
			// Example: 3725 s gives 62 minutes, so hours 1, minutes 2 and seconds 3725 - 3600 -
			// 120 = 5, printed as "01:02:05".
			int seconds = totalSeconds - hours * 3600 - minutes * 60;
			result = timeFormat.format(hours) + ":"
					+ timeFormat.format(minutes) + ":"
					+ timeFormat.format(seconds);
		}
		return result;
	}

	/**
	 * Asks the server, on a worker thread, for the result of the finished call with this peer. On
	 * success it updates the cached current user and posts message 6 for the summary dialog.
	 */
	private void fetchCallBill() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = ApiUrls.videoChatFinishUrl;
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("tuserid", userId);
				// Only code 1000 posts message 6. Any other code, or a parse error, closes the
				// screen without the summary dialog.
				ApiResponse apiResponse = ApiResponse.fromJson(CommonUtil.postEncrypted(url, data));
				int code = apiResponse.getCode();
				try {
					if (code == 1000) {
						JSONObject jobj = new JSONObject(apiResponse.getInfo());
						String gold = CommonUtil.optString(jobj,
								"consumgold", "0");
						String ycoin = CommonUtil.optString(jobj,
								"earnycoin", "0");
						String yLevel = CommonUtil.optString(jobj, "ylevel",
								"0");
						String yCoin = CommonUtil.optString(jobj, "ycoin",
								"0");
						String goldCoin = CommonUtil
								.optString(jobj, "goldcoin", "0");
						String goldLevel = CommonUtil.optString(jobj,
								"goldlevel", "0");
						// Users with sex "1" get their gold balance and level refreshed. Everyone
						// else gets the Y-coin balance and grade.
						if ("1".equals(UserInfoHelper.currentUser.sex)) {
							UserInfoHelper.currentUser.vipLevel = goldLevel;
							UserInfoHelper.currentUser.goldCoin = goldCoin;
						} else {
							UserInfoHelper.currentUser.gradeLevel = yLevel;
							UserInfoHelper.currentUser.yCoin = yCoin;
						}
						handler.sendMessage(handler.obtainMessage(6, gold
								+ "," + ycoin));
						return;
					}
				} catch (Exception e) {
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * Clears the status text and hides all four action buttons. Callers then show only the ones
	 * their state needs.
	 */
	private void resetViews() {
		stateText.setText("");
		timeText.setText("");
		noAudioLayout.setVisibility(View.GONE);
		giftLayout.setVisibility(View.GONE);
		cancelLayout.setVisibility(View.GONE);
		answerLayout.setVisibility(View.GONE);
	}

	/**
	 * Caller mode dials right away, rings, arms a 30 s no-answer timeout and shows only cancel.
	 * Callee mode rings, hides both video surfaces, shows the per-minute rate, and offers reject
	 * and answer.
	 */
	private void setupCallUi() {
		resetViews();
		if (1 == actionType) {
			makeVideoCall();
			playCallSound(1);
			handler.sendEmptyMessageDelayed(4, 30000);
			stateText.setText("正在等待对方接受邀请");
			cancelLayout.setVisibility(View.VISIBLE);
		} else if (2 == actionType) {
			playCallSound(1);
			oppositeSurfaceView.setVisibility(View.GONE);
			localSurfaceView.setVisibility(View.GONE);
			timeText.setText("邀请你进行视频聊天");
			// Sex "0" sees what they earn per minute, and everyone else sees the gold cost per
			// minute.
			if ("0".equals(UserInfoHelper.currentUser.sex)) {
				stateText.setText("+" + GoldConfig.computeGoldAmount() + "Y币/分钟");
			} else
				stateText.setText("-" + GoldConfig.videoGold + "金币/分钟");
			cancelText.setText("拒绝");
			cancelLayout.setVisibility(View.VISIBLE);
			answerLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets up billing from the Intent's sex when one is given, then loads the peer profile off the
	 * main thread. Message 0 then fills the header.
	 */
	private void startCallSetup() {
		if (!TextUtils.isEmpty(userSex) && callBilling == null) {
			callBilling = new VideoChatManager(VideoChatActivity.this, userId, userSex,
					"");
			callBilling.setListener(billingListener);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				remoteUser = ApiService.getUserInfo(userId);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Skipped if the screen is already closing. Otherwise it creates billing from the fetched
	 * profile when the Intent had no sex, and fills the name, badge and avatar. The callee also
	 * gets a large background avatar.
	 */
	private void showRemoteUser() {
		if (isFinishing())
			return;
		if (callBilling == null) {
			callBilling = new VideoChatManager(VideoChatActivity.this, remoteUser.userId,
					remoteUser.sex, "");
			callBilling.setListener(billingListener);
		}
		sexView.setData(remoteUser);
		nameText.setText(remoteUser.nickname);
		ImageLoader.loadAvatarWithBorder(getApplicationContext(),
				remoteUser.avatar, headImage);
		if (2 == actionType) {
			head2Image.setVisibility(View.VISIBLE);
			head2View.setVisibility(View.VISIBLE);
			ImageLoader.loadBigImage(getApplicationContext(),
					remoteUser.avatar, head2Image);
		}
	}

	/**
	 * Only type 3 changes the views. Setting actionType to 3 makes later hang-ups call endCall and
	 * sends a disconnect into the connected-call branch.
	 */
	private void showConnected(int type) {
		actionType = type;

		if (3 == type) {
			resetViews();
			timeText.setText("00:00");
			if ("0".equals(UserInfoHelper.currentUser.sex)) {
				stateText.setText("+" + GoldConfig.computeGoldAmount() + "Y币/分钟");
			} else
				stateText.setText("-" + GoldConfig.videoGold + "金币/分钟");
			oppositeSurfaceView.setVisibility(View.VISIBLE);
			localSurfaceView.setVisibility(View.VISIBLE);
			// Shrinks the local preview to a 120×160 dp inset over the full-screen remote video.
			localSurfaceView.getLayoutParams().width = CommonUtil.dpToPx(
					VideoChatActivity.this, 120);
			localSurfaceView.getLayoutParams().height = CommonUtil.dpToPx(
					VideoChatActivity.this, 160);
			infoLayout.setVisibility(View.GONE);
			cancelText.setText("挂断");
			cancelLayout.setVisibility(View.VISIBLE);
			noAudioLayout.setVisibility(View.VISIBLE);
			giftLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Click handler for the four action buttons. The noaudio_layout button switches the camera.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.noaudio_layout) {
			switchCamera();
		} else if (id == R.id.cancel_layout) {
			endReason = 1;
			// Cancel sets endReason 1 first, so the disconnect branch treats this as the user's
			// own choice. Caller and connected states hang up, while the callee rejects.
			if (1 == actionType || 3 == actionType) {
				endCall();
			} else if (2 == actionType) {
				rejectCall();
			}
		} else if (id == R.id.gift_layout) {
			MobclickAgent.onEvent(getApplicationContext(), "GiftFromVideoChatPage");
			if (GiftDialogs.gifts == null) {
				loadingDialog = DialogUtils.showTextDialog(
						VideoChatActivity.this, "请稍候...");
				GiftDialogs.refreshGiftCache(handler, 7);
			} else {
				GiftDialogs.selectedGift = null;
				giftDialog = GiftDialogs.showGiftDialog(
						VideoChatActivity.this, GiftDialogs.gifts, giftSelectListener);
			}
		} else if (id == R.id.answer_layout) {
			// Answering waits for the peer profile; before it loads the tap does nothing.
			if (remoteUser != null)
				callBilling.startVideoChat();
		}
	}

	private void switchCamera() {
		try {
			EMClient.getInstance().callManager().switchCamera();
		} catch (Exception ex) {
		}
	}

	/**
	 * Re-binds both surfaces before each dial, including redials from message 13. If the service
	 * is not ready, the error is only logged.
	 */
	private void makeVideoCall() {
		EMClient.getInstance().callManager().setSurfaceView(localSurfaceView,
				oppositeSurfaceView);
		try {
			EMClient.getInstance().callManager().makeVideoCall(userId);
		} catch (EMServiceNotReadyException ex) {
			Log.e("video", "makeCall" + ex.toString());
		}
	}

	private void answerCall() {
		try {
			EMClient.getInstance().callManager().answerCall();
		} catch (Exception ex) {
			Log.e("video", "answerCall" + ex.toString());
		}
	}

	/**
	 * If rejecting throws, the screen closes here, because no disconnect callback would finish it.
	 */
	private void rejectCall() {
		try {
			EMClient.getInstance().callManager().rejectCall();
		} catch (Exception ex) {
			Log.e("video", "rejectCall" + ex.toString());
			finish();
		}
	}

	/**
	 * callEnded is set before anything else, so a redial posted after this point will not dial
	 * again.
	 */
	private void endCall() {
		callEnded = true;
		try {
			EMClient.getInstance().callManager().endCall();
		} catch (Exception ex) {
			Log.e("video", "endCall" + ex.toString());
			// If ending throws, this path does what the disconnect callback would: it sends the
			// cancelled preview, shows a toast, stops the ring, plays the end sound and closes.
			// After a transport drop the toast says the peer is offline.
			ChatHelper.sendVideoPreview(VideoChatActivity.this, remoteUser, "已取消");
			if (reconnecting)
				showToast("对方不在线，建议稍后再试");
			else
				showToast("已取消");
			stopCallSound();
			playCallSound(2);
			finish();
		}
	}
}
