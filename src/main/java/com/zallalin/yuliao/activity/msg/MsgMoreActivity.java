/*
 * A one-to-one chat screen. It reads the other user's id, name and picture from the launching
 * intent and opens the local chat conversation for that id. It shows the stored messages, then
 * loads the other user's profile in the background. The input layout is wired for text, camera
 * photos, private photos, gifts, video chat, guard purchase and WeChat exchange. Worker threads
 * and helpers post their results to the single shared handler, keyed by a "what" code. Most
 * sending actions do nothing until the profile load has set userInfo. Two broadcast receivers
 * refresh the list on new messages and redraw it when private photos change.
 */
package com.zallalin.yuliao.activity.msg;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.info.MyPrivatePhotosActivity;
import com.zallalin.yuliao.activity.leftmenu.MyMoneyActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.api.GiftApi;
import com.zallalin.yuliao.chat.adapter.ChatMessageAdapter;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.Gift;
import com.zallalin.yuliao.model.Order;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.ChatHelper;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.GiftDialogs;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.utils.VideoChatManager;
import com.zallalin.yuliao.utils.WechatExchangeHelper;
import com.zallalin.yuliao.view.MyTwinklingRefreshLayout;
import com.zallalin.yuliao.view.PhotoPopupWindow;
import com.zallalin.yuliao.view.emoji.ChatMsgLayout;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public class MsgMoreActivity extends BaseFragmentActivity implements OnClickListener {

	/**
	 * Local conversation with userId. Every loader checks it for null and treats null as no
	 * history.
	 */
	private EMConversation conversation;
	private View contentLayout;
	private AlertDialog giftDialog;
	/**
	 * Set by giftSelectListener and reset to null/0 in handler what 10 once the send result has
	 * been handled.
	 */
	private Gift selectedGift;
	private int selectedGiftCount;
	private AlertDialog goldLackDialog;
	private View goldLayout;
	private TextView goldCountText;
	/**
	 * imagePath is the local photo to send, taken from the permission path or from result 10.
	 * uploadedImagePath is the server path from uploadImage and is cleared after sending, so an
	 * earlier upload is not sent again.
	 */
	private String imagePath, uploadedImagePath;
	private String initialContent;
	/**
	 * Pull-down runs loadOlderMessages. Load-more is switched off in initViews, so onLoadMore is
	 * never reached.
	 */
	RefreshListenerAdapter refreshListener;

	private MyTwinklingRefreshLayout refreshLayout;
	private ListView listView;
	private View leftImage;
	private View rightImage, rightImage2;
	private AlertDialog loadingDialog, userDialog, guardGoldDialog,
			uploadingDialog;
	private ChatMessageAdapter msgAdapter;
	private String userId, username, userPic;
	private UserInfoLoadTask userLoadTask;
	/**
	 * Null until UserInfoLoadTask gets code 1000. Text, image, private-photo and exchange actions
	 * return early while it is null.
	 */
	private UserInfo userInfo;
	private ImageView guardHeadImage, guardImage;
	private View guardView;
	private TextView titleText;
	/**
	 * Built only after the profile loads. The adapter's item click checks for null because it can
	 * fire before that.
	 */
	private VideoChatManager videoChatLauncher;
	private ChatMsgLayout chatMsgLayout;
	/**
	 * Created when the loaded profile has tipFlag "0". It is dismissed by handler what 11 after
	 * 3000 ms, or when tapped.
	 */
	private TipPopupWindow tipWindow;
	private String fromPageType;
	private TextView giftVideoGuide;
	/**
	 * These three fields are scratch state for updateGiftGuide and are reset at the start of every
	 * scan.
	 */
	boolean hasGiftMsg, hasVideoMsg;// 是否有礼物消息，视频聊天消息
	int consecutiveSenderCount;// 发送方轮换数
	String lastSenderId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_msgmore);

		refreshListener = new RefreshListenerAdapter() {
			@Override
			public void onRefresh(TwinklingRefreshLayout refreshLayout) {
				loadOlderMessages();
			}

			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshLayout) {

			}
		};

		// Extras must be read first: initViews uses username, userId and userPic, and loadMessages
		// needs the conversation opened from userId.
		readIntentExtras();

		initViews();

		loadMessages();

		// Runs after initViews because it toggles goldLayout, which is looked up there.
		updateGoldEntry();

		// Both receivers are unregistered in onDestroy.
		BroadcastUtils.registerReceiver(this, "com.yuliao.get.newmsgs", msgReceiver);
		BroadcastUtils.registerReceiver(this, "broadcast_user_update_privatephotos",
				photoUpdateReceiver);

		// Asynchronous. Until onPostExecute succeeds, userInfo stays null and the guard, exchange
		// and video parts stay unset.
		loadUserInfo();

		trackMsgPage();
	}

	/**
	 * Logs a page event, plus a second event named by the from_page_type extra when the caller
	 * passed one.
	 */
	private void trackMsgPage() {
		MobclickAgent.onEvent(getApplicationContext(), "MsgPage");
		if (!TextUtils.isEmpty(fromPageType)) {
			MobclickAgent.onEvent(getApplicationContext(), fromPageType);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each pause marks every message in the conversation as read. It is skipped when no
		// conversation exists.
		if (conversation != null) {
			conversation.markAllMessagesAsRead();
		}
	}

	@Override
	public void onRightClick() {
		UserInfoHelper.openUserPageFromChat(userId, true, this);
	}

	@Override
	public void onBackPressed() {
		// The activity only goes back when chatMsgLayout.handleBackPressed returns true; otherwise
		// the press is left to the layout.
		if (chatMsgLayout.handleBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CommonUtil.clearImageCache(this);
		BroadcastUtils.unregisterReceiver(this, msgReceiver);
		BroadcastUtils.unregisterReceiver(this, photoUpdateReceiver);
		// Drops a pending tip-dismiss message so it cannot touch tipWindow after the activity is
		// gone.
		handler.removeMessages(11);
	}

	private void readIntentExtras() {
		initialContent = this.getIntent().getStringExtra("content");
		fromPageType = this.getIntent().getStringExtra("from_page_type");

		userId = this.getIntent().getStringExtra("userid");
		username = this.getIntent().getStringExtra("username");
		userPic = this.getIntent().getStringExtra("userpic");

		ensureConversation();
	}

	/**
	 * Fetched lazily and only while still null, so the later calls from loadMessages and
	 * refreshMessages retry if the first lookup returned nothing.
	 */
	private void ensureConversation() {
		if (conversation == null) {
			conversation = EMClient.getInstance().chatManager()
					.getConversation(userId);
		}
	}

	private void initViews() {
		refreshLayout = (MyTwinklingRefreshLayout) findViewById(R.id.TwinklingRefreshLayout);
		setupRefreshLayout(refreshLayout);
		refreshLayout.setOnRefreshListener(refreshListener);
		refreshLayout.setEnableLoadmore(false);

		titleText = (TextView) findViewById(R.id.Center_Text);
		leftImage = findViewById(R.id.Left_Image);
		rightImage = findViewById(R.id.Right_Image);
		rightImage2 = findViewById(R.id.Right_Image2);

		titleText.setText(username);

		leftImage.setOnClickListener(this);
		rightImage.setOnClickListener(this);
		rightImage2.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.msg_list);
		msgAdapter = new ChatMessageAdapter(this, userPic, userId);
		listView.setAdapter(msgAdapter);

		// Tapping a message item starts a video chat, but only once the profile has created
		// videoChatLauncher.
		msgAdapter.setItemListener(new ChatMessageAdapter.ItemListener() {
			@Override
			public void onItemClick() {
				if (videoChatLauncher != null) {
					videoChatLauncher.checkAndStartChat();
				}
			}
		});

		msgAdapter.setExchangeListener(new ChatMessageAdapter.ExchangeListener() {
			@Override
			public void onExchangeClick() {
				if (userInfo != null) {
					// 9 and 8 are the handler what codes for the save-id result and the Order
					// result. The title-bar button passes "" instead of "1" for the last argument.
					WechatExchangeHelper.exchangeWechat(MsgMoreActivity.this,
							userInfo, handler, 9, 8, "1");
				}
			}
		});

		goldLayout = findViewById(R.id.mygold_layout);
		goldCountText = (TextView) findViewById(R.id.goldcount_text);
		findViewById(R.id.goldadd_text).setOnClickListener(this);

		giftVideoGuide = (TextView) findViewById(R.id.gift_video_guide);
		giftVideoGuide.setOnClickListener(this);

		contentLayout = findViewById(R.id.content_layout);
		chatMsgLayout = (ChatMsgLayout) findViewById(R.id.chatmsg_layout);
		chatMsgLayout.setContentView(contentLayout);
		chatMsgLayout.setUserId(userId);
		chatMsgLayout.setContent(initialContent);
		chatMsgLayout
				.setOnPrivatePhotoClickListener(new ChatMsgLayout.PrivatePhotoClickListener() {
					@Override
					public void onPrivatePhotoClick() {
						Intent intent = new Intent();
						intent.setClass(MsgMoreActivity.this,
								MyPrivatePhotosActivity.class);
						intent.putExtra("extra_from_msg",
								true);
						// Request code 5 is handled in onActivityResult, which sends the chosen
						// private photo.
						startActivityForResult(intent, 5);
					}
				});
		chatMsgLayout.setOnPhotoClickListener(new ChatMsgLayout.PhotoClickListener() {
			@Override
			public void onPhotoClick() {
				// Request code 100 is handled in onPermissionResult, which needs both permissions
				// granted before the photo chooser opens.
				requestPermissionsIfNeeded(
						new String[] { Manifest.permission.CAMERA,
								Manifest.permission.WRITE_EXTERNAL_STORAGE },
						100);
			}
		});
		chatMsgLayout.setOnClickSendListener(new ChatMsgLayout.SendClickListener() {
			@Override
			public void onSend(String content) {
				// Text is dropped until the profile has loaded. The send result comes back as
				// handler what 1000.
				if (userInfo == null) {
					return;
				}
				ChatHelper.sendTextMessage(MsgMoreActivity.this, content,
						userInfo, handler);
			}
		});

		// Any touch on the list closes the emoji/input panel.
		refreshLayout.setOnTouche(new MyTwinklingRefreshLayout.TouchCallback() {
			@Override
			public void onTouch() {
				chatMsgLayout.hideInputPanel();
			}
		});

		guardView = findViewById(R.id.Guard_View);
		guardHeadImage = (ImageView) findViewById(R.id.Guard_Head);
		guardImage = (ImageView) findViewById(R.id.Guard_Image);
		guardView.setOnClickListener(this);
	}

	private void loadUserInfo() {
		userLoadTask = new UserInfoLoadTask();
		userLoadTask.execute();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.goldadd_text) {
			Intent intent = new Intent(this, MyMoneyActivity.class);
			intent.putExtra("extra_from_type", "GoldPageFromMsg");
			startActivity(intent);
		} else if (viewId == R.id.Guard_View) {
			MobclickAgent.onEvent(getApplicationContext(), "GuardFromMsgPage");
			onGuardClick();
		} else if (viewId == R.id.gift_video_guide) {
			// The banner's current text decides the action: the gift hint opens the gift dialog,
			// and any other text starts a video chat.
			if (giftHint.equals(giftVideoGuide.getText().toString())) {
				chatMsgLayout.showGiftDialog();
			} else {
				chatMsgLayout.startVideoChat();
			}
		} else if (viewId == R.id.Left_Image) {
			MsgMoreActivity.this.onBackPressed();
		} else if (viewId == R.id.Right_Image) {
			UserInfoHelper.openUserPageFromChat(userId, true, this);
		} else if (viewId == R.id.Right_Image2) {
			if (userInfo != null) {
				WechatExchangeHelper.exchangeWechat(this, userInfo, handler, 9,
						8, "");
			}
		}
	}

	/**
	 * If the current user already guards this user, the angel dialog opens at once. Otherwise the
	 * guard price is fetched on a worker thread and handled in what 2, whose dialog choice goes
	 * through dialogListener to what 3.
	 */
	private void onGuardClick() {
		if (!TextUtils.isEmpty(userInfo.guardInfo.guardUserId)
				&& userInfo.guardInfo.guardUserId.equals(UserInfoHelper.currentUser.userId)) {
			DialogUtils.showGuardAngelDialog(this, userInfo, false);
		} else {
			loadingDialog = DialogUtils.showTextDialog(this, "请稍候...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					ApiResponse result = ApiService.getGuardPrice(userInfo.userId);
					handler.sendMessage(handler.obtainMessage(2, result));
				}
			}).start();
		}
	}

	/**
	 * The coin entry is shown only when the current user's sex is "1". Coins are refreshed off the
	 * main thread, and what 1 updates the text only when the refresh returned 1000.
	 */
	private void updateGoldEntry() {
		if ("1".equals(UserInfoHelper.currentUser.sex)) {
			goldLayout.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (UserInfoHelper.refreshUserCoins().getCode() == 1000) {
						handler.sendEmptyMessage(1);
					}
				}
			}).start();
		} else {
			goldLayout.setVisibility(View.GONE);
		}
	}

	private void loadMessages() {
		ensureConversation();

		if (conversation != null) {
			List<EMMessage> messages = conversation.getAllMessages();
			// When a last message exists, the getAllMessages result is replaced by up to 20 older
			// messages from the database plus that last message, so a long history shows at most
			// 21 items.
			EMMessage lastMessage = conversation.getLastMessage();
			if (lastMessage != null) {
				messages = conversation.loadMoreMsgFromDB(lastMessage.getMsgId(), 20);
				messages.add(lastMessage);
			}
			msgAdapter.setMessages(messages);
			// Scrolls to the end so the newest message is visible.
			listView.setSelection(msgAdapter.getCount());
		}
		updateGiftGuide();
	}
	/**
	 * 更新底部文字提示语：
	 * 双方消息已来回三轮及以上，或已有礼物消息和视频聊天消息时不提示；
	 * 只有一方发过消息且没有礼物消息时提示送礼物，否则没有视频聊天消息时提示视频聊天；
	 * 女生或消息数达到20条时不显示
	 */
	private String giftHint = "送个礼物，表达你的心意 >";
	private String videoHint = "视频聊天，拉近距离 >";

	/**
	 * Works from the adapter's current list. It is called after every full load or refresh.
	 */
	private void updateGiftGuide() {
		// Once the banner is hidden it stays hidden for this screen, because every later call
		// returns here.
		if (giftVideoGuide.getVisibility() == View.GONE) {
			return;
		}
		if ("0".equals(UserInfoHelper.currentUser.sex) || msgAdapter.getCount() >= 20) {
			giftVideoGuide.setVisibility(View.GONE);
		} else {
			List<EMMessage> msgs = msgAdapter.getMessages();
			if (msgs != null && msgs.size() >= 1) {
				hasGiftMsg = false;
				hasVideoMsg = false;
				// The scan state lives in fields, so it is reset before each pass.
				lastSenderId = "";
				consecutiveSenderCount = 1;
				// Walks from newest to oldest, counting sender changes. For example, senders A, A,
				// B, A give count 1, 1, 2, 3; the loop stops at 3 and the banner hides. Gift/video
				// flags only reflect the messages scanned before the break.
				for (int i = msgs.size() - 1; i >= 0; i--) {
					EMMessage msg = msgs.get(i);
					String type = msg.getStringAttribute("ctype", "");
					if ("gift".equals(type)) {
						hasGiftMsg = true;
					} else if ("video".equals(type)) {
						hasVideoMsg = true;
					}

					if (TextUtils.isEmpty(lastSenderId)) {
						consecutiveSenderCount = 1;
						lastSenderId = msg.getFrom();
					} else if (!lastSenderId.equals(msg.getFrom())) {
						lastSenderId = msg.getFrom();
						consecutiveSenderCount++;
						if (consecutiveSenderCount >= 3) {
							break;
						}
					}
				}
				// Example: only one sender and no gift message shows the gift hint; two senders, a
				// gift but no video shows the video hint.
				if (consecutiveSenderCount >= 3) {
					giftVideoGuide.setVisibility(View.GONE);
				} else if (hasGiftMsg && hasVideoMsg) {
					giftVideoGuide.setVisibility(View.GONE);
				} else if (consecutiveSenderCount == 1 && !hasGiftMsg) {
					giftVideoGuide.setVisibility(View.VISIBLE);
					giftVideoGuide.setText(giftHint);
				} else if (!hasVideoMsg) {
					giftVideoGuide.setVisibility(View.VISIBLE);
					giftVideoGuide.setText(videoHint);
				} else {
					giftVideoGuide.setVisibility(View.GONE);
				}
			} else {
				// An empty conversation shows the gift hint.
				giftVideoGuide.setVisibility(View.VISIBLE);
				giftVideoGuide.setText(giftHint);
			}
		}
	}

	/**
	 * Runs on every new-message broadcast. It refreshes the coin text and replaces the list with
	 * getAllMessages without moving the scroll position.
	 */
	private void refreshMessages() {
		ensureConversation();

		if (goldCountText != null) {
			goldCountText.setText(UserInfoHelper.currentUser.goldCoin);
		}
		if (conversation == null) {
			return;
		}

		List<EMMessage> messages = conversation.getAllMessages();
		msgAdapter.setMessages(messages);
		updateGiftGuide();
	}

	/**
	 * Loads up to 20 messages older than the first one shown and puts them in front of the list.
	 */
	private void loadOlderMessages() {
		int oldCount = 0;
		if (msgAdapter.getCount() > 0) {
			EMMessage firstMsg = msgAdapter.getMessage(0);
			List<EMMessage> olders = conversation.loadMoreMsgFromDB(
					firstMsg.getMsgId(), 20);

			if (olders != null && olders.size() > 0) {
				msgAdapter.prependMessages(olders);
				oldCount = olders.size();
			}
		}

		// Always posts what 0, even with a count of 0, so the refresh indicator stops. Selecting
		// index oldCount keeps the previously first message in view; with 20 prepended it selects
		// index 20.
		handler.sendMessageDelayed(handler.obtainMessage(0, oldCount), 0);
	}

	@Override
	public void onPermissionResult(int requestCode, int[] grantResults) {
		super.onPermissionResult(requestCode, grantResults);
		if (requestCode == 100 && grantResults.length >= 2) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				// The file name comes from the current time in milliseconds. imagePath is stored
				// so a later result 9 uploads this file.
				File file = new File(ApiUrls.photoDir + File.separator
						+ String.valueOf(System.currentTimeMillis()) + ".jpg");
				imagePath = file.getPath();
				new PhotoPopupWindow(this, chatMsgLayout, file, "4");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 9 uploads the imagePath prepared earlier. Result 10 supplies its path in the
		// imgpath extra.
		if (requestCode == 9 && resultCode == RESULT_OK) {
			chatMsgLayout.hideInputPanel();
			uploadImage();
		} else if (requestCode == 10 && resultCode == RESULT_OK) {
			if (data != null) {
				chatMsgLayout.hideInputPanel();
				imagePath = data.getStringExtra("imgpath");
				uploadImage();
			}
		} else if (requestCode == 5 && resultCode == RESULT_OK
				&& userInfo != null && data != null) {
			chatMsgLayout.hideInputPanel();
			String id = data.getStringExtra("extra_private_id");
			String path = data.getStringExtra("extra_private_path");
			if (TextUtils.isEmpty(path) || TextUtils.isEmpty(id)) {
				return;
			}
			MobclickAgent.onEvent(getApplicationContext(), "MsgPageSendPrivatePhoto");
			ChatHelper.sendPrivateImageMessage(this, path, id, userInfo,
					handler);
		}
	}

	/**
	 * Uploads on a worker thread and reports what 4 when a server path came back, or what 6
	 * otherwise. Both branches cancel uploadingDialog.
	 */
	private void uploadImage() {
		uploadingDialog = DialogUtils.showTextDialog(this, "图片发送中");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(imagePath)) {
					uploadedImagePath = CommonUtil.uploadImage(imagePath);
				}
				if (TextUtils.isEmpty(uploadedImagePath)) {
					handler.sendEmptyMessage(6);
				} else {
					handler.sendEmptyMessage(4);
				}
			}
		}).start();
	}

	/**
	 * The loaded list is handled in handler what 7, which opens the gift picker.
	 */
	private void loadGiftList() {
		loadingDialog = DialogUtils.showTextDialog(this, "请稍候...");
		GiftDialogs.refreshGiftCache(handler, 7);
	}

	/**
	 * Built during activity construction, so it runs on the main thread. Each result from the
	 * worker threads and helpers arrives here under its what code.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// what 0: the number of messages just prepended, used as the scroll position.
				int oldCount = (Integer) msg.obj;
				listView.setSelection(oldCount);

				refreshLayout.finishRefreshing();

			} else if (msg.what == 1) {
				goldCountText.setText(UserInfoHelper.currentUser.goldCoin);
			} else if (msg.what == 2) {
				// what 2: guard price result. On 1000 the info text goes into the guard dialog,
				// whose selection is handled by dialogListener.
				loadingDialog.dismiss();
				if (msg.obj != null) {
					ApiResponse result = (ApiResponse) msg.obj;
					if (result.getCode() == 1000) {
						String content = result.getInfo();
						userDialog = DialogUtils.showGuardDialog(MsgMoreActivity.this,
								userInfo, dialogListener, content);
					} else {
						showToast(result.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
			} else if (msg.what == 3) {
				// what 3: guard transfer result. On success the profile is reloaded so the guard
				// view updates, and other screens are told by broadcast. Code 2006 opens a
				// recharge dialog whose text depends on the current user's sex.
				loadingDialog.dismiss();
				if (msg.obj != null) {
					ApiResponse result = (ApiResponse) msg.obj;
					if (result.getCode() == 1000) {
						MobclickAgent.onEvent(getApplicationContext(), "GuardFromMsgPageSuccess");
						DialogUtils.showGuardAngelDialog(MsgMoreActivity.this, userInfo, true);
						loadUserInfo();
						BroadcastUtils.sendBroadcast(MsgMoreActivity.this,
								"broadcast_user_update_datas");
					} else if (result.getCode() == 2006) {
						String dialogContent;
						if ("0".equals(UserInfoHelper.currentUser.sex)) {
							dialogContent = "权限不足，守护女神失败";
						} else {
							dialogContent = "金币余额不足，守护女神失败，请充值后再试";
						}
						guardGoldDialog = DialogUtils.showRechargeDialog(
								MsgMoreActivity.this, dialogContent,
								"GoldPageFromGuard");
					} else {
						showToast(result.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
			} else if (msg.what == 4) {
				uploadingDialog.cancel();
				if (userInfo == null) {
					return;
				}
				// what 4: sends the uploaded image, then clears the path so it cannot be sent
				// twice.
				if (!TextUtils.isEmpty(uploadedImagePath)) {
					ChatHelper.sendImageMessage(MsgMoreActivity.this,
							uploadedImagePath, userInfo, this);
					uploadedImagePath = null;
				}
			} else if (msg.what == 6) {
				uploadingDialog.cancel();
				showToast("图片发送失败");
			} else if (msg.what == 7) {
				// Reply to loadGiftList: the gift picker opens once the list has loaded.
				loadingDialog.dismiss();
				if (msg.obj != null) {
					ApiResponse result = (ApiResponse) msg.obj;
					if (result.getCode() == 1000) {
						GiftDialogs.selectedGift = null;
						giftDialog = GiftDialogs.showGiftDialog(MsgMoreActivity.this,
								GiftDialogs.gifts, giftSelectListener);
					} else {
						showToast(result.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
			} else if (msg.what == 1000) {
				// what 1000: text send result. 2003/2004 open the recharge dialog; 1000 and 2030
				// clear the input; anything else shows the message.
				if (msg.obj != null) {
					ApiResponse result = (ApiResponse) msg.obj;
					if (result.getCode() == 2003
							|| result.getCode() == 2004) {
						goldLackDialog = DialogUtils.showRechargeDialog(
								MsgMoreActivity.this,
								"金币余额不足，消息发送失败，请充值后再试",
								"GoldPageFromMsg");
						chatMsgLayout.hideInputPanel();
					} else if (result.getCode() == 1000
							|| result.getCode() == 2030) {
						chatMsgLayout.clearInput();
					} else {
						showToast("" + result.getMessage());
						chatMsgLayout.hideInputPanel();
					}
				}
			}
			// what 8 is tested as its own if, after the chain above. Its obj is an Order from the
			// exchange helper.
			if (msg.what == 8) {
				if (msg.obj != null) {
					final Order order = (Order) msg.obj;
					if (order.getCode() == 1000) {
						// Only order statuses "1" and "0" open the exchange dialog; any other
						// status shows payType.
						if ("1".equals(order.status)
								|| "0".equals(order.status)) {
							DialogUtils
									.showWechatExchangeDialog(
											MsgMoreActivity.this,
											order,
											userInfo,
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													// A current user with sex "0" and no WeChat id is
													// first asked for one, which is saved with the
													// result in what 9. Otherwise status "1" copies
													// goodsName to the clipboard, and status "0" opens
													// the gift picker, loading the list first when none
													// is cached.
													if (TextUtils
															.isEmpty(UserInfoHelper.currentUser.wechatId)
															&& "0".equals(UserInfoHelper.currentUser.sex)) {
														DialogUtils.showCompleteWechatDialog(MsgMoreActivity.this,
																new DialogUtils.WechatInputListener() {
																	@Override
																	public void onInput(
																			String wechatId) {
																		if (!TextUtils
																				.isEmpty(wechatId)) {
																			WechatExchangeHelper
																					.saveWechatId(
																							MsgMoreActivity.this,
																							wechatId,
																							handler,
																							9);
																		}
																	}
																});
													} else {
														if ("1".equals(order.status)) {
															// 复制微信
															ClipboardManager clipboard = (ClipboardManager) MsgMoreActivity.this
																	.getSystemService(Context.CLIPBOARD_SERVICE);
															clipboard.setText(order.goodsName);
															showToast("复制成功");
														} else if ("0"
																.equals(order.status)) {
															if (GiftDialogs.gifts == null) {
																loadGiftList();
															} else {
																GiftDialogs.selectedGift = null;
																giftDialog = GiftDialogs
																		.showGiftDialog(
																				MsgMoreActivity.this,
																				GiftDialogs.gifts,
																				giftSelectListener);
															}
														}
													}
												}
											});
						} else {
							showToast(order.payType);
						}
					} else {
						showToast(order.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
			} else if (msg.what == 9) {
				if (msg.obj != null) {
					ApiResponse result = (ApiResponse) msg.obj;
					if (result.getCode() == 1000) {
						showToast("保存成功");
					} else {
						showToast(result.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
			} else if (msg.what == 10) {
				// what 10: gift send result. 2005 opens a recharge dialog whose text depends on
				// the current user's sex.
				loadingDialog.dismiss();
				if (msg.obj != null) {
					ApiResponse result = (ApiResponse) msg.obj;
					if (result.getCode() == 1000) {
						MobclickAgent.onEvent(getApplicationContext(), "GiftFromUserPageSuccess");
						GiftDialogs.showGiftSuccessDialog(MsgMoreActivity.this,
								selectedGift, selectedGiftCount, userInfo,
								result.getInfo());
					} else if (result.getCode() == 2005) {
						String dialogContent;
						if ("0".equals(UserInfoHelper.currentUser.sex)) {
							dialogContent = "权限不足，赠送礼物失败";
						} else {
							dialogContent = "金币余额不足，赠送礼物失败，请充值后再试";
						}
						DialogUtils.showRechargeDialog(MsgMoreActivity.this,
								dialogContent, "GoldPageFromGift");
					} else {
						showToast(result.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
				// Cleared after every outcome, including failures, so the next send starts fresh.
				selectedGift = null;
				selectedGiftCount = 0;
			} else if (msg.what == 11) {
				// what 11: delayed close of the tip popup posted by UserInfoLoadTask.
				if (tipWindow != null) {
					tipWindow.dismiss();
				}
			}
		}
	};

	/**
	 * Shows a wait dialog and sends the gift on a worker thread. The result is handled in what 10.
	 */
	GiftDialogs.OnGiftSendListener giftSelectListener = new GiftDialogs.OnGiftSendListener() {
		@Override
		public void onGiftSend(final Gift gift, final int count) {
			// The chosen count is kept in selectedGiftCount and passed on to the success dialog
			// in what 10.
			selectedGift = gift;
			selectedGiftCount = count;
			giftDialog.dismiss();
			loadingDialog = DialogUtils.showTextDialog(MsgMoreActivity.this,
					"请稍候...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					ApiResponse result = GiftApi.sendGift(MsgMoreActivity.this,
							userInfo.userId, gift.id, "" + count);
					handler.sendMessage(handler.obtainMessage(10, result));
				}
			}).start();
		}
	};

	/**
	 * Takes the value chosen in the guard dialog, closes that dialog if it is still showing, and
	 * transfers coins on a worker thread. The result is handled in what 3.
	 */
	DialogUtils.SelectListener dialogListener = new DialogUtils.SelectListener() {
		@Override
		public void onSelect(final String phone) {
			if (userDialog != null && userDialog.isShowing()) {
				userDialog.dismiss();
			}
			loadingDialog = DialogUtils.showTextDialog(MsgMoreActivity.this,
					"请稍候...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					ApiResponse result = ApiService.transferGoldCoin(userInfo.userId, phone);
					handler.sendMessage(handler.obtainMessage(3, result));
				}
			}).start();
		}
	};

	/**
	 * Loads the other user's profile off the main thread. Every UI change waits for code 1000; any
	 * other code leaves userInfo null.
	 */
	class UserInfoLoadTask extends AsyncTask<Void, Object, UserInfo> {
		@Override
		protected UserInfo doInBackground(Void... params) {
			return ApiService.getUserInfo(userId);
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			if (result.getCode() == 1000) {
				userInfo = result;
				
				// The exchange button is hidden (space kept) when both users have sex "1";
				// otherwise it is shown, with the tip when tipFlag is "0".
				if ("1".equals(userInfo.sex) && "1".equals(UserInfoHelper.currentUser.sex)) {
					rightImage2.setVisibility(View.INVISIBLE);
				} else {
					rightImage2.setVisibility(View.VISIBLE);
					
					if ("0".equals(result.tipFlag)) {
						tipWindow = new TipPopupWindow(MsgMoreActivity.this, rightImage2, result.sex);
						handler.sendEmptyMessageDelayed(11, 3000);
					}
				}

				// The adapter, video launcher and input layout all get the loaded profile, so
				// these features start working only from here.
				msgAdapter.setOtherUser(result);

				videoChatLauncher = new VideoChatManager(MsgMoreActivity.this,
						result.userId, result.sex, "VideoChatPageFromMsgPage");
				if (chatMsgLayout != null) {
					chatMsgLayout.setUser(result);
					chatMsgLayout.setOnClickVideoListener(new ChatMsgLayout.VideoClickListener() {
						@Override
						public void onVideoClick() {
							// The video click is ignored only when the other user has sex "0" and
							// videoChatFlag "0".
							if (!("0".equals(userInfo.sex) && "0"
									.equals(userInfo.videoChatFlag))) {
								videoChatLauncher.checkAndStartChat();
							}
						}
					});
				}

				// The guard view is shown only for another user with sex "0". Its images depend on
				// whether a guard user id is set.
				guardView.setVisibility(View.GONE);
				if ("0".equals(result.sex)) {
					guardView.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(result.guardInfo.guardUserId)) {

						ImageLoader.loadAvatar(MsgMoreActivity.this,
								result.guardInfo.avatar, guardHeadImage);
						guardImage
								.setImageResource(R.drawable.icon_is_guard_angel);
					} else {
						guardHeadImage
								.setImageResource(R.drawable.user_head);
						guardImage
								.setImageResource(R.drawable.icon_no_guard_angel2);
					}
				}
			}
		}

	}

	/**
	 * Reloads the whole list whenever the new-messages broadcast arrives.
	 */
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshMessages();
		}
	};

	/**
	 * Redraws the rows when the private-photo update broadcast arrives.
	 */
	private BroadcastReceiver photoUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			msgAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * A tip image shown as soon as it is built, below the exchange button and offset by -40 dp and
	 * -10 dp. It is not focusable, so the input keeps focus. A second image is used when the other
	 * user is "0" and the current user is "1". Tapping it dismisses it.
	 */
	private class TipPopupWindow extends PopupWindow {

		private ImageView tipImage;

		public TipPopupWindow(Activity activity, View anchor, String userSex) {
			tipImage = new ImageView(activity);
			tipImage.setImageResource(R.drawable.icon_wechat_tips1);
			if ("0".equals(userSex) && "1".equals(UserInfoHelper.currentUser.sex)) {
				tipImage.setImageResource(R.drawable.icon_wechat_tips2);
			}
			setContentView(tipImage);
			setWidth(LayoutParams.WRAP_CONTENT);
			setHeight(LayoutParams.WRAP_CONTENT);
			setTouchable(true);
			setFocusable(false);
			setOutsideTouchable(true);
			setBackgroundDrawable(null);

			showAsDropDown(anchor, CommonUtil.dpToPx(activity, -40.0F),
					CommonUtil.dpToPx(activity, -10.0F));
			tipImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}
}
