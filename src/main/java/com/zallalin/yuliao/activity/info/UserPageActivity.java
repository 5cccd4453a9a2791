/*
 * Shows one user's profile page and lets the viewer act on it: follow or unfollow, send gifts,
 * apply to guard, exchange WeChat, chat, video chat, and browse photos, shows and guarded users.
 * Loading goes through UserInfoLoadTask, and showUserInfo then fills every section from the result
 * and stores it in userInfo, which most click handlers need before they act. Network actions run
 * on plain threads and post their ApiResponse or Order to messageHandler under an integer code,
 * and the matching case updates the UI on the main thread. Six broadcast actions and each
 * successful gift or guard reload the whole profile.
 */
package com.zallalin.yuliao.activity.info;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.gift.ReceiveGiftActivity;
import com.zallalin.yuliao.activity.show.ShowPlayActivity;
import com.zallalin.yuliao.adapter.PhotoGridAdapter;
import com.zallalin.yuliao.adapter.VideoPagerAdapter;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.api.GiftApi;
import com.zallalin.yuliao.config.GreetingPicker;
import com.zallalin.yuliao.model.Gift;
import com.zallalin.yuliao.model.Photo;
import com.zallalin.yuliao.model.Order;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.model.UserProfile;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.ChatHelper;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.GiftDialogs;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.utils.VideoChatManager;
import com.zallalin.yuliao.utils.WechatExchangeHelper;
import com.zallalin.yuliao.view.AutoScrollViewPager;
import com.zallalin.yuliao.view.SexGradeSelfieView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserPageActivity extends BaseFragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Title bar controls; the right image is an edit icon on the viewer's own page and a "more"
	 * icon on anyone else's, and onClick branches the same way.
	 */
	private ImageView leftImage, rightImage;
	private TextView titleText;

	private RelativeLayout userImageLayout;
	private AutoScrollViewPager viewPager;
	private LinearLayout pointLayout;
	private SexGradeSelfieView sexGradeView;
	private TextView signText;
	private ImageView guardImage, guardUserImage;

	private TextView nameText, authFocusText, weChatText, weChatEditText;
	private View weChatView, weChatEmptyView;

	private View showLayout, showMoreLayout;
	private TextView showCountText;

	private View show1Layout;
	private ImageView show1Image;
	private TextView show1TypeText, show1TitleText, show1HotText;
	private View unlock1View;

	private View show2Layout;
	private ImageView show2Image;
	private TextView show2TypeText, show2TitleText, show2HotText;
	private View unlock2View;

	private View girlsCountView, girlsLine;
	private TextView girlsCountText;
	private ImageView girl1Image, girl2Image, girl3Image;

	private GridView photoGrid;
	private View noPrivateImageView;
	private ImageView upPrivateImage;
	private TextView upPrivateText;
	private View imagePrivateView;

	private View giftView;
	private TextView giftText, photoCountText, giftCountText;

	/**
	 * Pager adapter for the header photos; showUserInfo hands it the photo list on every load.
	 */
	private VideoPagerAdapter imagePagerAdapter;
	private PhotoGridAdapter photoGridAdapter;

	private View getGiftView;
	private TextView getGiftText;

	private View emptyView, emptyView2;
	private View bottomView;
	private ImageView videoChatImage, chatImage;

	/**
	 * loadingDialog is shared by every request: each starter replaces it with a new progress
	 * dialog, and most messageHandler cases dismiss it, so a case reached without a request having
	 * set it first would fail on null.
	 */
	private AlertDialog moreDialog, loadingDialog;
	private AlertDialog sendDialog, giftDialog, goldDialog;
	/**
	 * Stays null until the first successful load; onClick returns early while it is null, so no
	 * action below that check can run against missing data.
	 */
	private UserInfo userInfo;
	/**
	 * Holds only the most recently started load task, which is the one onDestroy cancels.
	 */
	private UserInfoLoadTask userInfoTask;

	/**
	 * One dot per header photo, in the same order as userPhotos; updateDots indexes both lists
	 * with the same position.
	 */
	private List<ImageView> dotViews;
	private List<Photo> userPhotos;

	private String userId;
	private boolean fromChat;
	private String fromType;
	/**
	 * Gift and count chosen in the gift dialog, kept until message 7 arrives so the success dialog
	 * can show them, then reset.
	 */
	private Gift selectedGift;
	private int selectedGiftCount;
	/**
	 * Rebuilt on every showUserInfo call, so it is null until the first load completes; the video
	 * chat click is only reachable after that because of the userInfo check in onClick.
	 */
	private VideoChatManager videoChatLauncher;

	/**
	 * One Toast instance reused for greeting results, so a new result replaces the text of the
	 * toast already on screen instead of stacking another.
	 */
	private Toast messageToast;

	/**
	 * Called by the gift dialog when a gift and count are chosen; it remembers them, closes the
	 * dialog, shows the progress dialog and sends the gift on a worker thread.
	 */
	GiftDialogs.OnGiftSendListener giftSelectListener =

	new GiftDialogs.OnGiftSendListener() {
		@Override
		public void onGiftSend(final Gift gift, final int count) {
			selectedGift = gift;
			selectedGiftCount = count;

			giftDialog.dismiss();
			loadingDialog = DialogUtils.showTextDialog(UserPageActivity.this,
					"请稍候...");

			// The network call must stay off the main thread; the result is posted back as message
			// 7, where the dialogs and the reload are handled.
			new Thread(new Runnable() {
				@Override
				public void run() {
					ApiResponse apiResponse = GiftApi.sendGift(
							UserPageActivity.this, userInfo.userId, gift.id, count
									+ "");
					messageHandler.sendMessage(messageHandler.obtainMessage(7,
							apiResponse));
				}
			}).start();
		}
	};

	/**
	 * Handles the bottom sheet from the right title icon: the first entry opens the report screen
	 * for this user, the second toggles follow, and any other tap only closes the sheet.
	 */
	View.OnClickListener dialogClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// "举报", "取消关注", "取消"
			int resId = v.getId();
			// The sheet is closed and dropped before acting so the next tap on the right icon
			// builds a new one with the current follow label.
			moreDialog.dismiss();
			moreDialog = null;

			if (resId == R.id.TextView_Content1) {
				if (userInfo != null) {
					Intent intent = new Intent();
					intent.setClass(UserPageActivity.this,
							ReportedActivity.class);
					intent.putExtra("extra_user_id", userInfo.userId);
					startActivity(intent);
				}
			} else if (resId == R.id.TextView_Content2) { // "取消关注"
				toggleFollow();
			}
		}

	};

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper; worker threads post here so all UI changes happen on that thread. msg.what picks the
	 * request kind and msg.obj carries the response, or null when the server could not be reached.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// Guard price result from requestGuard. On code 1000 the price text from getInfo is
			// shown in a guard dialog whose confirmation goes to inputListener.
			case 1: // 申请守护
				loadingDialog.dismiss();
				if (msg.obj != null) {
					ApiResponse response = (ApiResponse) msg.obj;
					if (response.getCode() == 1000) {
						String guardTip = response.getInfo();
						// The guard dialog is built once and reused, so the tip from the first
						// successful response keeps being the one shown on later opens.
						if (sendDialog == null) {
							sendDialog = DialogUtils.showGuardDialog(
									UserPageActivity.this, userInfo,
									inputListener, guardTip);
						} else {
							sendDialog.show();
						}
					} else {
						showToast(response.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
				break;
			case 2: // 守护女神
				// Result of the gold transfer started by inputListener. Code 1000 counts as a
				// successful guard, and 2006 opens a recharge prompt whose wording depends on
				// whether the current user's sex is "0".
				loadingDialog.dismiss();
				if (msg.obj != null) {
					ApiResponse response = (ApiResponse) msg.obj;
					if (response.getCode() == 1000) {
						MobclickAgent.onEvent(getApplicationContext(),
								"GuardFromUserPageSuccess");
						DialogUtils.showGuardAngelDialog(UserPageActivity.this,
								userInfo, true);
						// Reloads the profile so the new guard avatar and icon appear.
						loadUserInfo();
					} else if (response.getCode() == 2006) {
						String msgString = ("0"
								.equals(UserInfoHelper.currentUser.sex) ? "权限不足，守护女神失败"
								: "金币余额不足，守护女神失败，请充值后再试");

						goldDialog = DialogUtils.showRechargeDialog(
								UserPageActivity.this, msgString,
								"GoldPageFromGuard");
					} else {
						showToast(response.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
				break;
			case 3: // 关注
				// Follow result. The profile is not reloaded: the fan count and follow status are
				// patched locally, so a fan count of "12" becomes "13" and the follow button is
				// hidden.
				loadingDialog.dismiss();
				if (msg.obj != null) {
					ApiResponse response = (ApiResponse) msg.obj;
					if (response.getCode() == 1000) {
						showToast("关注成功");
						userInfo.followStatus = "1";
						// parseInt throws if fansCount is not a plain integer string.
						int f = Integer.parseInt(userInfo.fansCount) + 1;
						userInfo.fansCount = f + "";
						userInfo.followStatus = "1";
						if (authFocusText.getVisibility() == View.VISIBLE) {
							authFocusText.setVisibility(View.GONE);
						}
					} else {
						showToast(response.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
				break;
			case 4:// 取消关注
				// Unfollow result, the mirror of case 3: the fan count drops by one, for example
				// "13" to "12", status becomes "0" and the follow button shows again.
				loadingDialog.dismiss();
				if (msg.obj != null) {
					ApiResponse response = (ApiResponse) msg.obj;
					if (response.getCode() == 1000) {
						showToast("取消关注成功");
						int f = Integer.parseInt(userInfo.fansCount) - 1;
						userInfo.fansCount = f + "";

						userInfo.followStatus = "0";
						if (authFocusText.getVisibility() == View.GONE) {
							authFocusText.setVisibility(View.VISIBLE);
						}
					} else {
						showToast(response.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
				break;
			case 6: // 获取礼物列表
				// Gift list refresh from requestGift; on success the dialog is built from the
				// cache GiftDialogs now holds.
				loadingDialog.dismiss();
				if (msg.obj != null) {
					ApiResponse response = (ApiResponse) msg.obj;
					if (response.getCode() == 1000) {
						// Clears any earlier pick so the dialog opens with nothing selected.
						GiftDialogs.selectedGift = null;
						giftDialog = GiftDialogs.showGiftDialog(
								UserPageActivity.this, GiftDialogs.gifts,
								giftSelectListener);
					} else {
						showToast(response.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
				break;
			case 7: // 发送礼物
				// Gift send result. Success reloads the profile so gift counts update, then shows
				// the success dialog with the remembered gift and count; 2005 opens a recharge
				// prompt.
				loadingDialog.dismiss();
				if (msg.obj != null) {
					ApiResponse response = (ApiResponse) msg.obj;
					if (response.getCode() == 1000) {
						MobclickAgent.onEvent(getApplicationContext(),
								"GiftFromUserPageSuccess");
						loadUserInfo();
						GiftDialogs.showGiftSuccessDialog(UserPageActivity.this,
							selectedGift, selectedGiftCount, userInfo, response.getInfo());
					} else if (response.getCode() == 2005) {
						String msgString = ("0"
								.equals(UserInfoHelper.currentUser.sex) ? "权限不足，赠送礼物失败"
								: "金币余额不足，赠送礼物失败，请充值后再试");

						DialogUtils.showRechargeDialog(UserPageActivity.this,
								msgString, "GoldPageFromGift");
					} else {
						showToast(response.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}

				// Cleared on every outcome, including failures, so a stale gift is never shown
				// after a later send.
				selectedGift = null;
				selectedGiftCount = 0;
				break;
			case 8: // 微信互换
				// WeChat exchange result. Order status "1" or "0" opens the exchange dialog, and
				// any other status shows the text held in payType as a toast.
				if (msg.obj != null) {
					final Order order = (Order) msg.obj;
					if (order.getCode() == 1000) {
						if ("1".equals(order.status)
								|| "0".equals(order.status)) { // 成功, 已经申请过了
							DialogUtils.showWechatExchangeDialog(
									UserPageActivity.this, order, userInfo,
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Inside the dialog, status "1" copies goodsName to
											// the clipboard; any other status opens the gift
											// dialog, fetching the gift list first when the cache
											// is empty.
											if ("1".equals(order.status)) { // 成功, 复制微信
												ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
												cmb.setText(order.goodsName);
												showToast("复制成功");
											} else {
												if (GiftDialogs.gifts == null) {
													requestGift(); // 获取礼物失败重起获取
												} else {
													GiftDialogs.selectedGift = null;
													giftDialog = GiftDialogs
															.showGiftDialog(
																	UserPageActivity.this,
																	GiftDialogs.gifts,
																	giftSelectListener);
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
				break;
			case 9: // 保存微信
				// Result of saving the viewer's own WeChat; only a toast is shown.
				if (msg.obj != null) {
					ApiResponse response = (ApiResponse) msg.obj;
					if (response.getCode() == 1000) {
						showToast("保存成功");
					} else {
						showToast(response.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
				break;
			}

		}
	};

	/**
	 * Confirmation from the guard dialog: the entered text is sent with this user's id to
	 * transferGoldCoin on a worker thread, and the result comes back as message 2.
	 */
	DialogUtils.SelectListener inputListener = new DialogUtils.SelectListener() {
		@Override
		public void onSelect(final String text) {

			// Closes the guard dialog before the progress dialog appears; it stays built and is
			// reused by case 1.
			if (sendDialog != null && sendDialog.isShowing()) {
				sendDialog.dismiss();
			}

			loadingDialog = DialogUtils.showTextDialog(UserPageActivity.this,
					"请稍候...");
			new Thread(new Runnable() {
				@Override
				public void run() {

					ApiResponse apiResponse = ApiService.transferGoldCoin(
							userInfo.userId, text);
					messageHandler.sendMessage(messageHandler.obtainMessage(2,
							apiResponse));
				}
			}).start();
		}
	};

	/**
	 * Reads the target user id, whether the page was opened from a chat, and an analytics source
	 * from the intent extras.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_page);

		userId = getIntent().getStringExtra("extra_user_id");
		fromChat = getIntent().getBooleanExtra("extra_from_chat", false);
		fromType = getIntent().getStringExtra("extra_from_type");

		// All six actions go to the same receiver, which reloads the whole profile, so any of
		// these updates elsewhere in the app refreshes this page.
		BroadcastUtils.registerReceiver(this, "broadcast_user_update_datas",
				refreshReceiver);
		BroadcastUtils.registerReceiver(this, "broadcast_user_update_privatephotos",
				refreshReceiver);
		BroadcastUtils.registerReceiver(this, "broadcast_user_upload_renzheng",
				refreshReceiver);
		BroadcastUtils.registerReceiver(this, "action_user_delet_show",
				refreshReceiver);
		BroadcastUtils.registerReceiver(this, "action_user_look_private_show",
				refreshReceiver);
		BroadcastUtils.registerReceiver(this, "action_user_praise_show",
				refreshReceiver);

		// Must run after setContentView, because it looks up the views in that layout; it also
		// starts the first profile load.
		initViews();

		trackPage();
	}
	
	/**
	 * Logs a page view, plus either the source passed in extra_from_type or a fallback event when
	 * no source was given.
	 */
	private void trackPage() {
		MobclickAgent.onEvent(getApplicationContext(), "UserPage");
		
		if(!TextUtils.isEmpty(fromType)) {
			MobclickAgent.onEvent(getApplicationContext(), fromType);
		} else {
			MobclickAgent.onEvent(getApplicationContext(), "UserPageFromOther");
		}
	}
	
	/**
	 * Unregisters the receiver registered in onCreate and cancels the current load so its result
	 * is not delivered after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		BroadcastUtils.unregisterReceiver(this, refreshReceiver);
		if(userInfoTask != null) {
			userInfoTask.cancel(true);
		}
	}

	/**
	 * Binds every view, wires the click listeners, sizes the header and starts the first load; all
	 * listeners route to onClick in this class.
	 */
	private void initViews() {

		messageToast = Toast.makeText(this, "消息发送成功", Toast.LENGTH_SHORT);

		leftImage = (ImageView) findViewById(R.id.Left_Image);
		rightImage = (ImageView) findViewById(R.id.Right_Image);
		titleText = (TextView) findViewById(R.id.Title_Text);

		userImageLayout = (RelativeLayout) findViewById(R.id.User_Image_Layout);
		viewPager = (AutoScrollViewPager) findViewById(R.id.View_Pager);
		pointLayout = (LinearLayout) findViewById(R.id.Point_Layout);
		sexGradeView = (SexGradeSelfieView) findViewById(R.id.SexGradeSelfieView);

		signText = (TextView) findViewById(R.id.Sign_Text);

		guardImage = (ImageView) findViewById(R.id.Guard_Image);
		guardUserImage = (ImageView) findViewById(R.id.Guard_User_Image);

		nameText = (TextView) findViewById(R.id.Name_Text);
		authFocusText = (TextView) findViewById(R.id.Auth_Focus_Text);

		weChatText = (TextView) findViewById(R.id.WeChat_Text);
		weChatEditText = (TextView) findViewById(R.id.WeChat_Edit_Text);
		weChatView = findViewById(R.id.Wechat_View);
		weChatEmptyView = findViewById(R.id.Wechat_Empty_View);

		showLayout = findViewById(R.id.Show_Layout);
		showMoreLayout = findViewById(R.id.Show_More_Layout);
		showCountText = (TextView) findViewById(R.id.Show_Count_Text);

		show1Layout = findViewById(R.id.Show1_Layout);
		show1Image = (ImageView) findViewById(R.id.Show1_Image);
		show1TypeText = (TextView) findViewById(R.id.Show1_Type_Text);
		show1TitleText = (TextView) findViewById(R.id.Show1_Title_Text);
		show1HotText = (TextView) findViewById(R.id.Show1_Hot_Text);
		unlock1View = findViewById(R.id.Unlock1_View);

		show2Layout = findViewById(R.id.Show2_Layout);
		show2Image = (ImageView) findViewById(R.id.Show2_Image);
		show2TypeText = (TextView) findViewById(R.id.Show2_Type_Text);
		show2TitleText = (TextView) findViewById(R.id.Show2_Title_Text);
		show2HotText = (TextView) findViewById(R.id.Show2_Hot_Text);
		unlock2View = findViewById(R.id.Unlock2_View);

		showMoreLayout.setOnClickListener(this);
		show1Layout.setOnClickListener(this);
		show2Layout.setOnClickListener(this);

		girlsCountView = findViewById(R.id.Girls_Count_View);
		girlsLine = findViewById(R.id.Girls_Line);
		girlsCountText = (TextView) findViewById(R.id.Girls_Count_Text);
		girl1Image = (ImageView) findViewById(R.id.Girl_Imag1);
		girl2Image = (ImageView) findViewById(R.id.Girl_Imag2);
		girl3Image = (ImageView) findViewById(R.id.Girl_Imag3);

		girl1Image.setOnClickListener(this);
		girl2Image.setOnClickListener(this);
		girl3Image.setOnClickListener(this);
		girlsCountView.setOnClickListener(this);

		photoGrid = (GridView) findViewById(R.id.Photo_Grid);
		noPrivateImageView = findViewById(R.id.No_Private_Image_View);
		upPrivateImage = (ImageView) findViewById(R.id.Up_Private_Image);
		imagePrivateView = findViewById(R.id.Image_Private_View);
		upPrivateText = (TextView) findViewById(R.id.Up_Private_Text);

		giftView = findViewById(R.id.Gift_View);
		giftText = (TextView) findViewById(R.id.Gift_Text);

		photoCountText = (TextView) findViewById(R.id.Photo_Count_Text);
		giftCountText = (TextView) findViewById(R.id.Gift_Count_Text);

		getGiftView = findViewById(R.id.Get_Gift_View);
		getGiftText = (TextView) findViewById(R.id.Get_Gift_Text);

		emptyView = findViewById(R.id.Empty_View);
		emptyView2 = findViewById(R.id.Empty_View2);
		bottomView = findViewById(R.id.Bottom_View);
		videoChatImage = (ImageView) findViewById(R.id.Video_Chat_Image);
		chatImage = (ImageView) findViewById(R.id.Chat_Image);

		// Header photos page through this adapter; onPageSelected keeps the dots in step with it.
		imagePagerAdapter = new VideoPagerAdapter(this);
		viewPager.setAdapter(imagePagerAdapter);

		weChatEditText.setOnClickListener(this);
		videoChatImage.setOnClickListener(this);
		chatImage.setOnClickListener(this);
		authFocusText.setOnClickListener(this);

		noPrivateImageView.setOnClickListener(this);

		leftImage.setOnClickListener(this);
		rightImage.setOnClickListener(this);
		giftView.setOnClickListener(this);
		getGiftView.setOnClickListener(this);
		guardUserImage.setOnClickListener(this);
		guardImage.setOnClickListener(this);

		findViewById(R.id.Private_View).setOnClickListener(this);

		viewPager.addOnPageChangeListener(this);

		// The grid adapter also serves as the item click listener, so taps on private photos are
		// handled inside the adapter with this userId.
		photoGridAdapter = new PhotoGridAdapter(this, userId);
		photoGrid.setAdapter(photoGridAdapter);
		photoGrid.setOnItemClickListener(photoGridAdapter);

		// Makes the header as wide as the screen and 40dp taller than wide; on a 1080 px wide
		// screen where 40dp is 120 px it becomes 1080 by 1200.
		android.widget.LinearLayout.LayoutParams imageLayoutParams = (android.widget.LinearLayout.LayoutParams) userImageLayout
				.getLayoutParams();
		imageLayoutParams.width = CommonUtil.getScreenWidth(this);
		imageLayoutParams.height = CommonUtil.getScreenWidth(this) + CommonUtil.dpToPx(this, 40);

		// Comparing the intent's user id with the logged-in user decides whether this is the
		// viewer's own page; this test recurs throughout the class.
		if (userId.equals(UserInfoHelper.currentUser.userId)) {
			// 编辑功能
			rightImage.setImageResource(R.drawable.icon_personpage_edit);
		} else {
			// 更多功能
			rightImage.setImageResource(R.drawable.icon_personpage_more);
		}

		// Loading starts only after every view and adapter exists, because showUserInfo writes to
		// them.
		loadUserInfo();
	}

	/**
	 * Starts a fresh load each call on the shared pool executor, so loads can run in parallel; the
	 * result reaches showUserInfo on the main thread.
	 */
	private void loadUserInfo() {
		userInfoTask = new UserInfoLoadTask();
		userInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Fills every section from a loaded profile. It runs again on each reload, so each section
	 * first resets what it shows before deciding, which keeps an earlier state from showing
	 * through.
	 */
	private void showUserInfo(UserInfo userInfo) {

		// The launcher takes the id from the intent and the sex from the loaded profile, so it
		// matches the current data.
		videoChatLauncher = new VideoChatManager(this, userId, userInfo.sex, 
				"VideoChatPageFromUserPage");

		this.userInfo = userInfo;

		titleText.setText(userInfo.nickname);

		// Both start hidden each time and are shown below only when a rule calls for them.
		authFocusText.setVisibility(View.GONE);
		bottomView.setVisibility(View.GONE);

		// Someone else's page: the action bar shows, the follow button appears only while
		// followStatus is "0", and the gift prompt area is shown.
		if (!userId.equals(UserInfoHelper.currentUser.userId)) { // 不是自己
			// 显示操作按钮
			bottomView.setVisibility(View.VISIBLE);
			if ("0".equals(userInfo.followStatus)) { // 未关注
				authFocusText.setVisibility(View.VISIBLE);
				authFocusText.setText("关注");
			}

			getGiftView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.VISIBLE);
			emptyView2.setVisibility(View.GONE);
		} else { // 自己
			// The viewer's own page: the button becomes a verification prompt only when
			// videoAuthStatus is "0" and the current user's selfieAuthSwitch is not "0".
			if ("0".equals(userInfo.videoAuthStatus) && !"0".equals(UserInfoHelper.currentUser.selfieAuthSwitch)) {
				authFocusText.setVisibility(View.VISIBLE);
				authFocusText.setText("去认证");
			}

			getGiftView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			emptyView2.setVisibility(View.VISIBLE);
		}

		/************* 女神相关 ************/
		if ("0".equals(userInfo.sex)) {
			// Branch for a profile whose sex is "0": guard views, the received-gift label and the
			// WeChat row are shown, and the guarded-users row and the name line are hidden.
			girlsCountView.setVisibility(View.GONE);
			girlsLine.setVisibility(View.GONE);
			guardUserImage.setVisibility(View.VISIBLE);
			guardImage.setVisibility(View.VISIBLE);
			nameText.setVisibility(View.GONE);
			giftText.setText("收到的礼物");
			getGiftText.setText("给她送礼物，搭讪成功率更高哦!");

			int guardId;
			// No guard yet shows the empty guard icon, except on the viewer's own page, which
			// always shows the filled icon; a guard present also shows the filled icon.
			if (TextUtils.isEmpty(userInfo.guardInfo.guardUserId)) { // 没有守护天使
				guardId = R.drawable.icon_no_guard_angel2;

				if (this.userInfo.userId.equals(UserInfoHelper.currentUser.userId)) {
					guardId = R.drawable.icon_is_guard_angel;
				}
			} else { // 有守护天使
				guardId = R.drawable.icon_is_guard_angel;
			}

			guardImage.setImageResource(guardId);

			ImageLoader.loadAvatar(this, userInfo.guardInfo.avatar,
					guardUserImage);

			weChatView.setVisibility(View.VISIBLE);
			weChatEmptyView.setVisibility(View.VISIBLE);

			// The status label follows wechatStatus, while the action label depends only on whose
			// page it is: "编辑" on one's own page, "互换微信" on anyone else's.
			if ("1".equals(userInfo.wechatStatus)) { // 已完善
				weChatText.setText("已完善");
				weChatEditText.setText("互换微信");
				if(userInfo.userId.equals(UserInfoHelper.currentUser.userId)) {
					weChatEditText.setText("编辑");
				}
			} else {
				weChatText.setText("未完善");
				
				if(userInfo.userId.equals(UserInfoHelper.currentUser.userId)) {
					weChatEditText.setText("编辑");
				} else {
					weChatEditText.setText("互换微信");
				}
			}
		} else {
			// Branch for any other sex value: the guarded-users row and nickname line are shown
			// and the guard views hidden.
			girlsCountView.setVisibility(View.VISIBLE);
			girlsLine.setVisibility(View.VISIBLE);
			guardUserImage.setVisibility(View.GONE);
			guardImage.setVisibility(View.GONE);
			nameText.setVisibility(View.VISIBLE);
			nameText.setText(this.userInfo.nickname);
			giftText.setText("送出的礼物");
			getGiftText.setText("和他打招呼，求个礼物吧");
			// The title is cleared because the nickname now appears in nameText instead.
			titleText.setText("");

			showGuardGirls();

			// The WeChat row is hidden when the current user's sex is "1"; otherwise it always
			// reads "已完善" with the exchange action, whatever this profile's wechatStatus is.
			if ("1".equals(UserInfoHelper.currentUser.sex)) {
				weChatView.setVisibility(View.GONE);
				weChatEmptyView.setVisibility(View.GONE);
			} else {
				weChatView.setVisibility(View.VISIBLE);
				weChatEmptyView.setVisibility(View.VISIBLE);

				weChatText.setText("已完善");
				weChatEditText.setText("互换微信");
			}
		}

		// The closed video icon appears only when videoChatFlag and sex are both "0"; onClick uses
		// the same pair of checks to ignore the tap in that case.
		if("0".equals(userInfo.videoChatFlag) && "0".equals(this.userInfo.sex)) {
			videoChatImage.setImageResource(R.drawable.icon_userpage_videochat_close);
		} else {
			videoChatImage.setImageResource(R.drawable.icon_userpage_videochat);
		}
		
		
		// 查看用户信息
		sexGradeView.bindUser(userInfo, false);

		signText.setText(userInfo.signature);

		/********** 秀 **********/
		if ("0".equals(userInfo.showCount) || userInfo.shows == null|| userInfo.shows.size() == 0) {
			// The shows section is hidden when the count is "0" or the list is null or empty; past
			// this check the list has at least one entry.
			showLayout.setVisibility(View.GONE);
		} else {
			showLayout.setVisibility(View.VISIBLE);

			showCountText.setText(userInfo.showCount);

			// The first two list entries fill the two show cards; the unlock marker appears only
			// when that entry's education is "1".
			if (userInfo.shows.size() >= 1) {
				UserProfile show1 = userInfo.shows.get(0);
				ImageLoader.loadNormalImage(this, show1.sex, show1Image);
				
				show1TitleText.setText(show1.height);
				show1TypeText.setText(show1.avatar);
				show1HotText.setText("人气：" + show1.hobby);

				unlock1View.setVisibility("1".equals(show1.education) ? View.VISIBLE : View.GONE);
			}
			
			if (userInfo.shows.size() >= 2) {
				show2Layout.setVisibility(View.VISIBLE);
				UserProfile show2 = userInfo.shows.get(1);
				ImageLoader.loadNormalImage(this, show2.sex, show2Image);
				
				show2TitleText.setText(show2.height);
				show2TypeText.setText(show2.avatar);
				show2HotText.setText("人气：" + show2.hobby);
				
				unlock2View.setVisibility("1".equals(show2.education) ? View.VISIBLE : View.GONE);
			} else {
				// With a single show the second card turns INVISIBLE rather than GONE, so it still
				// takes its space and the first card keeps its width.
				show2Layout.setVisibility(View.INVISIBLE);
			}
		}

		/************* 头像 ************/
		dotViews = new ArrayList<ImageView>();

		// The dot row is cleared before rebuilding so reloads do not add a second set of dots.
		userPhotos = userInfo.photos;
		imagePagerAdapter.setVideos(userPhotos);
		pointLayout.removeAllViews();
		// Dots appear only with two or more photos; with four photos four dots are built, the
		// first highlighted, and the pager scrolls by itself every 2000 ms.
		if (userPhotos.size() <= 1) {
			pointLayout.setVisibility(View.GONE);
		} else {
			pointLayout.setVisibility(View.VISIBLE);

			for (int i = 0; i < userPhotos.size(); i++) {
				ImageView imageView = new ImageView(this);
				if (i == 0) {
					imageView.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.icon_d2));
				} else {
					imageView.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.icon_d1));
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
				lp.leftMargin = 10;
				lp.rightMargin = 10;
				imageView.setLayoutParams(lp);
				pointLayout.addView(imageView);
				dotViews.add(imageView);
			}

			viewPager.startAutoScroll();
			viewPager.setInterval(2000);
		}

		/*********** 私照 ***********/
		photoCountText.setText(userInfo.privatePhotoCount);
		// Hidden first, then shown again in every branch that has no private photos.
		noPrivateImageView.setVisibility(View.GONE);
		// With private photos the grid shows them; with none, the placeholder's text and colour
		// depend on whether this is the viewer's own page and on the profile's sex.
		if (userInfo.privatePhotos.size() > 0) {
			photoGrid.setVisibility(View.VISIBLE);
			photoGridAdapter.setItems(userInfo.privatePhotos);
		} else {
			photoGrid.setVisibility(View.GONE);

			ImageLoader.loadRoundedAvatar(this, userInfo.avatar, upPrivateImage);

			if (userId.equals(UserInfoHelper.currentUser.userId)) {
				noPrivateImageView.setVisibility(View.VISIBLE);
				imagePrivateView.setVisibility(View.VISIBLE);
				if ("0".equals(userInfo.sex)) {
					upPrivateText.setText("上传私照，人气增加赚的多!");
					upPrivateText.setTextColor(Color.parseColor("#F47281"));
				} else {
					upPrivateText.setText("上传私照，更受美女欢迎哦!");
					upPrivateText.setTextColor(Color.parseColor("#F47281"));
				}
			} else {

				// On someone else's page the upload area is shown only when the profile's sex is
				// "0"; otherwise the placeholder reads as empty in grey.
				noPrivateImageView.setVisibility(View.VISIBLE);
				if ("0".equals(userInfo.sex)) {
					imagePrivateView.setVisibility(View.VISIBLE);
					upPrivateText.setTextColor(Color.parseColor("#F47281"));
					upPrivateText.setText("想深入了解她，请她发一些私照吧");
				} else {
					imagePrivateView.setVisibility(View.GONE);
					upPrivateText.setTextColor(Color.parseColor("#C3C3C3"));
					upPrivateText.setText("暂无私密照");
				}
			}
		}

		/*********** 礼物 ***********/
		giftCountText.setText(userInfo.giftCount);

		// All three counts start pink and turn grey only when their value is exactly "0".
		girlsCountText.setTextColor(Color.parseColor("#F47281"));
		photoCountText.setTextColor(Color.parseColor("#F47281"));
		giftCountText.setTextColor(Color.parseColor("#F47281"));

		if ("0".equals(this.userInfo.goddessCount)) {
			girlsCountText.setTextColor(Color.parseColor("#9F9F9F"));
		}
		if ("0".equals(this.userInfo.privatePhotoCount)) {
			photoCountText.setTextColor(Color.parseColor("#9F9F9F"));
		}
		if ("0".equals(this.userInfo.giftCount)) {
			giftCountText.setTextColor(Color.parseColor("#9F9F9F"));
		}
	}
	
	/**
	 * Shows up to three guarded-user avatars. With five entries the loop stops after three; with
	 * two, the third image stays hidden, so every visible image has an entry at its index for
	 * onClick to open.
	 */
	private void showGuardGirls() {
		girl1Image.setVisibility(View.GONE);
		girl2Image.setVisibility(View.GONE);
		girl3Image.setVisibility(View.GONE);

		girlsCountText.setText(userInfo.goddessCount);
		for (int i = 0; i < 3 && i < userInfo.guardGoddesses.size(); i++) {
			if (i == 0) {
				ImageLoader.loadAvatar(this, userInfo.guardGoddesses.get(i).avatar,
						girl1Image);
				girl1Image.setVisibility(View.VISIBLE);
			} else if (i == 1) {
				ImageLoader.loadAvatar(this, userInfo.guardGoddesses.get(i).avatar,
						girl2Image);
				girl2Image.setVisibility(View.VISIBLE);
			} else if (i == 2) {
				ImageLoader.loadAvatar(this, userInfo.guardGoddesses.get(i).avatar,
						girl3Image);
				girl3Image.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Highlights the dot for the current page. The position is folded by the photo count, so
	 * position 7 with three photos gives 7 % 3 = 1 and the second dot lights; every other dot is
	 * reset.
	 */
	public void updateDots(int position) {
		if (userPhotos.size() > 0) {
			position = position % userPhotos.size();
		}

		for (int i = 0; i < dotViews.size(); i++) {
			if (position == i) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				lp.leftMargin = 10;
				lp.rightMargin = 10;
				dotViews.get(i).setImageBitmap(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.icon_d2));
				dotViews.get(i).setLayoutParams(lp);
			} else {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				lp.leftMargin = 10;
				lp.rightMargin = 10;
				dotViews.get(i).setImageBitmap(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.icon_d1));
				dotViews.get(i).setLayoutParams(lp);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// viewpage的滚动的回调
	}

	/**
	 * The only page callback used; scroll progress and state changes are ignored.
	 */
	@Override
	public void onPageSelected(int position) {
		updateDots(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Dispatches all view clicks by view id. Back works at any time; everything else waits for the
	 * profile to be loaded.
	 */
	@Override
	public void onClick(View v) {
		int resId = v.getId();
		if (resId == R.id.Left_Image) {
			onBackPressed();
		}

		if (userInfo == null) {
			// 用户未获取到
			return;
		}

		// On one's own page this opens the edit screen; otherwise it opens the bottom sheet
		// handled by dialogClickListener.
		if (resId == R.id.Right_Image) {
			if (userId.equals(UserInfoHelper.currentUser.userId)) {
				// 有编辑功能
				openPage(MsgEditActivity.class);
			} else {
				// 更多功能
				String follow = "";
				if ("1".equals(userInfo.followStatus)) { // 已关注，则显示取消关注
					follow = "取消关注";
				}

				// When not following, the second entry gets an empty label, so the sheet offers no
				// unfollow action.
				moreDialog = DialogUtils.showBottomDoubleDialog(this, "举报",
						follow, "取消", dialogClickListener);
			}

		} else if (resId == R.id.Girls_Count_View) {
			// 女神列表
			Intent intent = new Intent();
			intent.setClass(this, GuardGoddessActivity.class);
			intent.putExtra("extra_user_id", userInfo.userId);

			startActivity(intent);

		} else if (resId == R.id.Gift_View) {
			// 收到的礼物 或者 送出的礼物
			Intent intent = new Intent();
			intent.setClass(this, ReceiveGiftActivity.class);
			intent.putExtra("extra_user_id", userInfo.userId);
			intent.putExtra("extra_user_sex", userInfo.sex);
			startActivity(intent);
		} else if (resId == R.id.Video_Chat_Image) {
			// Video chat starts unless both videoChatFlag and sex are "0", matching the closed
			// icon set in showUserInfo.
			if(!"0".equals(userInfo.videoChatFlag) || !"0".equals(userInfo.sex)) {
				videoChatLauncher.checkAndStartChat();
			}
		} else if (resId == R.id.Chat_Image) {
			// Coming from a chat, closing this page returns to it instead of opening another chat
			// screen on top.
			if (fromChat) {
				finish();
			} else {
				UserInfoHelper.openMsgChatFrom(this, userInfo.userId,
						userInfo.nickname, userInfo.avatar, 
						"MsgPageFromUserPage");
			}
		} else if (resId == R.id.Get_Gift_View) {
			// 打招呼
			if ("0".equals(userInfo.sex)) {
				// For a profile with sex "0" the button opens the gift dialog, fetching the gift
				// list first when the cache is empty; for other profiles it sends a greeting.
				MobclickAgent.onEvent(getApplicationContext(), "GiftFromUserPage");
				
				// 获取礼物
				// 没有拉取成功 也需要重新尝试获取礼物
				if (GiftDialogs.gifts == null) {
					requestGift();
				} else {
					GiftDialogs.selectedGift = null;
					giftDialog = GiftDialogs.showGiftDialog(this,
							GiftDialogs.gifts, giftSelectListener);
				}

			} else {
				// The greeting comes from GreetingPicker; the result arrives on a main-thread
				// handler with what 1000, and success or the server message is shown through the
				// shared toast.
				ChatHelper.sendTextMessage(this, GreetingPicker.pickGreeting(), userInfo,
						new Handler(new Handler.Callback() {

							@Override
							public boolean handleMessage(Message msg) {
								if (msg.what == 1000) {
									ApiResponse response = (ApiResponse) msg.obj;
									if (response.getCode() == 1000) {
										messageToast.setText("消息发送成功");
										messageToast.show();
									} else {
										messageToast.setText(response.getMessage());
										messageToast.show();
									}
								}
								return false;
							}
						}));
			}
		} else if (resId == R.id.Auth_Focus_Text) { // 去认证或者关注
			// The same button is a verification prompt on one's own page and a follow button on
			// others, as set in showUserInfo.
			if (userInfo.userId.equals(UserInfoHelper.currentUser.userId)) {
				openPage(SelfieCheckActivity.class);
			} else {
				toggleFollow();
			}
		} else if (resId == R.id.Guard_User_Image || resId == R.id.Guard_Image) {
			// Guard icons do nothing on one's own page.
			if (!userInfo.userId.equals(UserInfoHelper.currentUser.userId)) {
				// 不是自己
				MobclickAgent.onEvent(getApplicationContext(), "GuardFromUserPage");
				requestGuard();
			}
		} else if (resId == R.id.Private_View) {
			// 查看私密照
			Intent intent = new Intent();
			intent.setClass(this, MyPrivatePhotosActivity.class);
			intent.putExtra("user_id", userInfo.userId);
			startActivity(intent);
		} else if (resId == R.id.Girl_Imag1) {
			// Each image's index matches the one used in showGuardGirls, and the images are only
			// visible when that entry exists.
			UserInfoHelper.openUserPageByType(userInfo.guardGoddesses.get(0).userId,
					this, ""); 
		} else if (resId == R.id.Girl_Imag2) {
			UserInfoHelper.openUserPageByType(userInfo.guardGoddesses.get(1).userId,
					this, ""); 
		} else if (resId == R.id.Girl_Imag3) {
			UserInfoHelper.openUserPageByType(userInfo.guardGoddesses.get(2).userId,
					this, ""); 
		} else if (resId == R.id.No_Private_Image_View) {
			// One's own page opens the private photo screen with img_open set; on other pages with
			// sex "0" it opens a chat prefilled with a request for private photos, and otherwise
			// nothing happens.
			if (userInfo.userId.equals(UserInfoHelper.currentUser.userId)) {
				// 正常上传私密照
				Intent intent = new Intent();
				intent.setClass(this, MyPrivatePhotosActivity.class);
				intent.putExtra("img_open", true);
				startActivity(intent);
			} else if ("0".equals(userInfo.sex)) {
				// 打开聊天界面，引导对方上传私照
				UserInfoHelper.openMsgChatWithContent(this, userInfo.userId,
						userInfo.nickname, userInfo.avatar, "如果能看到你的私照，花光了我所有的运气都可以", "");
			}
		} else if (resId == R.id.Show_More_Layout) {
			Intent intent = new Intent(this, UserShowsActivity.class);
			intent.putExtra("extra_userid", userInfo.userId);
			startActivity(intent);
		} else if (resId ==  R.id.Show1_Layout) {
			Intent intent = new Intent();
			intent.setClass(this, ShowPlayActivity.class);
			// The whole show list is passed with the tapped index, 0 for the first card and 1 for
			// the second, so the player starts at the matching show.
			intent.putExtra("extra_user_show_list", (Serializable)userInfo.shows);
			intent.putExtra("extra_position", 0);
			startActivity(intent);
		} else if (resId ==  R.id.Show2_Layout) {
			Intent intent = new Intent();
			intent.setClass(this, ShowPlayActivity.class);
			intent.putExtra("extra_user_show_list", (Serializable)userInfo.shows);
			intent.putExtra("extra_position", 1);
			startActivity(intent);
		} else if(resId == R.id.WeChat_Edit_Text) {
			// The helper is given messageHandler and codes 9 and 8, whose results arrive in the
			// save and exchange cases of the handler.
			WechatExchangeHelper.exchangeWechat(this, userInfo,
					messageHandler, 9, 8, "");
		}
	}
	
	// 获取礼物列表
	private void requestGift() {
		// Shows progress, then has GiftDialogs refresh its gift cache and report as message 6,
		// which builds the gift dialog.
		loadingDialog = DialogUtils.showTextDialog(UserPageActivity.this, "请稍候...");
		GiftDialogs.refreshGiftCache(messageHandler, 6);
	}

	// 关注或取消关注
	private void toggleFollow() {
		// Followed ("1") sends action "0" and reports as message 4; any other status sends "1" and
		// reports as message 3.
		String flag = userInfo.followStatus; // 1 关注中
		String action = "1"; // 关注

		// Skips the request while a progress dialog is showing, so a second tap during a request
		// does not send a second one.
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = DialogUtils.showTextDialog(UserPageActivity.this,
					"请稍候...");
			if ("1".equals(flag)) { // 已关注 1
				action = "0"; // 取消
			}
			final String followAction = action;

			new Thread(new Runnable() {
				@Override
				public void run() {

					ApiResponse apiResponse = ApiService.setFollow(
							userInfo.userId, followAction);
					int what = 3;
					if ("0".equals(followAction)) {
						what = 4;
					}

					messageHandler.sendMessage(messageHandler.obtainMessage(
							what, apiResponse));
				}
			}).start();
		}
	}

	// 申请守护
	private void requestGuard() {
		// Anyone not already this profile's guard, including when there is no guard yet, gets the
		// price request reported as message 1; the current guard instead sees the already-guarding
		// dialog.
		if (TextUtils.isEmpty(userInfo.guardInfo.guardUserId)
				|| !userInfo.guardInfo.guardUserId
						.equals(UserInfoHelper.currentUser.userId)) {
			// 可以申请守护
			loadingDialog = DialogUtils.showTextDialog(UserPageActivity.this,
					"请稍候...");
			new Thread(new Runnable() {
				@Override
				public void run() {

					ApiResponse apiResponse = ApiService.getGuardPrice(
							userInfo.userId);
					messageHandler.sendMessage(messageHandler.obtainMessage(1,
							apiResponse));
				}
			}).start();
		} else { // 已经是守护者
			DialogUtils.showGuardAngelDialog(UserPageActivity.this, userInfo, false);
		}
	}
	
	/**
	 * Fetches the profile for userId off the main thread and passes it to showUserInfo once
	 * loaded.
	 */
	class UserInfoLoadTask extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(Void... params) {
			return fetchUserInfo();
		}
		
		@Override
		protected void onPostExecute(UserInfo userInfo) {
			onLoadUserInfoFinish(userInfo);
		}
		
		UserInfo fetchUserInfo() {
			return ApiService.getUserInfo(userId);
		}
		
		/**
		 * Only code 1000 updates the page; any other code leaves what is on screen unchanged and
		 * shows no message.
		 */
		void onLoadUserInfoFinish(UserInfo userInfo) {
			super.onPostExecute(userInfo);
			if (userInfo.getCode() == 1000) {
				showUserInfo(userInfo);
			}
		}
		
	}

	/**
	 * Any of the six actions registered in onCreate triggers a full reload, whatever the intent
	 * carries.
	 */
	BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			loadUserInfo();
		}
	};
}
