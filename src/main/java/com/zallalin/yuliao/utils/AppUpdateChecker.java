/*
 * Checks the server for a newer app version and walks the user through updating. checkUpdate sends
 * the request on a background thread and reports the outcome to updateHandler as a message code.
 * The handler opens the update dialog, asks for storage permission, or finishes the activity. The
 * confirmed download URL is kept in downloadPath and the server's level in forceLevel, and
 * startDownload reads both fields, so it starts DownloadService only after the dialog's confirm
 * button has set downloadPath.
 */
package com.zallalin.yuliao.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.service.DownloadService;
import com.zallalin.yuliao.config.ApiUrls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 版本更新检查
 *
 */
public class AppUpdateChecker {
	
	private BaseFragmentActivity activity;
	private String latestVersion;
	private String downloadPath;
	
	/**
	 * Message codes passed through updateHandler, one per outcome; handleMessage acts only on
	 * codes 2, 3 and 4.
	 */
	private int msgUpToDate = 1;
	private int msgShowUpdateDialog = 2;
	private int msgRequestPermission = 3;
	private int msgQuitApp = 4;
	private int msgDismiss = 5;
	
	/**
	 * Update level taken from the server's "level" field, empty until a dialog is shown; "1" turns
	 * the second button into a quit button and makes startDownload finish the activity.
	 */
	private String forceLevel;
	
	Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == msgUpToDate) {
				
			} else if (msg.what == msgShowUpdateDialog) {
				JSONObject versionObj = (JSONObject) msg.obj;
				showUpdateDialog(versionObj);
			}
			else if(msg.what == msgRequestPermission) {
				// Kept in the field because startDownload has no other way to get the URL chosen
				// in the dialog.
				downloadPath = (String) msg.obj;
                activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 98);
			}
			else if(msg.what == msgQuitApp) {
				finishActivity();
			}
			else if(msg.what == msgDismiss) {
				
			}
		}
	};

	public AppUpdateChecker(BaseFragmentActivity activity) {
		this.activity = activity;
		forceLevel = "";
	}

	public void checkUpdate() {
		
		// Read on the calling thread before the worker starts, so the worker only uses the final
		// local copy.
		final String currentVersion = getCurrentVersion();
		final String versionUrl = ApiUrls.versionUrl;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", "1");
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String jsonStr=CommonUtil.postEncrypted(versionUrl, params);
					Log.e("json", jsonStr+"");
					// A null or empty reply sends no message at all, while a code other than 1000
					// or any parse failure reports up to date.
					if ((jsonStr != null) && !("".equals(jsonStr))){
						JSONObject jsonObj=new JSONObject(jsonStr);
						String code = CommonUtil.optString(jsonObj, "code", "0");
						if("1000".equals(code)){
							String info = CommonUtil.optString(jsonObj, "info", "0");
							JSONObject infoObj = new JSONObject(info);
							latestVersion = CommonUtil.optString(infoObj, "version", "0");
							if (currentVersion.equals(latestVersion)){
								updateHandler.sendEmptyMessage(msgUpToDate);
							} else {
								// Versions are compared as plain strings, so the dialog appears
								// only when the server's text sorts after the local one; a lower
								// value reports up to date.
								if (latestVersion.compareTo(currentVersion) > 0){
									Message msg = updateHandler.obtainMessage(msgShowUpdateDialog,infoObj);
									updateHandler.sendMessage(msg);
								} else {
									updateHandler.sendEmptyMessage(msgUpToDate);
								}
							}
						}
						else {
							updateHandler.sendEmptyMessage(msgUpToDate);
						}
					}
				} catch (Exception e) {
					updateHandler.sendEmptyMessage(msgUpToDate);
				}
			}
		}).start();
	}

	/**
	 * Returns the installed versionName, or "1.0" if the package lookup throws.
	 */
	public String getCurrentVersion() {
		String currentVersion = "1.0";
		try {
			String packname = activity.getPackageName();
			PackageInfo info = activity.getPackageManager().getPackageInfo(packname, 0);
			currentVersion = info.versionName;
		} catch (Exception e) {
		}
		return currentVersion;
	}

	public void showUpdateDialog(JSONObject infoObj) {
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// The dialog is shown before its window is sized and given the custom layout, so the
		// window exists when its attributes and content are set.
		dialog.show();
		
		Window window = dialog.getWindow();
		LayoutParams lp = window.getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		window.setGravity(Gravity.CENTER);
		window.setContentView(R.layout.dialog_version_alert);

		TextView textContent = (TextView) window.findViewById(R.id.version_content_text);
		String remark = CommonUtil.optString(infoObj, "remark", "");
		textContent.setText(remark);
		
		final String downloadUrl = CommonUtil.optString(infoObj, "download", "");
		// Stored in the field rather than a local so the button handlers and startDownload all see
		// the same level.
		forceLevel = CommonUtil.optString(infoObj, "level", "0");
		TextView yesBtn = (TextView) window.findViewById(R.id.yes_btn);
		yesBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismisses first, then hands the URL to the handler, which stores it and asks for
				// write-external-storage permission with request code 98.
				dialog.dismiss();
				updateHandler.sendMessage(updateHandler.obtainMessage(msgRequestPermission, downloadUrl));
			}
		});
		
		TextView noBtn = (TextView) window.findViewById(R.id.no_btn);
		if("1".equals(forceLevel)){
			noBtn.setText("退  出");
		}
		noBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// At level "1" the activity is finished; otherwise only the dismiss code is sent.
				if("1".equals(forceLevel)){
					updateHandler.sendEmptyMessage(msgQuitApp);
				}
				else {
					updateHandler.sendEmptyMessage(msgDismiss);
				}
			}
		});
	}

	public void startDownload() {
		if(!TextUtils.isEmpty(downloadPath)) {
			Intent intent = new Intent(activity, DownloadService.class);
	        intent.putExtra("downLoadPath", downloadPath);
	        activity.startService(intent);
	        // With level "1" the activity closes right after the service is started.
	        if("1".equals(forceLevel)){
				activity.finish();
			}
		}
    }
	
	private void finishActivity(){
		activity.finish();
	}
}
