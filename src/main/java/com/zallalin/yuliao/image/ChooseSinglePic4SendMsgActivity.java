/*
 * Shows one image at full size and waits for a choice: cancel goes back and leaves the default
 * cancelled result, while send returns RESULT_OK with the same "imgpath" it was started with. A
 * "type" of "4" only relabels the send button.
 */
package com.zallalin.yuliao.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.utils.ImageLoader;

/**
 * 显示一张照片，并可以发送
 */
public class ChooseSinglePic4SendMsgActivity extends FragmentActivity implements View.OnClickListener {
    private ImageView imageView;
    private String imgPath;
    private String type;
    private TextView sendText;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_uploadimgmsg_send_alert);
		
        imgPath = getIntent().getStringExtra("imgpath");
        type = getIntent().getStringExtra("type");
        initViews();
	}

	private void initViews() {
		this.findViewById(R.id.cancel_text).setOnClickListener(this);
		imageView = (ImageView) findViewById(R.id.send_img);
		sendText = (TextView) this.findViewById(R.id.send_text);
        // For any other type the send button keeps the label from the layout.
        if("4".equals(type)){
            sendText.setText("发送");
        }
		sendText.setOnClickListener(this);
    	ImageLoader.loadBigImage(this, imgPath, imageView);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cancel_text) {
    		onBackPressed();
    		
    	} else if (id == R.id.send_text) {
    		// The path is returned unchanged; this screen does not copy or alter the image.
    		Intent data = new Intent();
    		data.putExtra("imgpath", imgPath);
    		setResult(Activity.RESULT_OK, data);	
            finish();
    	}
	}
}
