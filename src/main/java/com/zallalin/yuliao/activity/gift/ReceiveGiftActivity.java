/*
 * Shows a two-page tabbed screen of gift lists for a user whose id and sex arrive as intent
 * extras. onCreate reads those extras before calling initViews and initTabs, because the title
 * choice and the fragment arguments both depend on them. initTabs builds a sent-gift fragment and
 * a received-gift fragment, gives each the same two arguments, and feeds them to a pager adapter.
 * It then links the tab strip to the pager, swaps in its own two tab labels, and applies tab
 * margins after layout.
 */
package com.zallalin.yuliao.activity.gift;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.adapter.FragmentListPagerAdapter;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.fragment.SentGiftFragment;
import com.zallalin.yuliao.fragment.ReceivedGiftFragment;
import com.zallalin.yuliao.utils.TabLayoutHelper;
import com.zallalin.yuliao.view.TitleLayout;

import java.util.ArrayList;
import java.util.List;

public class ReceiveGiftActivity extends BaseFragmentActivity {

    private TitleLayout titleLayout;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<Fragment> fragments;

    private String userId;
    private String userSex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_receive_gift);

        // Either extra is null if the caller did not put it. A null sex takes the else branch in
        // the title choice and is passed on as is to both fragments.
        userId = getIntent().getStringExtra("extra_user_id");
        userSex = getIntent().getStringExtra("extra_user_sex");

        initViews();
        initTabs();
    }


    private void initViews() {
        titleLayout = (TitleLayout) findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);

        tabLayout = (TabLayout) findViewById(R.id.Tab_Layout);
        viewPager = (ViewPager) findViewById(R.id.View_Pager);

        // Sex "0" picks the first title. Any other value, including null, picks the second.
        if ("0".equals(userSex)){
            titleLayout.setTitle("收到的礼物");
        } else {
            titleLayout.setTitle("送出的礼物");
        }
    }

    private void initTabs() {
        // The order of this list sets the page order: the sent fragment is page 0 and the received
        // fragment is page 1.
        fragments = new ArrayList<>();

        SentGiftFragment sentGiftFragment = new SentGiftFragment();
        Bundle sentBundle = new Bundle();
        sentBundle.putString("extra_user_id", userId);
        sentBundle.putString("extra_user_sex", userSex);
        sentGiftFragment.setArguments(sentBundle);
        fragments.add(sentGiftFragment);

        ReceivedGiftFragment receivedGiftFragment = new ReceivedGiftFragment();
        Bundle receivedBundle = new Bundle();
        receivedBundle.putString("extra_user_id", userId);
        receivedBundle.putString("extra_user_sex", userSex);
        receivedGiftFragment.setArguments(receivedBundle);
        fragments.add(receivedGiftFragment);

        FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setFragments(fragments);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        // Replace the tabs created from the pager with custom-titled ones
        tabLayout.removeAllTabs();

        if ("1".equals(userSex)){
        }
        // Tabs map to pager positions by the order they are added, so the first label drives page
        // 0 (sent) and the second drives page 1 (received).
        TabLayout.Tab allGiftsTab = tabLayout.newTab().setText("全部礼物");
        TabLayout.Tab recentGiftsTab = tabLayout.newTab().setText("最近礼物");

        tabLayout.addTab(allGiftsTab);
        tabLayout.addTab(recentGiftsTab);

        // Margins can only be applied once the tabs have been laid out
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                TabLayoutHelper.applyTabMargins(tabLayout, 30, 30);
            }
        });

        // getTabAt(0) cannot be null here because two tabs were just added. Selecting it keeps the
        // rebuilt strip in step with the pager's first page.
        tabLayout.getTabAt(0).select();
    }

}
