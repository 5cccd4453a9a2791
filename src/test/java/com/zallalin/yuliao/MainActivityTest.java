/*
 * Drives MainActivity through Robolectric, covering both launch branches. Without a logged-in
 * user, it opens the guide and then offers four login choices. With a stored login, it forwards to
 * HomeActivity with the push flag carried along, and the home screen opens on the message tab.
 * AppTestBase resets the backend and the current user before each test.
 */
package com.zallalin.yuliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.hyphenate.chat.EMClient;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.activity.guide.PreGuideActivity;
import com.zallalin.yuliao.activity.login.LoginByPhoneActivity;
import com.zallalin.yuliao.fragment.MenuLeftFragment;
import com.zallalin.yuliao.fragment.home.HomeMessageFragment;
import com.zallalin.yuliao.fragment.home.HomeTabsFragment;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class MainActivityTest extends AppTestBase {

    @Test
    public void withoutUserShowsGuideThenLoginChoices() {
        // setup() runs the activity through create, start, resume and visible, so the launch
        // decision has already happened.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(PreGuideActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // recreated (a rotation), the screen opens no second guide
        MainActivity main = controller.recreate().get();
        // The rebuilt instance has its own shadow, so null means that instance started nothing
        // new.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
        for (int id : new int[]{R.id.login_phone, R.id.login_wechat, R.id.login_qq, R.id.login_weibo}) {
            assertTrue(main.findViewById(id).isShown());
        }
        // Clicking the phone option must start the phone login screen.
        main.findViewById(R.id.login_phone).performClick();
        assertEquals(LoginByPhoneActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedUserOpensHomeWithItsTabsAndDrawer() throws Exception {
        login("13800000001", "小明", "1");
        // Clearing the in-memory user makes MainActivity restore the user from what the login
        // saved rather than from this field.
        UserInfoHelper.currentUser = null;
        Intent push = new Intent().putExtra("frompush", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        // With a user, the launcher finishes after forwarding.
        assertTrue(main.isFinishing());
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("frompush", false));
        // The launch path also logs in to chat, and waiting here lets it connect before
        // HomeActivity is built.
        waitUntil(() -> EMClient.getInstance().isConnected());

        // HomeActivity is built from the very intent MainActivity started, so the frompush extra
        // reaches it.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        Fragment tabs = null, messages = null, menu = null;
        // Fragments are matched by type. If one is missing its variable stays null, and the later
        // isVisible call fails with a NullPointerException instead of an assertion message.
        for (Fragment fragment : fragments) {
            if (fragment instanceof HomeTabsFragment) tabs = fragment;
            if (fragment instanceof HomeMessageFragment) messages = fragment;
            if (fragment instanceof MenuLeftFragment) menu = fragment;
        }
        assertNotNull(menu);
        // frompush selects the message tab
        assertTrue(messages.isVisible());
        assertFalse(tabs.isVisible());
        assertTrue(activity.findViewById(R.id.tab_rb_a).isShown());
    }
}
