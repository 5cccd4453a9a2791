/*
 * Drawer menu for the current user: shows the avatar, a large background image, the name and the
 * sex/grade view, and routes taps on its items to other screens. Labels and the visibility of one
 * entry depend on the current user's sex code. A broadcast registered once the activity is created
 * redraws the menu when user data changes, and is unregistered in onDestroy. Returning from the
 * coin screen with RESULT_OK closes the host drawer.
 */
package com.zallalin.yuliao.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.activity.info.VipCenterActivity;
import com.zallalin.yuliao.activity.leftmenu.MyFansActivity;
import com.zallalin.yuliao.activity.leftmenu.MyMoney4YActivity;
import com.zallalin.yuliao.activity.leftmenu.MyMoneyActivity;
import com.zallalin.yuliao.activity.leftmenu.ReadMeActivity;
import com.zallalin.yuliao.activity.leftmenu.SettingActivity;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.SexGradeSelfieView;

public class MenuLeftFragment extends BaseFragment implements View.OnClickListener {
	private HomeActivity homeActivity;

	private ImageView menuBackground;
	private ImageView headImage;
	private TextView nameText;
	private SexGradeSelfieView sexGradeView;
	private TextView myInfoText, moneyText, fansText, vipText, lookMeText, settingText;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_home_menu, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be HomeActivity; the cast throws otherwise, and onClick and
		// onActivityResult depend on it.
		homeActivity = (HomeActivity) getActivity();
		// Runs after super.onActivityCreated because that call fills rootView, which initViews
		// searches; refreshViews needs the fields initViews sets.
		initViews();
		refreshViews();

		BroadcastUtils.register(activity, "broadcast_user_update_datas", userUpdateReceiver);
	}

	BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			refreshViews();
		}
	};

	@Override
    public void onDestroy() {
		super.onDestroy();
		// Uses the activity cached in onCreate, the same context the receiver was registered with.
		BroadcastUtils.unregister(activity, userUpdateReceiver);
	}

	private void initViews() {
		menuBackground = (ImageView) rootView.findViewById(R.id.menu_bg);
		headImage = (ImageView) rootView.findViewById(R.id.head_img);
		nameText = (TextView) rootView.findViewById(R.id.name_text);
		sexGradeView = (SexGradeSelfieView) rootView.findViewById(R.id.sex_view);
		myInfoText = (TextView) rootView.findViewById(R.id.myinfo_text);
		moneyText = (TextView) rootView.findViewById(R.id.money_text);
		fansText = (TextView) rootView.findViewById(R.id.fans_text);
		vipText = (TextView) rootView.findViewById(R.id.vip_text);
		lookMeText = (TextView) rootView.findViewById(R.id.lookme_text);
		settingText = (TextView) rootView.findViewById(R.id.set_text);

		headImage.setOnClickListener(this);
		nameText.setOnClickListener(this);
		myInfoText.setOnClickListener(this);
		moneyText.setOnClickListener(this);
		fansText.setOnClickListener(this);
		vipText.setOnClickListener(this);
		lookMeText.setOnClickListener(this);
		settingText.setOnClickListener(this);
	}

	/**
	 * Reads everything from UserInfoHelper.currentUser, which must be non-null here. With sex "0"
	 * the coin and center items get one pair of labels and the lookme item is hidden; any other
	 * value, null included, gets the other labels and shows it.
	 */
	private void refreshViews() {
		ImageLoader.loadAvatar(activity, UserInfoHelper.currentUser.avatar, headImage);
		ImageLoader.loadBigImage(activity, UserInfoHelper.currentUser.avatar, menuBackground);
		nameText.setText(UserInfoHelper.currentUser.nickname);
		sexGradeView.bindUser(UserInfoHelper.currentUser, false);
		if ("0".equals(UserInfoHelper.currentUser.sex)) {
			moneyText.setText("赚取Y币");
			vipText.setText("魅力中心");
			lookMeText.setVisibility(View.GONE);
		} else {
			moneyText.setText("获得金币");
			vipText.setText("会员中心");
			lookMeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the sex/grade view is rebound on resume; the rest of the menu is redrawn by the
		// broadcast receiver.
		sexGradeView.bindUser(UserInfoHelper.currentUser, false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Name and avatar fall through to the same case, opening the current user's own page.
			case R.id.name_text:
			case R.id.head_img:
				UserInfoHelper.openUserPageByType(UserInfoHelper.currentUser.userId, activity, "");
				break;
			case R.id.myinfo_text:
				homeActivity.toggleDrawer();
				break;
			case R.id.money_text:
				if ("0".equals(UserInfoHelper.currentUser.sex)) {
					// Only sex "0" opens its coin screen for a result, with request code 1;
					// onActivityResult closes the drawer on RESULT_OK without checking that code.
					Intent intent = new Intent(activity, MyMoney4YActivity.class);
					startActivityForResult(intent, 1);
				} else {
					openActivity(MyMoneyActivity.class);
				}
				break;
			case R.id.fans_text:
				openActivity(MyFansActivity.class);
				break;
			case R.id.vip_text:
				openActivity(VipCenterActivity.class);
				break;
			case R.id.lookme_text:
				openActivity(ReadMeActivity.class);
				break;
			case R.id.set_text:
				openActivity(SettingActivity.class);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == homeActivity.RESULT_OK) {
			homeActivity.closeDrawer();
		}
	}
}
