/*
 * Bridges push SDK callbacks into the app by saving the client id and turning transmitted payloads
 * into status-bar notifications. A payload is read as JSON, its "type" picks a notification id of
 * 100, 101 or 102, and any other type shows nothing. Notifications are only posted while another
 * app's activity is on top of the running task list. Each posted notification wakes the screen for
 * up to five seconds and opens MainActivity with a "frompush" flag when tapped.
 */
package com.zallalin.yuliao.getui.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zallalin.yuliao.MainActivity;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.PreferenceUtils;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.util.List;

import org.json.JSONObject;

public class YuLiaoIntentService extends GTIntentService
{	
	/**
	 * Static, so each new message replaces the reference to the previous lock; the timed acquire
	 * releases each lock on its own.
	 */
	private static PowerManager.WakeLock wakeLock;
	
	@Override
	public void onReceiveServicePid(Context context, int pid) {
	}
	
	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
		// The payload bytes are decoded with the platform default charset before JSON parsing.
		showNotification(context, new String(msg.getPayload()));
	}

	@Override
	public void onReceiveClientId(Context context, String clientid) {
		cacheClientId(context, clientid);
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
	}
	
    /**
     * Null or empty ids are ignored, so an id already stored under "getui_cid" is kept.
     */
    private void cacheClientId(Context context, String cid) {
    	if (!TextUtils.isEmpty(cid)) {
    		PreferenceUtils.saveConfig(context, "getui_cid", cid);
    	}
    }
    
    /**
     * 显示通知栏
     * @param context
     * @param msg
     */
	public void showNotification(Context context, String msg) {
		// Nothing happens for a null context, an empty payload or when this app is in front; any
		// exception inside, including bad JSON, is swallowed by the empty catch.
		if (context != null && !TextUtils.isEmpty(msg) && !isAppInForeground(context)) {
			try {
				JSONObject json = new JSONObject(msg);
				// A missing "type" counts as "0", so {"title":"a"} gets id 100; {"type":"2"} gets
				// 102, and {"type":"7"} stays -100 and shows nothing.
				String type = CommonUtil.optString(json, "type", "0");
				String title = CommonUtil.optString(json, "title", "");
				String content = CommonUtil.optString(json, "content", "");
				int pushType = -100;
				if ("0".equals(type)) {
					pushType = 100;
				} else if ("1".equals(type)) {
					pushType = 101;
				} else if ("2".equals(type)) {
					pushType = 102;
				}
				if (pushType != -100) {
					wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(
							PowerManager.ACQUIRE_CAUSES_WAKEUP | 
							PowerManager.ON_AFTER_RELEASE | 
							PowerManager.SCREEN_BRIGHT_WAKE_LOCK, 
							"GTIntentService");
					wakeLock.acquire(5000);
					Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
					NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					// Only id 100 has its previous notification removed first; 101 and 102 rely on
					// notify with the same id to update the existing entry.
					if (pushType == 100) {
						// 删除上一条同类型的通知
						manager.cancel(pushType);
					}
					Intent resultIntent = new Intent();
					resultIntent.setClass(context, MainActivity.class);
					resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					resultIntent.putExtra("frompush", true);
					// Request code 0 with FLAG_UPDATE_CURRENT means all three ids share one
					// PendingIntent, and its extras are refreshed on each post.
					PendingIntent resultPendingIntent = PendingIntent.getActivity(
							context, 
							0, 
							resultIntent, 
							PendingIntent.FLAG_UPDATE_CURRENT); 
					builder.setContentTitle(title)
					.setContentText(content)
					.setContentIntent(resultPendingIntent)
					.setWhen(System.currentTimeMillis())
					.setTicker(content)
					.setPriority(Notification.PRIORITY_DEFAULT)
					.setAutoCancel(true)
					.setOngoing(false)
					.setDefaults(Notification.DEFAULT_SOUND)
					.setSmallIcon(R.drawable.logo)
					.setLargeIcon(bitmap);
					Notification n = builder.build();
					n.flags |= Notification.FLAG_AUTO_CANCEL;  
					manager.notify(pushType, n);
				}
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Compares the package of the top activity in the most recent task with this app's package; an
	 * empty list or any exception yields false, so the notification is shown.
	 */
	private boolean isAppInForeground(Context context) {
		try {
			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
			if (taskList != null && taskList.size() > 0) {
				String name = taskList.get(0).topActivity.getPackageName();
				if (!TextUtils.isEmpty(name) && name.equals(context.getPackageName())) {
					return true;
				}
			}
		} catch (Exception ex) {
		}
		
		return false;
	}
}
