/*
 * Shows the about screen: it fills the version label from CommonUtil.getAppVersion and opens the
 * user agreement as a web page when the explanation text is tapped.
 */
package com.zallalin.yuliao.activity.leftmenu;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.view.TitleLayout;

public class AboutActivity extends BaseFragmentActivity implements View.OnClickListener{

	private TextView versionText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);
		
		initViews();
	}

	private void initViews(){
		TitleLayout title = (TitleLayout) findViewById(R.id.Title_Layout);
		bindTitleLayout(title);
		// Only this view has the activity as its click listener, so onClick acts on just this id.
		findViewById(R.id.Explian_Text).setOnClickListener(this);
		
		versionText = (TextView) findViewById(R.id.Version_Text);
		versionText.setText("当前版本:  "+ CommonUtil.getAppVersion(this));
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.Explian_Text:
			// Opens the agreement through CommonUtil with a fixed title and address instead of
			// starting an activity here.
			CommonUtil.openWebPage(this, "用户协议", "http://app.example/order!h5Article.htm?hid=2");
			break;
		default:
			break;
		}
	}
	
}
