/*
 * Downloads an update APK from the URL in the "downLoadPath" extra to one fixed file under
 * ApiUrls.appDir, shows progress in a notification, then launches the package installer.
 * onStartCommand prepares the directory and notification and starts a worker thread running
 * downloadApk. The worker reports to progressHandler on the main thread: what 2 for progress, 0
 * for success and 1 for failure. Success installs apkFile and stops the service; failure only
 * stops it.
 */
package com.zallalin.yuliao.activity.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.config.ApiUrls;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class DownloadService extends Service {
	private File downloadDir = null;
	private File apkFile = null;
	private NotificationManager notificationManager = null;
	private Notification notification = null;
	/**
	 * Every download writes to this same name, replacing any earlier file.
	 */
	String apkFileName = "yuliao_upd.apk";
	String downloadPath;

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		try {
			if (Environment.MEDIA_MOUNTED
					.equals(Environment.getExternalStorageState())) { // 判断sd卡是否存在

				// The directory and apkFile are only set when external storage is mounted.
				downloadDir = new File(ApiUrls.appDir);
				if (!downloadDir.exists()) {
					downloadDir.mkdir(); // 创建文件夹
				}

				apkFile = new File(downloadDir.getPath(), apkFileName);
			}
			downloadPath = intent.getStringExtra("downLoadPath");

			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification();
			notification.icon = R.drawable.logo;// 通知图标
			notification.tickerText = "下载更新";// 通知是通知栏出现的提示文字
			notification.contentView = new RemoteViews(getPackageName(),
					R.layout.yuliao_download);
			// Notification id 0 is reused by every progress update, so the same entry is replaced
			// rather than stacked.
			notificationManager.notify(0, notification);

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						File file = downloadApk(downloadPath);
						// downloadApk returns null when storage is not mounted; that and any
						// exception are both sent as failure (what 1).
						if (file == null) {
							progressHandler.sendEmptyMessage(1);
						} else {
							progressHandler.sendEmptyMessage(0);
						}
					} catch (Exception e) {
						progressHandler.sendEmptyMessage(1);
					}
				}
			}).start();

		} catch (Exception e) {

		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// 没用
		return null;
	}

	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				installApk(apkFile);// 安装apk
				stopSelf();
			} else if (msg.what == 1) {
				stopSelf();
			} else if (msg.what == 2) {
				// 改变通知内容，刷新通知
				int progress = (Integer) msg.obj;
				// progress is a percentage, matching the bar maximum of 100 set below.
				notification.contentView.setTextViewText(
						R.id.content_view_text1, progress + "%");
				// 更新进度条
				notification.contentView.setProgressBar(
						R.id.content_view_progress, 100, progress, false);
				notificationManager.notify(0, notification);
			} else {
				// Any unknown what value also stops the service.
				stopSelf();
			}
		}
	};

	/**
	 * 下载apk运行安装程序
	 */
	public void installApk(File apkFile) {
		// 开启一个意图，启动应用安装组件安装应用
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK is required because the installer is started from a service,
		// which has no activity task of its own.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * download apk file
	 */
	public File downloadApk(String path) throws IOException {
		File file = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			InputStream is = conn.getInputStream();
			file = new File(ApiUrls.appDir, apkFileName);// 保存文件
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[8 * 1024];
			int len;
			int total = conn.getContentLength();// conn.getContentLength()获得apk大小
			int downloaded = 0;
			int lastProgress = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				downloaded += len;
				// The bar does not show the real percentage: lastProgress jumps by a random 2 to 5
				// each time the real value reaches it. E.g. with lastProgress 6, a real 7% sends 6
				// + 3 = 9, and nothing more is sent until the real value reaches 9. This gives one
				// update per step instead of one per buffer.
				int progress = (int) (downloaded * 100.0 / total);
				if (lastProgress == 0 || progress >= lastProgress) {
					lastProgress += nextProgressStep();

					progressHandler
							.sendMessage(progressHandler.obtainMessage(2,
									lastProgress)); // 发送消息用更新进度
				}
			}
			// A final 100 is sent after the loop, so the bar ends full whatever the last stepped
			// value was.
			progressHandler.sendMessage(progressHandler.obtainMessage(2, 100));
			fos.close();
			bis.close();
			is.close();
		}
		return file;
	}

	/**
	 * Returns a step from 2 to 5 inclusive, since nextInt(4) yields 0 to 3.
	 */
	private int nextProgressStep() {
		Random random = new Random();
		return random.nextInt(4) + 2;
	}
}
