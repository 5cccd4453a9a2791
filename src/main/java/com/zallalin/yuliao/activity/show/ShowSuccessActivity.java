/*
 * Confirms that a show was published, with a title bar whose right button goes back.
 */
package com.zallalin.yuliao.activity.show;

import android.os.Bundle;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.view.TitleLayout;

public class ShowSuccessActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_success);
		TitleLayout titleLayout = (TitleLayout)findViewById(R.id.Title_Layout);
		bindTitleLayout(titleLayout);
	}

	/**
	 * The right title button behaves like the back key.
	 */
	@Override
	public void onRightClick() {
		super.onRightClick();
		onBackPressed();
	}
}
