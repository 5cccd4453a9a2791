/*
 * Builds three tabs over a ViewPager that holds RecommendShowFragment, HotShowFragment and
 * NewShowFragment, in that order. Whenever a page becomes selected it logs a MobclickAgent event
 * through onTabSelected. Tab labels, pages and event names line up by position 0, 1 and 2, so
 * reordering one list means reordering all three.
 */
package com.zallalin.yuliao.fragment.home.show;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.adapter.FragmentListPagerAdapter;
import com.zallalin.yuliao.fragment.BaseFragment;
import com.zallalin.yuliao.utils.TabLayoutHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the three user tabs in a ViewPager and reports each tab view to MobclickAgent.
 */
public class ShowTabsFragment extends BaseFragment {
    private View rootView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<Fragment> fragments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fm_show_left, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupTabs();
        // The page shown first does not trigger onPageSelected, so its event is sent here once
        // setup has finished.
        onTabSelected(0);
    }

    // reports which tab the user is viewing
    private void onTabSelected(int index) {
        // Indexes outside 0 to 2 send no event.
        if (index == 0) {
            MobclickAgent.onEvent(getActivity().getApplicationContext(), "HomeTuiJian");
        } else if (index == 1) {
            MobclickAgent.onEvent(getActivity().getApplicationContext(), "HomeHot");
        } else if (index == 2) {
            MobclickAgent.onEvent(getActivity().getApplicationContext(), "HomeNew");
        }
    }

    private void initViews() {
        tabLayout = (TabLayout) rootView.findViewById(R.id.Tab_Layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.View_Pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                onTabSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setupTabs() {
        fragments = new ArrayList<>();
        fragments.add(new RecommendShowFragment());
        fragments.add(new HotShowFragment());
        fragments.add(new NewShowFragment());
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getChildFragmentManager());
        adapter.setFragments(fragments);
        viewPager.setAdapter(adapter);
        // With three pages a limit of 2 keeps every page alive. Each tab's first load then runs
        // once, and its list survives swiping to the other tabs.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager fills the tabs from the adapter. They are removed and replaced with
        // fixed labels, added in the same order as fragments so tab i still maps to page i.
        tabLayout.removeAllTabs();
        TabLayout.Tab tab1 = tabLayout.newTab().setText("推荐");
        TabLayout.Tab tab2 = tabLayout.newTab().setText("活跃");
        TabLayout.Tab tab3 = tabLayout.newTab().setText("新人");

        tabLayout.addTab(tab1);
        tabLayout.addTab(tab2);
        tabLayout.addTab(tab3);
        // Deferred with post, so the margins are applied after this setup returns, once the added
        // tabs are in the view hierarchy.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                TabLayoutHelper.applyTabMargins(tabLayout, 30, 30);
            }
        });
        tabLayout.getTabAt(0).select();
    }
}
