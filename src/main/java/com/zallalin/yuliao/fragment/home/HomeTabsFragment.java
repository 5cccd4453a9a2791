package com.zallalin.yuliao.fragment.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.adapter.FragmentListPagerAdapter;
import com.zallalin.yuliao.fragment.BaseFragment;
import com.zallalin.yuliao.fragment.home.show.ShowListFragment;
import com.zallalin.yuliao.fragment.home.show.ShowTabsFragment;

import java.util.ArrayList;
import java.util.List;

public class HomeTabsFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    private View contentView;
    private ViewPager pager;
    private HomeActivity homeActivity;
    private ShowTabsFragment showTabsFragment;
    private ShowListFragment showListFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.activity_home_tab1, container, false);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        homeActivity = (HomeActivity) getActivity();
        findViews();
        setupPager();
    }

    public void findViews() {

        pager = (ViewPager) contentView.findViewById(R.id.View_Pager);
    }


    private void setupPager() {
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getChildFragmentManager());
        List<Fragment> fragments = new ArrayList<Fragment>();

        showTabsFragment = new ShowTabsFragment();
        showListFragment = new ShowListFragment();


        fragments.add(showTabsFragment);
        fragments.add(showListFragment);
        adapter.setFragments(fragments);

        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);

    }

    public int getCurrentPage() {
        return pager.getCurrentItem();
    }

    public void setCurrentPage(int page) {
        pager.setCurrentItem(page);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // called when page has been changed
        homeActivity.updateTabStyle(arg0);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        showListFragment.onActivityResult(requestCode, resultCode, data);
    }
}
