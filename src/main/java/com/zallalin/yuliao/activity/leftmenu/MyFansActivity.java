/*
 * Shows two FansListFragment pages in a ViewPager, both for the current user's id: page 0 is built
 * with extra_type "0" and page 1 with "1". The two tab labels and the pager are kept in step
 * through selectTab. Tapping a label calls selectTab directly, and swiping calls it from
 * onPageSelected.
 */
package com.zallalin.yuliao.activity.leftmenu;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.adapter.FragmentListPagerAdapter;
import com.zallalin.yuliao.fragment.fans.FansListFragment;
import com.zallalin.yuliao.utils.UserInfoHelper;

import java.util.ArrayList;
import java.util.List;

public class MyFansActivity extends BaseFragmentActivity implements View.OnClickListener{

	private TextView gzText,fansText;
	private ViewPager viewPager;
	private FragmentListPagerAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_fans);
		
		initViews();
	}

	private void initViews() {
		findViewById(R.id.return_last_img).setOnClickListener(this);
		
		gzText = (TextView) findViewById(R.id.gz_text);
		fansText = (TextView) findViewById(R.id.fans_text);
		
		gzText.setOnClickListener(this);
		fansText.setOnClickListener(this);
		
		adapter = new FragmentListPagerAdapter(getSupportFragmentManager());
		List<Fragment> list = new ArrayList<Fragment>();
		
		FansListFragment gzFragment = new FansListFragment();
		Bundle gzBundle = new Bundle();
		// The type string is the only argument that tells the two otherwise identical fragments
		// apart.
		gzBundle.putString("extra_type", "0");
		gzBundle.putString("extra_userid", UserInfoHelper.currentUser.userId);
		gzFragment.setArguments(gzBundle);

		FansListFragment fansFragment = new FansListFragment();
		Bundle fansBundle = new Bundle();
		fansBundle.putString("extra_type", "1");
		fansBundle.putString("extra_userid", UserInfoHelper.currentUser.userId);
		fansFragment.setArguments(fansBundle);
		
		list.add(gzFragment);
		list.add(fansFragment);

		// List order fixes the page indexes that selectTab and the click cases rely on: index 0
		// goes with gz_text and index 1 with fans_text.
		adapter.setFragments(list);
		
		viewPager = (ViewPager) findViewById(R.id.ViewPager);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				selectTab(index);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
			@Override
			public void onPageScrollStateChanged(int arg0) { }
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_last_img:
			onBackPressed();
			break;
		case R.id.gz_text:
			selectTab(0);
			break;
		case R.id.fans_text:
			selectTab(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Indexes other than 0 and 1 change no styling but are still passed on to the pager.
	 */
	private void selectTab(int index){
		if (index == 0) {
			gzText.setBackgroundResource(R.drawable.bg_pink_left_20);
			gzText.setTextColor(Color.parseColor("#FFFFFF"));
			fansText.setBackgroundResource(R.drawable.bg_trans_line_pink_right_20);
			fansText.setTextColor(Color.parseColor("#F47281"));
		} else if (index == 1) {
			gzText.setBackgroundResource(R.drawable.bg_trans_line_pink_left_20);
			gzText.setTextColor(Color.parseColor("#F47281"));
			fansText.setBackgroundResource(R.drawable.bg_pink_right_20);
			fansText.setTextColor(Color.parseColor("#FFFFFF"));
		}
		// When selectTab runs from onPageSelected, the pager is already on that page, so the guard
		// skips a redundant setCurrentItem. After a tab tap it moves the pager, which then calls
		// selectTab once more through onPageSelected.
		if (viewPager.getCurrentItem() != index) {
			viewPager.setCurrentItem(index);
		}
	}
}
