/*
 * Lets the user caption, categorize and publish a recorded video with its cover, whose file paths
 * arrive in the launching intent. Text edits update a character counter and the submit button
 * background. Submitting fetches an upload signature on a worker thread, uploads through
 * TXUGCPublish, then posts the returned video and cover URLs to ShowApi.publishShow on another
 * thread. Results come back as handler messages, which clear the submitting flag on the main
 * thread.
 */
package com.zallalin.yuliao.activity.show;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ShowApi;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;
import com.tencent.rtmp.ugc.TXRecordCommon;
import com.tencent.rtmp.ugc.TXUGCPublish;

import java.io.File;

public class ShowSubmitActivity extends BaseFragmentActivity implements TextWatcher, View.OnClickListener{
	private TitleLayout titleLayout;
	private ImageView coverImage;
	private TextView countText;
	private EditText contentEdit;
	private TextView typeText;
	private TextView submitText;
	/**
	 * Passed to Uri.fromFile in initViews and to the upload, so the intent must supply it.
	 */
	private String coverPath;
	private String videoPath;
	/**
	 * Starts as the intent's label and is shown in typeText; submit overwrites it with whatever
	 * label the view holds then.
	 */
	private String type;
	private AlertDialog typeDialog;
	private TXUGCPublish publisher;
	private AlertDialog progressDialog;
	private View privateView;
	/**
	 * Toggled by the private button and sent to publishShow as "1" or "0".
	 */
	private boolean isPrivate;
	private TextView privateText;
	private ImageView privateButton;
	/**
	 * Written on the submit worker thread and read later by the publish thread.
	 */
	private String typeCode;
	/**
	 * Set in submit and cleared only by the handler, so a second tap while a submission is pending
	 * does nothing.
	 */
	private boolean submitting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_submit);
		videoPath = getIntent().getStringExtra("extra_video_path");
		coverPath = getIntent().getStringExtra("extra_cover_path");
		type = getIntent().getStringExtra("type");
		// One publisher per activity; each submit replaces its listener.
		publisher = new TXUGCPublish(this);
		initViews();
	}
	
	private void initViews() {
		titleLayout = (TitleLayout) findViewById(R.id.Title_Layout);
		bindTitleLayout(titleLayout);
		coverImage = (ImageView) findViewById(R.id.Cover_Image);
		countText = (TextView) findViewById(R.id.Count_Text);
		typeText = (TextView) findViewById(R.id.Type_Text);
		contentEdit = (EditText) findViewById(R.id.mContent_Edit);
		contentEdit.addTextChangedListener(this);
		submitText = (TextView) findViewById(R.id.Submit_Text);
		submitText.setOnClickListener(this);
		privateView= findViewById(R.id.Private_View);
		privateText = (TextView) findViewById(R.id.Private_Text);
		privateButton = (ImageView) findViewById(R.id.Private_Botton);
		privateButton.setOnClickListener(this);
		// The private toggle is hidden unless the current user's userType is "0".
		privateView.setVisibility(View.GONE);
		if("0".equals(UserInfoHelper.currentUser.userType)) {
			privateView.setVisibility(View.VISIBLE);
		}
		typeText.setText(type);
		typeText.setOnClickListener(this);
		ImageLoader.loadUriImage(this, Uri.fromFile(new File(coverPath)), coverImage);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String content = s.toString();
		// Only displays the count, e.g. 7 characters gives "7/20"; no limit is enforced here.
		countText.setText(content.length()+"/20");
		if(content.length()>0) {
			// The background is only a cue; submit itself rejects empty text.
			submitText.setBackgroundResource(R.drawable.bg_pink_26);
		} else {
			submitText.setBackgroundResource(R.drawable.bg_gray_26);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.Submit_Text) {
			submit();
		} else if(id == R.id.Type_Text) {
			// typeListener maps the clicked row id back to one of these four labels.
			typeDialog = DialogUtils.showBottomThreeDialog(ShowSubmitActivity.this, "秀身材", "秀脸蛋", "秀生活","秀才艺", "取消", typeListener);
		} else if(id == R.id.Private_Botton) {
			// Turning private off is always allowed; turning it on depends on gradeLevel.
			if(isPrivate) {
				isPrivate = false;
				privateText.setText("公开：所有人可见");
				privateButton.setImageResource(R.drawable.icon_close);
			} else {
				// Users of level 0-2 may not publish private shows
				if("0".equals(UserInfoHelper.currentUser.gradeLevel) || "1".equals(UserInfoHelper.currentUser.gradeLevel) || "2".equals(UserInfoHelper.currentUser.gradeLevel)) {
					DialogUtils.showSingleButtonDialog(ShowSubmitActivity.this, true, "提示", "私密秀需要对方支付1500金币才能查看，只有m3以上的用户才能发布", "确定", null);
					return;
				}
				isPrivate = true;
				privateText.setText("私密：对方需支付1500金币可见");
				privateButton.setImageResource(R.drawable.icon_open);
			}
		}
	}
	
	/**
	 * The dialog is dismissed first; an id matching no row leaves the label unchanged.
	 */
	View.OnClickListener typeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			typeDialog.dismiss();
			int id = view.getId();
			if(id == R.id.TextView_Content1) {
				typeText.setText("秀身材");
			} else if(id == R.id.TextView_Content2) {
				typeText.setText("秀脸蛋");
			} else if(id == R.id.TextView_Content3) {
				typeText.setText("秀生活");
			} else if(id == R.id.TextView_Content4) {
				typeText.setText("秀才艺");
			}
		}
	};
	
	private void submit() {
		String content = contentEdit.getText().toString();
		// Empty captions and clicks during a pending submission are ignored without feedback.
		if(TextUtils.isEmpty(content) || submitting) {
			return;
		}
		submitting = true;
		progressDialog = DialogUtils.showTextDialog(ShowSubmitActivity.this, "正在提交请稍候...");
		// Read on the main thread before the worker starts, because the worker reads type.
		type = typeText.getText().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any label not matched here, including an unexpected one from the intent,
					// maps to "3".
					if("秀脸蛋".equals(type)) {
						typeCode = "0";
					} else if("秀身材".equals(type)) {
						typeCode = "1";
					} else if("秀才艺".equals(type)) {
						typeCode = "2";
					} else {
						typeCode = "3";
					}
					// Code 1000 is treated as success here and in the handler; any other code
					// reports failure.
					ApiResponse response = ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.videoSignUrl, null));
					if(response.getCode() == 1000) {
						TXRecordCommon.TXPublishParam publishParam = new TXRecordCommon.TXPublishParam();
						publishParam.secretId = "YOUR_SECRET_ID";
						// The server's info field is the upload signature.
						publishParam.signature = response.getInfo();
						publishParam.videoPath = videoPath;
						publishParam.coverPath = coverPath;
						publisher.setListener(new TXRecordCommon.ITXVideoPublishListener() {
							@Override
							public void onPublishProgress(long uploadBytes, long totalBytes) {
								
							}
							@Override
							public void onPublishComplete(final TXRecordCommon.TXPublishResult result) {
								// A retCode of 0 means the upload succeeded and the result carries
								// the hosted URLs.
								if(result.retCode == 0) {
									new Thread(new Runnable() {
										@Override
										public void run() {
											String photoUrl = result.coverURL;
											String videoUrl = result.videoURL;
											// Re-reads the caption at completion time, not the
											// value checked in submit.
											ApiResponse response = ShowApi.publishShow(contentEdit.getText().toString(), typeCode, videoUrl, photoUrl, isPrivate?"1":"0");
											// A null response arrives as what 1 with no object and
											// shows a connection error.
											handler.sendMessage(handler.obtainMessage(1, response));
										}
									}).start();
								} else {
									handler.sendEmptyMessage(0);
								}
							}
						});
						// The listener is set first, so a result reported at once is not missed.
						publisher.publishVideo(publishParam);
					} else {
						handler.sendEmptyMessage(0);
					}
				} catch(Exception e) {
					// Any exception, such as one from the signature request or JSON parsing, ends
					// as a failure message.
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	/**
	 * Runs every outcome on the main thread: what 1 carries a publish response, and every other
	 * value means failure. Each message dismisses the progress dialog and re-enables submitting.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			submitting = false;
			if(msg.what == 1) {
				if(msg.obj != null) {
					ApiResponse response = (ApiResponse)msg.obj;
					if(response.getCode() == 1000) {
						// On success the activity moves to the success page, clears cached images
						// and closes itself.
						openPage(ShowSuccessActivity.class);
						CommonUtil.clearImageCache(ShowSubmitActivity.this);
						finish();
					} else {
						showToast(response.getMessage());
					}
				} else {
					showToast("连接服务器失败");
				}
			} else {
				showToast("发布失败");
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears cached images again on destroy, whether or not publishing succeeded.
		CommonUtil.clearImageCache(this);
	}

}
