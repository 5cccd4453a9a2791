/*
 * Main screen after login. It hosts a home tab and a message tab as two fragments in one
 * container, switched by radio buttons, and a left drawer opened from the avatar. onCreate loads
 * the current user if needed, sends login statistics, asks for coarse location, preloads gold,
 * gift and tag data, binds views, attaches both fragments, registers receivers and starts an
 * update check. Broadcasts refresh the avatar, reload messages, force a logout through
 * handleIntent, or open a video call. Back presses close the drawer first, then need a second
 * press within two seconds to exit.
 */
package com.zallalin.yuliao.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zallalin.yuliao.MainActivity;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.hall.HallActivity;
import com.zallalin.yuliao.activity.info.SelfieCheckActivity;
import com.zallalin.yuliao.activity.msg.VideoChatActivity;
import com.zallalin.yuliao.activity.show.ShowAddActivity;
import com.zallalin.yuliao.api.PushTokenApi;
import com.zallalin.yuliao.config.GoldConfig;
import com.zallalin.yuliao.fragment.home.HomeMessageFragment;
import com.zallalin.yuliao.fragment.home.HomeTabsFragment;
import com.zallalin.yuliao.model.UserProfile;
import com.zallalin.yuliao.utils.AppUpdateChecker;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.ChatHelper;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.GiftDialogs;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.LocationHelper;
import com.zallalin.yuliao.utils.MoneyAlertDialogs;
import com.zallalin.yuliao.utils.PreferenceUtils;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.hyphenate.chat.EMClient;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends BaseFragmentActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;
    private FrameLayout countLayout;
    private TextView countText;
    private ImageView countImage;
    private RadioButton homeTabRadio;
    private RadioButton messageTabRadio;
    private ImageView headImage;
    private View showAddView;
    private View showAlertView;
    private View tab1Layout;
    private TextView leftTabText;
    private TextView rightTabText;

    private View msgTextLayout;
    private TextView msgRightText;

    private HomeTabsFragment homeTab;
    private HomeMessageFragment messageTab;
    /**
     * Index of the visible fragment: 0 for homeTab, 1 for messageTab. switchFragment compares
     * against it to skip transactions that would change nothing.
     */
    private int currentTab = 0;

    private Toast exitToast;
    /**
     * Set by the first back press and cleared by a delayed runnable two seconds later. A second
     * press while it is true exits the app.
     */
    private boolean exitPending;

    /**
     * Both dialogs are assigned when they are shown from onClick and read back by their listeners
     * to dismiss them.
     */
    private AlertDialog authDialog;
    private AlertDialog typeDialog;

    private AppUpdateChecker updateChecker;
    private VideoChatReceiver videoChatReceiver;

    /**
     * Used for both buttons of the verification prompt, so every click dismisses the dialog and
     * only the right button leads on.
     */
    View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            authDialog.dismiss();
            if (v.getId() == R.id.right_btn) {
                // A videoAuthStatus of "0" means a submission is already pending, so the selfie
                // check is not opened a second time.
                if ("0".equals(UserInfoHelper.currentUser.videoAuthStatus)) {
                    showToast("您已提交认证，等待系统审核");
                } else {
                    openPage(SelfieCheckActivity.class);
                }
            }
        }
    };

    /**
     * Maps the chosen category view to a label that is passed to ShowAddActivity as extra_type.
     * The dialog is dismissed before the page opens.
     */
    View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            String type = "";
            typeDialog.dismiss();
            if (id == R.id.Shencai_View) {
                type = "秀身材";
            } else if (id == R.id.Liandan_View) {
                type = "秀脸蛋";
            } else if (id == R.id.Shenghuo_View) {
                type = "秀生活";
            } else if (id == R.id.Caiyi_View) {
                type = "秀才艺";
            }
            Intent intent = new Intent();
            intent.setClass(HomeActivity.this, ShowAddActivity.class);
            intent.putExtra("extra_type", type);
            startActivity(intent);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // initStatistics and later steps dereference currentUser, so it is loaded here first when
        // it is null.
        if (UserInfoHelper.currentUser == null) {
            UserInfoHelper.loadCurrentUser(this);
        }

        initStatistics();
        initGetuiCid();

        //请求定位权限
        requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 99);
        GoldConfig.loadGoldParams(this);
        GiftDialogs.refreshGiftCache(null, 0);
        UserProfile.preloadTags();

        // Views are bound before loadHeadAvatar, which writes to headImage and showAlertView.
        bindViews();
        setupDrawer();
        loadHeadAvatar();
        setupFragments();

        // Each receiver registered here is unregistered in onDestroy.
        BroadcastUtils.register(this, "broadcast_user_update_datas", userUpdateReceiver);
        BroadcastUtils.register(this, "com.yuliao.get.newmsgs", newMsgReceiver);
        BroadcastUtils.register(this, "com.yuliao.other_login", otherLoginReceiver);

        // The incoming-call action comes from the chat SDK's call manager. VideoChatReceiver
        // reacts to it by opening the call screen.
        IntentFilter filter = new IntentFilter(EMClient.getInstance().callManager().getIncomingCallBroadcastAction());
        videoChatReceiver = new VideoChatReceiver();
        registerReceiver(videoChatReceiver, filter);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.enableEncrypt(true);
        updateChecker = new AppUpdateChecker(this);
        updateChecker.checkUpdate();

        // A sex of "0" gets the female money alert; any other value goes through the male check.
        if ("0".equals(UserInfoHelper.currentUser.sex)) {
            MoneyAlertDialogs.showFemaleMoneyAlert(this, UserInfoHelper.currentUser.userId);
        } else {
            MoneyAlertDialogs.checkMaleMoneyAlert(this, UserInfoHelper.currentUser.userId);
        }
        // The launch intent is handled last, after the views and fragments exist, because it may
        // switch to the message tab or finish the activity.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        handleIntent(newIntent);

    }

    /**
     * Sends the login event carrying the user id, then one of two custom events chosen by sex: "1"
     * sends __cust_event_1 and any other value sends __cust_event_2.
     */
    private void initStatistics() {
        //上传userid到统计后台
        Map<String, String> extMap = new HashMap<>();
        extMap.put("userid", UserInfoHelper.currentUser.userId);
        MobclickAgent.onEvent(this, "__login", extMap);

        if ("1".equals(UserInfoHelper.currentUser.sex)) {
            MobclickAgent.onEvent(this, "__cust_event_1");
        } else {
            MobclickAgent.onEvent(this, "__cust_event_2");
        }
    }


    /**
     * Reads the id stored under getui_cid; an empty value skips the report.
     */
    private void initGetuiCid() {
        String prevCid = PreferenceUtils.getConfig(this, "getui_cid", "");
        if (!TextUtils.isEmpty(prevCid)) {
            //本地有cid,尝试同步一次
            PushTokenApi.reportPushToken(prevCid);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * gotologin takes precedence over frompush. It clears the in-memory user and the saved
     * user_info, opens MainActivity and finishes this screen. frompush alone switches to the
     * message tab.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            boolean fromPush = intent.getBooleanExtra("frompush", false);
            boolean goToLogin = intent.getBooleanExtra("gotologin", false);
            Log.e("push", "frompush=" + fromPush + "--gotologin=" + goToLogin);
            if (goToLogin) {
                UserInfoHelper.currentUser = null;
                PreferenceUtils.saveConfig(this, "user_info", "");
                openPage(MainActivity.class);
                finish();
            } else if (fromPush) {
                selectTab(1);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes every receiver registered in onCreate before the activity is torn down.
        unregisterReceiver(videoChatReceiver);
        BroadcastUtils.unregister(this, userUpdateReceiver);
        BroadcastUtils.unregister(this, newMsgReceiver);
        BroadcastUtils.unregister(this, otherLoginReceiver);

        super.onDestroy();
    }

    @Override
    public void onPermissionResult(int requestCode, int[] grantResults) {
        super.onPermissionResult(requestCode, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 99) {
                LocationHelper.startLocation(this);
                PreferenceUtils.loadLocation(this);
            } else if (requestCode == 98) {
                if (updateChecker != null) {
                    updateChecker.startDownload();
                }
            }
        }
    }

    /**
     * Both fragments go into the same container in one transaction with the message tab hidden,
     * which matches the initial currentTab of 0.
     */
    private void setupFragments() {
        homeTab = new HomeTabsFragment();
        messageTab = new HomeMessageFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.tab_content, homeTab);
        transaction.add(R.id.tab_content, messageTab);
        transaction.hide(messageTab);
        transaction.show(homeTab);
        transaction.commit();
    }

    private void bindViews() {
        findViewById(R.id.guangchang_img).setOnClickListener(this);
        countLayout = (FrameLayout) findViewById(R.id.count_layout);

        countText = (TextView) findViewById(R.id.count_text);
        countImage = (ImageView) findViewById(R.id.count_img);
        drawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);

        homeTabRadio = (RadioButton) findViewById(R.id.tab_rb_a);
        messageTabRadio = (RadioButton) findViewById(R.id.tab_rb_b);

        homeTabRadio.setOnClickListener(this);
        messageTabRadio.setOnClickListener(this);

        headImage = (ImageView) findViewById(R.id.Head_Image);
        showAddView = findViewById(R.id.show_add);
        showAlertView = findViewById(R.id.show_alert);
        tab1Layout = findViewById(R.id.tab1_layout);

        leftTabText = (TextView) findViewById(R.id.Left_Text);
        rightTabText = (TextView) findViewById(R.id.Right_Text);

        headImage.setOnClickListener(this);
        leftTabText.setOnClickListener(this);
        rightTabText.setOnClickListener(this);
        showAddView.setOnClickListener(this);

        msgTextLayout = findViewById(R.id.msg_text);
        msgRightText = (TextView) findViewById(R.id.msg_right_text);
        msgRightText.setOnClickListener(this);
        // Starts unclickable. updateMsgCount enables it only when isAuth is true.
        msgRightText.setClickable(false);
    }

    /**
     * Called at start and again on each user-update broadcast, so the avatar and the show alert
     * follow profile changes.
     */
    private void loadHeadAvatar() {
        ImageLoader.loadAvatar(getApplicationContext(), UserInfoHelper.currentUser.avatar, headImage);
        updateShowAlert();
    }

    private void updateShowAlert() {
        // The flag is saved as "1" when Right_Text is tapped, which hides the alert from then on.
        // Without it, the alert is made visible only while the home tab is current and is
        // otherwise left as it is.
        if ("1".equals(PreferenceUtils.getConfig(this, "show_alert_1_1", ""))) {
            showAlertView.setVisibility(View.GONE);
        } else {
            if (currentTab == 0) {
                showAlertView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * With isAuth the badge shows the chat SDK's unread total, with the text capped: 150 shows
     * "99+" on the wider background, 5 shows "5", and 0 hides the badge. Without isAuth the badge
     * is hidden and the clear-unread text is disabled and drawn with 0x40 alpha, about a quarter
     * opacity.
     */
    public void updateMsgCount(boolean isAuth) {
        if (isAuth) {
            countLayout.setVisibility(View.VISIBLE);
            msgRightText.setClickable(true);
            msgRightText.setTextColor(Color.parseColor("#333333"));
            int count = EMClient.getInstance().chatManager().getUnreadMsgsCount();
            if (count > 0) {
                countLayout.setVisibility(View.VISIBLE);
                if (count > 99) {
                    countImage.setImageResource(R.drawable.msg_count_bg2);
                    countText.setText("99+");
                } else {
                    countImage.setImageResource(R.drawable.msg_count_bg);
                    countText.setText(String.valueOf(count));
                }
            } else {
                countLayout.setVisibility(View.GONE);
            }
        } else {
            countLayout.setVisibility(View.GONE);
            msgRightText.setClickable(false);
            msgRightText.setTextColor(Color.parseColor("#40333333"));
        }

    }

    /**
     * Tab 0 fills the left pill pink with white text and outlines the right one; any other value
     * does the reverse.
     */
    public void updateTabStyle(int tab) {
        if (tab == 0) {
            leftTabText.setBackgroundResource(R.drawable.bg_pink_left_20);
            leftTabText.setTextColor(getResources().getColor(R.color.white));

            rightTabText.setBackgroundResource(R.drawable.bg_trans_line_pink_20_right);
            rightTabText.setTextColor(getResources().getColor(R.color.pink));
        } else {
            leftTabText.setBackgroundResource(R.drawable.bg_trans_line_pink_20_left);
            leftTabText.setTextColor(getResources().getColor(R.color.pink));

            rightTabText.setBackgroundResource(R.drawable.bg_pink_right_20);
            rightTabText.setTextColor(getResources().getColor(R.color.white));
        }
    }

    private void setupDrawer() {
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Shifts the layout's first child by the drawer width times the slide fraction, so
                // the content moves with the drawer. For example, a 300 px drawer at offset 0.5
                // moves it 150 px.
                drawerLayout.getChildAt(0).setTranslationX(drawerView.getMeasuredWidth() * slideOffset);

            }

            @Override
            public void onDrawerOpened(View arg0) {
            }

            @Override
            public void onDrawerClosed(View arg0) {
            }

            @Override
            public void onDrawerStateChanged(int arg0) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tab_rb_a) {
            selectTab(0);

        } else if (id == R.id.tab_rb_b) {
            selectTab(1);
        } else if (id == R.id.guangchang_img) {
            openPage(HallActivity.class);
            overridePendingTransition(R.anim.trans_in_from_bottom, 0);
        } else if (id == R.id.Left_Text) {
            // Left_Text and Right_Text act only when the home tab's pager is on the other page, so
            // repeated taps do nothing.
            if (homeTab.getCurrentPage() == 1) {
                homeTab.setCurrentPage(0);
            }
        } else if (id == R.id.Right_Text) {
            if (homeTab.getCurrentPage() == 0) {
                MobclickAgent.onEvent(getApplicationContext(), "HomeShow");  //统计首页秀机会点击
                // Saving the flag keeps updateShowAlert from showing the alert again.
                showAlertView.setVisibility(View.GONE);
                PreferenceUtils.saveConfig(this, "show_alert_1_1", "1");
                homeTab.setCurrentPage(1);
            }
        } else if (id == R.id.Head_Image) {
            toggleDrawer();
        } else if (id == R.id.msg_right_text) {
            messageTab.showClearUnreadDialog();
        } else if (id == R.id.show_add) {

            // Users with isAuth "1" or sex "1" may pick a show type. Everyone else gets a prompt
            // to verify, which dialogClickListener handles.
            if ("1".equals(UserInfoHelper.currentUser.isAuth) || "1".equals(UserInfoHelper.currentUser.sex)) {
                typeDialog = DialogUtils.showShowTypeDialog(this, typeClickListener);
            } else {
                //提示认证
                authDialog = DialogUtils.showDoubleButtonDialog(this, true, dialogClickListener, dialogClickListener, "提示",
                        "发布秀目前仅支持认证用户", "取消", "去认证");
            }

        }
    }

    /**
     * 选择tab
     *
     * @param tab 需要选择的tab索引
     */
    private void selectTab(int tab) {
        // Both radios are cleared first so exactly one ends up checked; callers pass only 0 or 1.
        homeTabRadio.setChecked(false);
        messageTabRadio.setChecked(false);
        switchFragment(tab);
        if (tab == 0) {
            updateShowAlert();
            homeTabRadio.setChecked(true);
            showAddView.setVisibility(View.VISIBLE);
            tab1Layout.setVisibility(View.VISIBLE);

            msgTextLayout.setVisibility(View.GONE);
            msgRightText.setVisibility(View.GONE);

        } else if (tab == 1) {
            // The alert is hidden directly here, because updateShowAlert never hides it while tab
            // 1 is current.
            showAlertView.setVisibility(View.GONE);
            messageTabRadio.setChecked(true);
            showAddView.setVisibility(View.GONE);
            tab1Layout.setVisibility(View.GONE);

            msgTextLayout.setVisibility(View.VISIBLE);
            msgRightText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 切换fragment
     *
     * @param tab fragment对应的索引
     */
    private void switchFragment(int tab) {
        // Fragments are hidden and shown, not replaced, so their onPause and onResume are called
        // by hand to tell them about visibility. A transaction is committed only on a real change:
        // with currentTab 0, switching to 1 pauses homeTab, resumes messageTab and commits, while
        // switching to 1 again only resets currentTab.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (tab == 0) {
            if (currentTab == 1) {
                homeTab.onResume();
                messageTab.onPause();
                transaction.hide(messageTab);
                transaction.show(homeTab);
                transaction.commit();
            }
            currentTab = 0;
        } else {
            if (currentTab == 0) {
                homeTab.onPause();
                messageTab.onResume();
                transaction.hide(homeTab);
                transaction.show(messageTab);
                transaction.commit();
            }
            currentTab = 1;
        }
    }

    public void toggleDrawer() {
        // Closing the drawer from the avatar also returns to the home tab; opening it leaves the
        // current tab as it is.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            selectTab(0);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    public void closeDrawer() {
        // Closes without animation, unlike toggleDrawer.
        drawerLayout.closeDrawer(Gravity.LEFT, false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only back key-down is intercepted; every other event goes straight to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                return true;
            }

            // First press: the toast is shown, exitPending is armed for 2000 ms and false is
            // returned without calling super, so the activity stays open.
            if (!exitPending) {
                exitPending = true;
                if (exitToast != null) {
                    exitToast.show();
                } else {
                    exitToast = Toast.makeText(this, "再按一次退出遇聊", Toast.LENGTH_SHORT);
                    exitToast.show();
                }
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2 * 1000);
                return false;
            } else {
                // A second press inside that window cancels the toast and exits.
                if (exitToast != null) {
                    exitToast.cancel();
                    Log.i("HomeActivity", "退出");
                }
                exitApp();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Logs out of chat and tells MobclickAgent the process ends before killing it, since nothing
     * runs after killProcess.
     */
    private void exitApp() {
        ChatHelper.logout();
        MobclickAgent.onKillProcess(this);
        finish();
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to homeTab only; messageTab does not receive them.
        homeTab.onActivityResult(requestCode, resultCode, data);
    }

    private class VideoChatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender id from the broadcast becomes the userid extra, and the call screen is
            // opened with action_type 2.
            String from = intent.getStringExtra("from");
            String type = intent.getStringExtra("type");
            Intent in = new Intent(context, VideoChatActivity.class);
            in.putExtra("userid", from);
            in.putExtra("action_type", 2);
            startActivity(in);
        }
    }

    BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadHeadAvatar();
        }
    };

    BroadcastReceiver newMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            messageTab.reload();
        }
    };

    BroadcastReceiver otherLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showToast("该帐号已在其他设备登录");
            // Instead of clearing the session here, it relaunches HomeActivity with gotologin so
            // that handleIntent performs the logout.
            Intent logoutIntent = new Intent(HomeActivity.this, HomeActivity.class);
            logoutIntent.putExtra("gotologin", true);
            startActivity(logoutIntent);
        }
    };

}
