/*
 * Decides on each launch whether login can be skipped. After push is set up, a stored user goes
 * straight to HomeActivity. Otherwise the login buttons are wired, the guide page opens over them,
 * and a receiver waits for the login_success broadcast. Both routes end in openHome, which calls
 * ChatHelper.login, starts the home page and finishes this screen. thirdPartyLogin and the
 * receiver exist only on the login route, and onDestroy uses thirdPartyLogin to tell which route
 * ran.
 */
package com.zallalin.yuliao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.igexin.sdk.PushManager;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.activity.guide.PreGuideActivity;
import com.zallalin.yuliao.activity.login.LoginByPhoneActivity;
import com.zallalin.yuliao.getui.service.YuLiaoIntentService;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.ChatHelper;
import com.zallalin.yuliao.utils.ThirdPartyLogin;
import com.zallalin.yuliao.utils.UserInfoHelper;

/**
 * 启动页: 启动个推; 已登录时登录聊天并进入首页; 否则先显示引导, 再显示登录方式(手机号、微信、QQ、微博)
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Stays null when a stored user is found, because onCreate returns before creating it;
     * onDestroy relies on that.
     */
    private ThirdPartyLogin thirdPartyLogin;

    // 手机号或第三方登录成功
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openHome();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 个推: 启动推送, 客户端id和透传消息交给YuLiaoIntentService
        PushManager.getInstance().initialize(getApplicationContext());
        // Runs before the login check, so push is registered whether or not a user is stored.
        PushManager.getInstance().registerPushIntentService(getApplicationContext(), YuLiaoIntentService.class);
        // A stored user skips the layout, buttons, receiver and guide entirely; openHome then
        // finishes this activity.
        if (UserInfoHelper.loadCurrentUser(this) != null) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.login_phone).setOnClickListener(this);
        findViewById(R.id.login_wechat).setOnClickListener(this);
        findViewById(R.id.login_qq).setOnClickListener(this);
        findViewById(R.id.login_weibo).setOnClickListener(this);
        thirdPartyLogin = new ThirdPartyLogin(this);
        BroadcastUtils.registerReceiver(this, "com.yuliao.login_success", loginReceiver);
        // Only on first creation; after a restore from saved state the guide is not opened again
        // on top.
        if (savedInstanceState == null) {
            openPage(PreGuideActivity.class);
        }
    }

    private void openHome() {
        // Dereferences UserInfoHelper.currentUser, so it must be non-null whenever this runs.
        ChatHelper.login(getApplicationContext(), UserInfoHelper.currentUser.userId, false);
        Intent intent = new Intent(this, HomeActivity.class);
        // Carries over whether this launch came from a push; a missing extra counts as false.
        intent.putExtra("frompush", getIntent().getBooleanExtra("frompush", false));
        startActivity(intent);
        // Finishing drops the login screen from the back stack, so Back from home does not return
        // here.
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_phone) {
            openPage(LoginByPhoneActivity.class);
        } else if (id == R.id.login_wechat) {
            thirdPartyLogin.loginWechat();
        } else if (id == R.id.login_qq) {
            thirdPartyLogin.loginQq();
        } else if (id == R.id.login_weibo) {
            thirdPartyLogin.loginWeibo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded so thirdPartyLogin can handle replies to the screens it
        // started.
        thirdPartyLogin.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The receiver is registered only on the login route, so it is unregistered only when
        // thirdPartyLogin exists; unregistering a receiver that was never registered would throw.
        if (thirdPartyLogin != null) {
            thirdPartyLogin.unregisterWechatReceiver();
            BroadcastUtils.unregisterReceiver(this, loginReceiver);
        }
        super.onDestroy();
    }
}
