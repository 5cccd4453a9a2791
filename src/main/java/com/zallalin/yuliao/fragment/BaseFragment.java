/*
 * Base fragment that caches the host activity when created and its root view once the activity is
 * created, and gives subclasses toast, activity-launch and refresh-layout helpers.
 */
package com.zallalin.yuliao.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.utils.CommonUtil;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;

public class BaseFragment extends android.support.v4.app.Fragment {

	public android.support.v4.app.FragmentActivity activity;
	public View rootView;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}

	@Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// rootView stays null until this runs, so subclasses may read it only after calling super
		// here.
		rootView = getView();
	}

	public void showToast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	public void openActivity(Class<?> target) {
		CommonUtil.openActivity(activity, target);
	}

	/**
	 * Installs a header with an arrow drawable and grey text plus a loading footer; both are built
	 * from the cached activity, so this must be called after onCreate.
	 */
	public void setupRefreshLayout(TwinklingRefreshLayout refreshLayout) {
		SinaRefreshView refreshView = new SinaRefreshView(activity);
		refreshView.setArrowResource(R.drawable.icon_load);
		refreshView.setTextColor(Color.parseColor("#CCCCCC"));

		refreshLayout.setHeaderView(refreshView);
		refreshLayout.setBottomView(new LoadingView(activity));
	}

}
