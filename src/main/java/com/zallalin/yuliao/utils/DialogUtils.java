/*
 * Builds, shows and returns Android AlertDialogs that replace the standard alert look with app
 * layouts: prompts, pickers, bottom menus, a profile card, red-packet and exchange cards, and an
 * input box. Each builder calls show() first, then stretches the window, sets its gravity and
 * content view, finds the child views, fills them from the arguments and wires click listeners.
 * Callers get the dialog back so they can close it, because several buttons only forward a click
 * and do not dismiss. The one shared state is currentDialog: showRechargeDialog and
 * showConfirmDialog close the tracked prompt before opening another. The follow button in the
 * profile card sends its request on a worker thread and applies the result on the UI thread.
 */
package com.zallalin.yuliao.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.leftmenu.MyMoneyActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.model.Photo;
import com.zallalin.yuliao.model.Order;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.time.OnWheelChangedListener;
import com.zallalin.yuliao.time.WheelAdapter;
import com.zallalin.yuliao.time.WheelView;
import com.zallalin.yuliao.view.SexGradeSelfieView;

import java.util.ArrayList;
import java.util.List;

public class DialogUtils {
	
	/**
	 * Holds the two-button prompt last opened by showRechargeDialog or showConfirmDialog, so the
	 * next call can close it. The single-button branches do not assign it. After one of those it
	 * still points at the earlier two-button dialog, and its isShowing check decides whether
	 * anything is dismissed. Only the recharge click handler sets it back to null.
	 */
	private static AlertDialog currentDialog;
	
	/**
	 * 带文字的Dialog
	 * 
	 * @param activity 所在的activity
	 * @param text 提示显示的文字
	 * @return 带文字的Dialog
	 */
	public static AlertDialog showTextDialog(Activity activity, String text) {
		// Cancelable by the back key and by touching outside, and no button closes it. The caller
		// must dismiss it, as the follow handler in showUserProfileDialog does with its "请稍候..."
		// wait dialog.
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// show() runs the dialog's creation, which installs AlertDialog's own layout. The window
		// content is replaced only after that, so these calls must stay after show() or the custom
		// layout would be overwritten.
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// The attributes object is changed in place and then written back with setAttributes.
		// Without that call the full-width size does not reach the shown window.
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setGravity(Gravity.CENTER);
		// A transparent window background leaves only what the custom layout draws, with no
		// default dialog frame around it.
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setContentView(R.layout.dialog_custom_alert);
		// A null or empty text leaves whatever text the layout itself defines.
		if (!TextUtils.isEmpty(text)) {
			TextView textView = (TextView) window
					.findViewById(R.id.TextView_Content);
			textView.setText(text);
		}
		return dialog;
	}
	
	/**
	 * 充值相关的提醒窗
	 * @param text 提示内容
	 * @param from 从哪里进入我的余额页的标识
	 */
	public static AlertDialog showRechargeDialog(final Context context, String text, final String from) {
		// 关闭上一个提醒窗
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
		AlertDialog dialog;
		// Requires UserInfoHelper.currentUser to be set. Only payStatus "0" gets a cancel-only
		// prompt with no way to recharge. Any other value, null included, gets the two-button
		// dialog whose right button opens MyMoneyActivity.
		if ("0".equals(UserInfoHelper.currentUser.payStatus)) {
			// This prompt is not stored in currentDialog, so a later call cannot close it through
			// that field.
			dialog = showPromptDialog(context, "提示", text, "取消", null);
		} else {
			// The left listener is null, so the left button just closes the dialog.
			// showDoubleButtonDialog wraps the right listener so that the dialog is dismissed
			// before this handler runs.
			currentDialog = showDoubleButtonDialog(context, true, null, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentDialog.dismiss();
					// Clearing the field means a later call has no dialog to dismiss, rather than
					// one that has already been closed.
					currentDialog = null;
					Intent intent = new Intent();
					intent.setClass(context, MyMoneyActivity.class);
					// Forwards the caller's from value under the key extra_from_type.
					intent.putExtra("extra_from_type", from);
					context.startActivity(intent);
				}
			}, "提示", text, "取消", "去充值");
			dialog = currentDialog;
		}
		return dialog;
	}
	
	/**
	 * 是否确认进行某项操作的窗口
	 * 
	 * @param tips 提示内容
	 * @param cancel 点取消时触发事件
	 * @param accept 点去充值时触发事件
	 */
	public static AlertDialog showConfirmDialog(Context context, String tips, View.OnClickListener cancel, View.OnClickListener accept){
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
		AlertDialog dialog;
		// Unlike showRechargeDialog, both branches here ignore the back key and outside touches.
		// The button labels are fixed to "取消" and "去充值" whatever the caller's purpose.
		if ("0".equals(UserInfoHelper.currentUser.payStatus)) {
			dialog = showSingleButtonDialog(context, false, "提示", tips, "取消", cancel);
		} else {
			// cancel is installed directly on the left button, so when it is non-null it must
			// close the dialog itself. accept is wrapped so the dialog closes first and then
			// accept runs.
			currentDialog = showDoubleButtonDialog(context, false, cancel, accept, "提示", tips, "取消", "去充值");
			dialog = currentDialog;
		}
		return dialog;
	}
	
	/**
	 * 只有一个button的提示窗口
	 * @param cancelable 能否取消
	 * @param title 提示标题
	 * @param text 提示内容
	 * @param btn 按钮显示
	 * @param listener 按钮触发
	 */
	public static AlertDialog showSingleButtonDialog(Context context, boolean cancelable, String title, String text, String btn, View.OnClickListener listener){
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		// cancelable sets both back-key cancel and outside-touch cancel together.
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setGravity(Gravity.CENTER);
		window.setContentView(R.layout.dialog_custom_single);
		TextView titleText = (TextView) window.findViewById(R.id.title_text);
		titleText.setText(title);
		TextView contentText = (TextView) window.findViewById(R.id.content_text);
		if (TextUtils.isEmpty(text)) {
			// INVISIBLE rather than GONE keeps the content row's space, so the dialog keeps the
			// same height with or without text.
			contentText.setVisibility(View.INVISIBLE);
		}else {
			contentText.setVisibility(View.VISIBLE);
			contentText.setText(text);
		}
		TextView btnText = (TextView) window.findViewById(R.id.center_btn);
		// A null or empty btn keeps the label defined in the layout.
		if (!TextUtils.isEmpty(btn)) {
			btnText.setText(btn);
		}
		btnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() rather than dismiss() also fires any OnCancelListener the caller sets
				// on the returned dialog. The dialog closes before the caller's listener runs, so
				// that listener cannot keep it open.
				dialog.cancel();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		return dialog;
	}
	
	/**
	 * Shows the prompt without returning it. The left button only closes it. The right button
	 * closes it and then opens the system message page through UserInfoHelper.openSysMsg with
	 * "admin".
	 */
	public static void showRedPacketPrompt(final Context context) {
		showDoubleButtonDialog(context, true, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfoHelper.openSysMsg(context, "admin");
			}
		}, "提示", "你有一个待领取的红包，是否查看", "取消", "查看");
	}
	
	/**
	 * Always cancelable. This is the same as showSingleButtonDialog with cancelable set to true.
	 */
	public static AlertDialog showPromptDialog(Context context, String title, String content, String btn, View.OnClickListener listener){
		return showSingleButtonDialog(context, true, title, content, btn, listener);
	}
	
	/**
	 * 带两个按钮的提示窗体
	 * @param cancelable 能否取消
	 * @param listener1 左按钮触发事件
	 * @param listener2 右边按钮触发事件
	 * @param title 提示标题
	 * @param text 提示内容
	 * @param btn1 左按钮内容
	 * @param btn2 右按钮内容
	 */
	public static AlertDialog showDoubleButtonDialog(Context context, boolean cancelable, final View.OnClickListener listener1, final View.OnClickListener listener2, String title, String text, String btn1, String btn2) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setGravity(Gravity.CENTER);
		window.setContentView(R.layout.dialog_custom_double);
		TextView titleText = (TextView) window.findViewById(R.id.title_text);
		titleText.setText(title);
		TextView leftText = (TextView) window.findViewById(R.id.left_btn);
		leftText.setText(btn1);
		TextView rightText = (TextView) window.findViewById(R.id.right_btn);
		rightText.setText(btn2);
		TextView contentText = (TextView) window.findViewById(R.id.content_text);
		// Same rule as the single-button dialog: a null or empty text hides the content row but
		// keeps its space.
		if (!TextUtils.isEmpty(text)) {
			contentText.setText(text);
			contentText.setVisibility(View.VISIBLE);
		} else {
			contentText.setVisibility(View.INVISIBLE);
		}
		// The left button behaves differently from the right one. With no listener it only closes
		// the dialog. With a listener, listener1 replaces that behaviour entirely, and the dialog
		// stays open unless listener1 closes it.
		if (listener1 == null) {
			window.findViewById(R.id.left_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		} else {
			window.findViewById(R.id.left_btn).setOnClickListener(listener1);
		}
		// The right button always closes the dialog, then calls listener2 if one was given.
		if (listener2 == null) {
			window.findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		} else {
			window.findViewById(R.id.right_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							listener2.onClick(v);
						}
					});
		}
		return dialog;
	}
	
	/**
	 * Receives the province and city strings at the wheels' current positions when the confirm
	 * text is tapped.
	 */
	public static interface AddressPickListener{
		public void onPick(String province, String city);
	}
	/**
	 * cities must run parallel to provinces, with cities[i] holding the cities of provinces[i].
	 * cities must also have at least one entry, because cities[0] fills the right wheel at first.
	 */
	public static AlertDialog showAddressPicker(Context context, final String[] provinces, final String[][] cities, final AddressPickListener listener){
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		// Bottom gravity with full width makes the picker sit along the screen's lower edge.
		window.setGravity(Gravity.BOTTOM);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setContentView(R.layout.dialog_address_choose);
		final WheelView provinceWheel = (WheelView) window.findViewById(R.id.WheelView_Left);
		// Five rows are visible. Non-cyclic wheels stop at the first and last entries instead of
		// wrapping around.
		provinceWheel.setVisibleItems(5);
		provinceWheel.setCyclic(false);
		provinceWheel.setAdapter(new WheelAdapter<String>(provinces));
		final WheelView cityWheel = (WheelView) window.findViewById(R.id.WheelView_Right);
		cityWheel.setVisibleItems(5);
		cityWheel.setCyclic(false);
		cityWheel.setAdapter(new WheelAdapter<String>(cities[0]));
		window.findViewById(R.id.Cancel_Text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		// 切换省份时刷新城市列表
		provinceWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// A new adapter is built for every province change, and the city wheel jumps to
				// the middle entry. For example, a province with 7 cities selects index 3, and one
				// with a single city selects index 0.
				cityWheel.setAdapter(new WheelAdapter<String>(cities[newValue]));
				cityWheel.setCurrentItem(cities[newValue].length / 2);
			}
		});
		window.findViewById(R.id.Sure_Text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	if (listener != null) {
					// Both arrays are read at the wheels' current positions at tap time. The city
					// index is therefore taken from the list that belongs to the province now
					// shown.
					int provinceIndex = provinceWheel.getCurrentItem();
					String province = provinces[provinceIndex];
					String city = cities[provinceIndex][cityWheel.getCurrentItem()];
            		listener.onPick(province, city);
            		// The dialog is dismissed only inside this check. With a null listener, the
            		// confirm text leaves the picker open.
            		dialog.dismiss();
            	}
			}
		});
		return dialog;
	}
	
	/**
	 * Receives the coin string passed to showGuardDialog, unchanged.
	 */
	public static interface SelectListener{
		public void onSelect(String coin);
	}
	/**
	 * user.guardInfo must be non-null. An empty guardUserId means there is no current guardian,
	 * which changes both the wording and whether the second avatar is shown.
	 */
	public static AlertDialog showGuardDialog(final Context context, final UserInfo user, final SelectListener selectListener, final String coin){
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setContentView(R.layout.dialog_guard);
		TextView coinText = (TextView) window.findViewById(R.id.Coin_Text);
		// For example, coin "520" with no current guardian gives "支付520金币\n就能成为她的守护天使". With a
		// guardian, the second line becomes the "挤走" wording.
		String text = "";
		text = "支付" + coin + "金币\n";
		String userId = user.guardInfo.guardUserId;
		if (!TextUtils.isEmpty(userId)) {
			text += "就能把他挤走成为她的守护天使";
		} else {
			text += "就能成为她的守护天使";
		}
		coinText.setText(text);
		// 被守护人头像
		ImageView userImage1 = (ImageView) window.findViewById(R.id.User_Image1);
		ImageLoader.loadAvatar(context, user.avatar, userImage1);
		// 上一任守护天使头像
		if (!TextUtils.isEmpty(userId)) {
			ImageView userImage2 = (ImageView) window.findViewById(R.id.User_Image2);
			userImage2.setVisibility(View.VISIBLE);
			ImageLoader.loadAvatar(context, user.guardInfo.avatar, userImage2);
		}
		// The submit handler does not close the dialog. The caller must dismiss the returned
		// dialog after acting on the selection.
		window.findViewById(R.id.Submit_Text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	if (selectListener != null) {
            		selectListener.onSelect(coin);
            	}
			}
		});
		return dialog;
	}
	
	/**
	 * Shows the given user's avatar next to the current user's avatar. Only the close image
	 * dismisses the dialog, apart from the back key and outside touches.
	 */
	public static AlertDialog showGuardAngelDialog(final Context context, UserInfo user, boolean sendNotice){
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setContentView(R.layout.dialog_come_guard_angle);
		ImageView userImage1 = (ImageView) window.findViewById(R.id.User_Image1);
		ImageLoader.loadAvatar(context, user.avatar, userImage1);
		ImageView userImage2 = (ImageView) window.findViewById(R.id.User_Image2);
		ImageLoader.loadAvatar(context, UserInfoHelper.currentUser.avatar, userImage2);
		window.findViewById(R.id.Close_Image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The guard message is sent as soon as the dialog appears, without waiting for any click.
		// When sendNotice is false, nothing is sent.
		if (sendNotice) {
			ChatHelper.sendGuardMessage(context, user, "[守护]");
		}
		return dialog;
	}
	
	/**
	 * 生成银联卡信息提示窗
	 * @param activity 父activity
	 * @param name 户主姓名
	 * @param cardId 银联卡号
	 * @param bank 银行名称
	 * @param city 城市
	 * @param listener 确定监听
	 * @param branch 支行
	 */
	public static AlertDialog showBankCardDialog(Activity activity, String name, String cardId, String bank, String city, final View.OnClickListener listener, String branch) {
		// Each value is shown after a fixed Chinese label. Java string concatenation turns a null
		// argument into the text "null".
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setGravity(Gravity.CENTER);
		window.setContentView(R.layout.dialog_check_bind_message_alert);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView name_text = (TextView) window.findViewById(R.id.Name_Text);
		name_text.setText("姓名: " + name);
		TextView cardid_text = (TextView) window.findViewById(R.id.CardId_Text);
		cardid_text.setText("银行卡号: " + cardId);
		TextView bank_text = (TextView) window.findViewById(R.id.Bank_Text);
		bank_text.setText("银行: " + bank);
		TextView city_text = (TextView) window.findViewById(R.id.City_Text);
		city_text.setText("城市: " + city);
		TextView branch_text = (TextView) window.findViewById(R.id.Branch_Text);
		branch_text.setText("支行: " + branch);
		window.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The confirm listener is installed directly, so closing the dialog on confirm is up to
		// that listener. The cancel button only dismisses.
		window.findViewById(R.id.sure).setOnClickListener(listener);
		return dialog;
	}
	
	/**
	 * A bottom menu with up to two items and a separate button. Every part is hidden first, and
	 * then each is shown only if its text is non-empty. View_Content2 appears together with the
	 * second item, and View_Bottom together with the button.
	 */
	public static AlertDialog showBottomDoubleDialog(Context context, String text1, String text2, String btn, View.OnClickListener l){
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setGravity(Gravity.BOTTOM);
		window.setContentView(R.layout.dialog_bottom_double_button);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView tv1 = (TextView) window.findViewById(R.id.TextView_Content1);
		TextView tv2 = (TextView) window.findViewById(R.id.TextView_Content2);
		TextView tv3 = (TextView) window.findViewById(R.id.TextView_Button);
		tv1.setVisibility(View.GONE);
		tv2.setVisibility(View.GONE);
		tv3.setVisibility(View.GONE);
		View view1 = window.findViewById(R.id.View_Content2);
		View view2 = window.findViewById(R.id.View_Bottom);
		view1.setVisibility(View.GONE);
		view2.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(text1)) {
			tv1.setText(text1);
			tv1.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(text2)) {
			tv2.setText(text2);
			tv2.setVisibility(View.VISIBLE);
			view1.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(btn)) {
			tv3.setText(btn);
			tv3.setVisibility(View.VISIBLE);
			view2.setVisibility(View.VISIBLE);
		}
		// All three views share one listener, which tells them apart by the View it receives.
		// Nothing here closes the dialog on a click.
		tv1.setOnClickListener(l);
		tv2.setOnClickListener(l);
		tv3.setOnClickListener(l);
		return dialog;
	}
	
	/**
	 * The same pattern as showBottomDoubleDialog, with four items and a button. Here only
	 * View_Bottom is toggled, and it follows the button.
	 */
	public static AlertDialog showBottomThreeDialog(Context context, String text1, String text2, String text3, String text4, String btn, View.OnClickListener l){
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setGravity(Gravity.BOTTOM);
		window.setContentView(R.layout.dialog_bottom_three_button);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		TextView tv1 = (TextView) window.findViewById(R.id.TextView_Content1);
		TextView tv2 = (TextView) window.findViewById(R.id.TextView_Content2);
		TextView tv3 = (TextView) window.findViewById(R.id.TextView_Content3);
		TextView tv4 = (TextView) window.findViewById(R.id.TextView_Content4);
		TextView tv5 = (TextView) window.findViewById(R.id.TextView_Button);
		tv1.setVisibility(View.GONE);
		tv2.setVisibility(View.GONE);
		tv3.setVisibility(View.GONE);
		tv4.setVisibility(View.GONE);
		tv5.setVisibility(View.GONE);
		View view2 = window.findViewById(R.id.View_Bottom);
		view2.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(text1)) {
			tv1.setText(text1);
			tv1.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(text2)) {
			tv2.setText(text2);
			tv2.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(text3)) {
			tv3.setText(text3);
			tv3.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(text4)) {
			tv4.setText(text4);
			tv4.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(btn)) {
			tv5.setText(btn);
			tv5.setVisibility(View.VISIBLE);
			view2.setVisibility(View.VISIBLE);
		}
		// One listener serves all five views. The caller identifies the choice from the clicked
		// View and closes the dialog itself.
		tv1.setOnClickListener(l);
		tv2.setOnClickListener(l);
		tv3.setOnClickListener(l);
		tv4.setOnClickListener(l);
		tv5.setOnClickListener(l);
		return dialog;
	}
	
	public static interface UserActionListener{
		public void onAction(View view, UserInfo user);
	}
	public static AlertDialog showUserProfileDialog(final Context context, final UserInfo user, final UserActionListener actionListener){
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setGravity(Gravity.CENTER);
		window.setContentView(R.layout.dialog_user_msg);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		ImageView head = (ImageView) window.findViewById(R.id.Head_Image);
		head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				UserInfoHelper.openUserPageByType(user.userId, context, "UserPageFromRoomPage");
			}
		});
		ImageLoader.loadAvatarWithBorder(context, user.avatar, head);
		TextView name = (TextView) window.findViewById(R.id.Name_Text);
		name.setText(user.nickname);
		SexGradeSelfieView sex = (SexGradeSelfieView) window.findViewById(R.id.Sex_View);
		sex.setData(user);
		TextView sign = (TextView) window.findViewById(R.id.Sign_Text);
		sign.setText(user.signature);
		View followView = window.findViewById(R.id.View1);
		View followLine = window.findViewById(R.id.Line_View1);
		// The follow button is shown first, so any followStatus other than "1", null included,
		// offers it whatever the layout default is.
		followView.setVisibility(View.VISIBLE);
		followLine.setVisibility(View.VISIBLE);
		// followStatus "1" hides the follow button and its divider.
		if ("1".equals(user.followStatus)) {
			followView.setVisibility(View.GONE);
			followLine.setVisibility(View.GONE);
		}
		TextView atText = (TextView) window.findViewById(R.id.View2);
		atText.setText("@TA");
		View chatView = window.findViewById(R.id.View3);
		followView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping follow requires context to be a BaseFragmentActivity. A context of
				// another class makes this cast throw ClassCastException.
				final AlertDialog waitDialog = DialogUtils.showTextDialog(
						(BaseFragmentActivity) context, "请稍候...");
				// The follow request runs off the main thread. Its result is applied through
				// runOnUiThread, because views may only change there.
				new Thread(new Runnable() {

					@Override
					public void run() {
						// ApiService.setFollow is called here with the user's id and "1".
						final ApiResponse response = ApiService.setFollow(user.userId, "1");
						((BaseFragmentActivity) context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The wait dialog closes whatever the outcome. Only code 1000
								// hides the follow button, so on any other code it stays available
								// for another tap.
								if (waitDialog != null) {
									waitDialog.dismiss();
								}
								// 请求成功后隐藏该按钮
								if (response.getCode() == 1000) {
									followView.setVisibility(View.GONE);
									followLine.setVisibility(View.GONE);
								}
							}
						});
					}
				}).start();
			}
		});
		// @TA and chat both call actionListener with the tapped view, so the listener tells the
		// two actions apart by that view. Neither one closes the card.
		atText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionListener != null) {
					actionListener.onAction(v, user);
				}
			}
		});
		chatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionListener != null) {
					actionListener.onAction(v, user);
				}
			}
		});
		// Each photo cell becomes a square of width / 3. For example, on a screen 1080 pixels
		// wide, if 130 dp comes to 390 pixels, then width is 690 and each cell is 230 pixels per
		// side.
		int width = CommonUtil.getScreenWidth(context) - CommonUtil.dpToPx(context, 130.0F);
		final ImageView image1 = (ImageView) window.findViewById(R.id.ImageView1);
		final ImageView image2 = (ImageView) window.findViewById(R.id.ImageView2);
		final ImageView image3 = (ImageView) window.findViewById(R.id.ImageView3);
		final ImageView image11 = (ImageView) window.findViewById(R.id.ImageView11);
		final ImageView image22 = (ImageView) window.findViewById(R.id.ImageView22);
		final ImageView image33 = (ImageView) window.findViewById(R.id.ImageView33);
		FrameLayout framelayout1 = (FrameLayout) window.findViewById(R.id.FrameLayout1);
		FrameLayout framelayout2 = (FrameLayout) window.findViewById(R.id.FrameLayout2);
		FrameLayout framelayout3 = (FrameLayout) window.findViewById(R.id.FrameLayout3);
		final ImageView lock_image1 = (ImageView) window.findViewById(R.id.lock_image1);
		final ImageView lock_image2 = (ImageView) window.findViewById(R.id.lock_image2);
		final ImageView lock_image3 = (ImageView) window.findViewById(R.id.lock_image3);
		TextView noPhotoText = (TextView) window.findViewById(R.id.No_Photo_Text);
		// Collects the same photos, in the same order, as the cells filled below. The index 0, 1
		// or 2 that a cell passes to the viewer therefore refers to the photo in that cell.
		final List<Photo> photos = new ArrayList<Photo>();
		if (user.privatePhotos != null && user.privatePhotos.size() > 0) {
			LinearLayout.LayoutParams params0 = (LinearLayout.LayoutParams) framelayout1.getLayoutParams();
			params0.width = width / 3;
			params0.height = width / 3;
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) framelayout2.getLayoutParams();
			params1.width = width / 3;
			params1.height = width / 3;
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) framelayout3.getLayoutParams();
			params2.width = width / 3;
			params2.height = width / 3;
			// Every cell and lock icon is hidden first, and the loop shows only as many cells as
			// there are photos, at most three. For example, with two photos the first two cells
			// appear and the third stays GONE.
			framelayout1.setVisibility(View.GONE);
			framelayout2.setVisibility(View.GONE);
			framelayout3.setVisibility(View.GONE);
			lock_image1.setVisibility(View.GONE);
			lock_image2.setVisibility(View.GONE);
			lock_image3.setVisibility(View.GONE);
			int size = user.privatePhotos.size();
			for (int i = 0; i < size && i < 3; i++) {
				Photo photo = user.privatePhotos.get(i);
				// The image address is read from giftName and the lock flag from giftIcon. Only
				// giftIcon "0" takes the locked branch.
				String photoUrl = photo.giftName;
				if (i == 0) {
					framelayout1.setVisibility(View.VISIBLE);
					String giftIcon = photo.giftIcon;
					if ("0".equals(giftIcon)) {
						// For a locked photo, image1 gets the rounded placeholder and image11 is
						// preloaded with the plain image. The unlock callback below later shows
						// image11 in place of image1.
						lock_image1.setVisibility(View.VISIBLE);
						// 没有解锁
						ImageLoader.loadRoundedPlaceholder(context, photoUrl, image1);
						ImageLoader.loadNormalImage(context, photoUrl, image11);
					}else {
						// 已经解锁
						ImageLoader.loadNormalImage(context, photoUrl, image1);
					}
				}else if(i == 1){
					framelayout2.setVisibility(View.VISIBLE);
					String giftIcon = photo.giftIcon;
					if ("0".equals(giftIcon)) {
						lock_image2.setVisibility(View.VISIBLE);
						// 没有解锁
						ImageLoader.loadRoundedPlaceholder(context, photoUrl, image2);
						ImageLoader.loadNormalImage(context, photoUrl, image22);
					}else {
						// 已经解锁
						ImageLoader.loadNormalImage(context, photoUrl, image2);
					}
				}else if(i == 2){
					framelayout3.setVisibility(View.VISIBLE);
					String giftIcon = photo.giftIcon;
					if ("0".equals(giftIcon)) {
						lock_image3.setVisibility(View.VISIBLE);
						// 没有解锁
						ImageLoader.loadRoundedPlaceholder(context, photoUrl, image3);
						ImageLoader.loadNormalImage(context, photoUrl, image33);
					}else {
						// 已经解锁
						ImageLoader.loadNormalImage(context, photoUrl, image3);
					}
				}
				// Every photo is added, locked or not, so the viewer pages through the same set
				// the cells show.
				photos.add(user.privatePhotos.get(i));
			}
		}else {
			// With a null or empty photo list, all three cells are hidden and the no-photo text is
			// shown. The click listeners below are still attached, but to hidden cells.
			framelayout1.setVisibility(View.GONE);
			framelayout2.setVisibility(View.GONE);
			framelayout3.setVisibility(View.GONE);
			noPhotoText.setVisibility(View.VISIBLE);
		}
		framelayout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrivatePhotoViewer viewer = new PrivatePhotoViewer(context);
				// Opens the viewer at the first photo. When that photo is unlocked, this cell's
				// lock and placeholder give way to the preloaded plain image.
				viewer.showPhotos(photos, 0, user.userId, false, null);
				viewer.setOnPhotoUnlockedListener(new PrivatePhotoViewer.OnPhotoUnlockedListener() {
					@Override
					public void onPhotoUnlocked(int index) {
						// The callback's index argument is not used. Each cell's callback changes
						// only its own views.
						image1.setVisibility(View.GONE);
						lock_image1.setVisibility(View.GONE);
						image11.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		framelayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrivatePhotoViewer viewer = new PrivatePhotoViewer(context);
				viewer.showPhotos(photos, 1, user.userId, false, null);
				viewer.setOnPhotoUnlockedListener(new PrivatePhotoViewer.OnPhotoUnlockedListener() {
					@Override
					public void onPhotoUnlocked(int index) {
						image2.setVisibility(View.GONE);
						lock_image2.setVisibility(View.GONE);
						image22.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		framelayout3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrivatePhotoViewer viewer = new PrivatePhotoViewer(context);
				viewer.showPhotos(photos, 2, user.userId, false, null);
				viewer.setOnPhotoUnlockedListener(new PrivatePhotoViewer.OnPhotoUnlockedListener() {
					@Override
					public void onPhotoUnlocked(int index) {
						image3.setVisibility(View.GONE);
						lock_image3.setVisibility(View.GONE);
						image33.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		return dialog;
	}
	
	/**
	 * The window is full-height and bottom-anchored. The four type options share l, and only the
	 * cancel view closes the dialog. Picking an option leaves closing the dialog to l.
	 */
	public static AlertDialog showShowTypeDialog(final Context context, final View.OnClickListener l){
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
		window.setGravity(Gravity.BOTTOM);
		window.setContentView(R.layout.dialog_show_type);
		View v1 = window.findViewById(R.id.Shencai_View);
		View v2 = window.findViewById(R.id.Liandan_View);
		View v3 = window.findViewById(R.id.Shenghuo_View);
		View v4 = window.findViewById(R.id.Caiyi_View);
		View v5 = window.findViewById(R.id.Cancel_View);
		v5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		v1.setOnClickListener(l);
		v2.setOnClickListener(l);
		v3.setOnClickListener(l);
		v4.setOnClickListener(l);
		return dialog;
	}
	
	public static AlertDialog showRedPacketDialog(Context context, final String enabled, String price, View.OnClickListener l){
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setGravity(Gravity.CENTER);
		window.setContentView(R.layout.dialog_get_red_packets);
		TextView title = (TextView) window.findViewById(R.id.Title_Text);
		TextView expiredText = (TextView) window.findViewById(R.id.Guoqi_Text);
		View priceView = window.findViewById(R.id.Price_View);
		TextView mostText = (TextView) window.findViewById(R.id.Most_Text);
		TextView priceText = (TextView) window.findViewById(R.id.Price_Text);
		TextView buttonText = (TextView) window.findViewById(R.id.Botton_Text);
		TextView tipsText = (TextView) window.findViewById(R.id.Tips_Text);
		// Every part is hidden first, so each enabled state below shows only its own parts.
		title.setVisibility(View.GONE);
		expiredText.setVisibility(View.GONE);
		priceView.setVisibility(View.GONE);
		mostText.setVisibility(View.GONE);
		priceText.setVisibility(View.GONE);
		buttonText.setVisibility(View.GONE);
		tipsText.setVisibility(View.GONE);
		// "1" shows the title and the caller's price, with no button. "2" shows the expired notice
		// and the "活动已结束" button. Any other value, null included, shows the share flow with the
		// fixed amount "200", the share button and the tips.
		if ("1".equals(enabled)) {
			// 还能领钱
			title.setText("恭喜获得一个微信现金红包");
			priceText.setText(price);
			title.setVisibility(View.VISIBLE);
			priceView.setVisibility(View.VISIBLE);
			priceText.setVisibility(View.VISIBLE);
		}else if("2".equals(enabled)){
			// 活动已经结束了
			buttonText.setText("活动已结束");
			buttonText.setTextColor(Color.parseColor("#CCC179"));
			expiredText.setVisibility(View.VISIBLE);
			buttonText.setVisibility(View.VISIBLE);
		}else {
			// 分享后领取
			title.setText("恭喜获得一个随机微信现金红包");
			priceText.setText("200");
			buttonText.setText("分享领取");
			buttonText.setTextColor(Color.parseColor("#FF365D"));
			title.setVisibility(View.VISIBLE);
			priceView.setVisibility(View.VISIBLE);
			mostText.setVisibility(View.VISIBLE);
			priceText.setVisibility(View.VISIBLE);
			buttonText.setVisibility(View.VISIBLE);
			tipsText.setVisibility(View.VISIBLE);
		}
		buttonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored in the ended state. In state "1" the button stays hidden, so
				// only the share state reaches l, after the dialog has been dismissed.
				if (!"2".equals(enabled)) {
					dialog.dismiss();
					if (l != null) {
						l.onClick(v);
					}
				}
			}
		});
		return dialog;
	}
	
	public static AlertDialog showWechatExchangeDialog(final Context context, final Order order, UserInfo user, final View.OnClickListener l){
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setGravity(Gravity.CENTER);
		window.setContentView(R.layout.dialog_exchange_wechat);
		ImageView topImage = (ImageView) window.findViewById(R.id.Top_Image);
		ImageView head = (ImageView) window.findViewById(R.id.Head_Image);
		ImageLoader.loadAvatar(context, user.avatar, head);
		ProgressBar barProgress = (ProgressBar) window.findViewById(R.id.Progress_Bar);
		TextView tvProgress = (TextView) window.findViewById(R.id.Progress_Text);
		// order.orderId is read as a fraction and scaled to a percentage, and the int cast drops
		// the decimals. For example, "0.456" gives 45.6 and then 45, and "0.999" gives 99, which
		// is still locked. A non-numeric or null orderId throws from Float.parseFloat.
		float exactPercent = Float.parseFloat(order.orderId) * 100;
		int percent = (int) exactPercent;
		barProgress.setProgress(percent);
		tvProgress.setText("当前进度" + percent + "%");
		TextView contentText = (TextView) window.findViewById(R.id.Content_Text);
		ImageView wechatNumImage = (ImageView) window.findViewById(R.id.Wetchat_Num_Image);
		TextView wechatNumText = (TextView) window.findViewById(R.id.Wechat_Num_Text);
		TextView submitText = (TextView) window.findViewById(R.id.Submit_Text);
		// At 100 or more, the goodsName text is shown instead of the image and the button reads
		// "复制". Below 100, the text asks for gifts worth order.price coins, and the button keeps
		// its layout label.
		if (percent >= 100) {
			contentText.setText("恭 喜 你\n解 锁 成 功");
			wechatNumImage.setVisibility(View.GONE);
			wechatNumText.setVisibility(View.VISIBLE);
			wechatNumText.setText(order.goodsName);
			topImage.setImageResource(R.drawable.icon_exchange_wechat2);
			submitText.setText("复制");
		}else {
			contentText.setText("还需赠送价值" + order.price + "金币\n的礼物才可解锁查看");
			wechatNumImage.setVisibility(View.VISIBLE);
			wechatNumText.setVisibility(View.GONE);
			topImage.setImageResource(R.drawable.icon_exchange_wechat1);
		}
		window.findViewById(R.id.Cancel_Text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		submitText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In both states, submit closes the dialog and then calls l. The caller has to
				// check the progress again to know which state was shown.
				dialog.dismiss();
				if (l != null) {
					l.onClick(v);
				}
			}
		});
		return dialog;
	}
	
	public static interface WechatInputListener{
		public void onInput(String text);
	}
	public static AlertDialog showCompleteWechatDialog(final Context context, final WechatInputListener inputListener){
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		window.setGravity(Gravity.CENTER);
		window.setContentView(R.layout.dialog_complete_wechat);
		// 允许弹出输入法
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		final EditText text = (EditText) window.findViewById(R.id.Wechat_Num_Edit);
		// wechatId must be non-null, because its length is used to place the cursor at the end.
		String chat = UserInfoHelper.currentUser.wechatId;
		text.setText(chat);
		text.setSelection(chat.length());
		window.findViewById(R.id.Cancel_Text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		window.findViewById(R.id.Submit_Text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input is ignored and the dialog stays open. The text is not trimmed, so
				// input made only of spaces is passed on.
				if (!TextUtils.isEmpty(text.getText().toString())) {
					dialog.dismiss();
					if (inputListener != null) {
						inputListener.onInput(text.getText().toString());
					}
				}
			}
		});
		return dialog;
	}
}
