/*
 * Static helpers for the app's HTTP calls, files, bitmaps and navigation. Network calls go through
 * openPost, which sets timeouts and POST. postParams sends a URL-encoded form and postFile a
 * single-part multipart upload, and both read the reply with readBody, which turns any non-200
 * status into an IOException. The encrypted variants pass the raw reply through AesDecryptor.
 */
package com.zallalin.yuliao.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Glide;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.web.SimpleWebViewActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.codec.AesDecryptor;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.view.emoji.EmojiHelper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

	static {
		// 登录后服务器以cookie保持会话
		if (CookieHandler.getDefault() == null) {
			// Installed only when no handler exists, so one set earlier is kept; it then applies
			// to every HttpURLConnection in the process, and ACCEPT_ALL stores cookies from any
			// host.
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		}
	}

	/** 取字符串值, 没有或为null时返回def */
	public static String optString(JSONObject obj, String key, String def) {
		// isNull is true both for a missing key and for an explicit JSON null, so both give def.
		if (obj == null || obj.isNull(key)) {
			return def;
		}
		return obj.optString(key, def);
	}

	/** 表单POST, 返回解密后的json; 失败返回null */
	public static String postEncrypted(String url, Map<String, Object> params) {
		String body = postParams(url, params);
		// A failed request gives null without calling the decryptor.
		return body == null ? null : AesDecryptor.getInstance().decrypt(body);
	}

	/** 表单POST(UTF-8), 返回原始内容; 失败返回null */
	public static String postParams(String url, Map<String, Object> params) {
		try {
			StringBuilder form = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (form.length() > 0) {
						form.append('&');
					}
					Object value = entry.getValue();
					// Pairs are joined with '&' in map iteration order, and a null value is sent
					// as empty. Example: a = "x y", b = null gives a=x+y&b=.
					form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
				}
			}
			HttpURLConnection conn = openPost(url);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			return readBody(conn);
		} catch (Exception e) {
			return null;
		}
	}

	/** 上传图片, 返回图片地址; 失败返回"" */
	public static String uploadImage(String localPath) {
		try {
			String body = postFile(ApiUrls.uploadImgsUrl, new File(localPath), "file");
			ApiResponse response = ApiResponse.fromJson(AesDecryptor.getInstance().decrypt(body));
			// Code 1000 counts as success, and info is taken as the image URL; any other code, or
			// an exception while decrypting or parsing, gives "".
			return response.getCode() == 1000 ? response.getInfo() : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** 以表单字段fieldName上传文件, 返回原始内容 */
	public static String uploadFile(File file, String url, String fieldName) throws IOException {
		return postFile(url, file, fieldName);
	}

	private static HttpURLConnection openPost(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 15 s to connect and 30 s between reads; a timeout surfaces as an exception to the
		// caller.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		return conn;
	}

	private static String postFile(String url, File file, String fieldName) throws IOException {
		// The current time makes the boundary differ from one upload to the next.
		String boundary = "----yuliao" + System.currentTimeMillis();
		HttpURLConnection conn = openPost(url);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		// One part named fieldName; the file name goes into the header as is.
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
				+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		copy(in, out);
		in.close();
		// The closing boundary ends with -- to mark the last part.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		return readBody(conn);
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		// Any status other than 200, including other 2xx codes, becomes an IOException carrying
		// the status.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		copy(in, bytes);
		in.close();
		return bytes.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/** 保存为jpg到图片目录, 返回完整路径 */
	public static String saveBitmap(Bitmap bitmap, String fileName) {
		File dir = new File(ApiUrls.photoDir);
		dir.mkdirs();
		File file = new File(dir, fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 90; an existing file with the same name is overwritten.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			// A failed write returns "" instead of a path.
			return "";
		}
		return file.getAbsolutePath();
	}

	/** 视频的第一帧 */
	public static Bitmap getVideoFrame(String videoPath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			return retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Released in every case; errors from release itself are ignored.
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	public static Bitmap readBitmapResource(Resources resources, int resId) {
		return BitmapFactory.decodeResource(resources, resId);
	}

	/** 删除文件, 或目录下的文件; deleteDir为true时目录本身也删除 */
	public static void deleteFiles(Context context, String path, boolean deleteDir) {
		File file = new File(path);
		// listFiles is null for a plain file or an unreadable directory, which is then deleted
		// directly.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFiles(context, child.getAbsolutePath(), true);
			}
			// Children are always removed together with their directories; only the top path can
			// be kept. deleteFiles(ctx, "/a", false) on /a/b/c.txt removes c.txt and b and leaves
			// /a empty.
			if (!deleteDir) {
				return;
			}
		}
		file.delete();
	}

	public static void clearImageCache(Context context) {
		// Only the in-memory cache is cleared, not images stored on disk.
		Glide.get(context).clearMemory();
	}

	public static int dpToPx(Context context, float dp) {
		return EmojiHelper.dpToPx(context, dp);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** 图片地址中的宽高, 形如 xxx_400x300.jpg; 读不到时为0 */
	public static int[] parseSize(String imageUrl) {
		int[] size = new int[2];
		// The size must sit right before the extension at the end: "pic_400x300.jpg" gives {400,
		// 300}; no match or null gives {0, 0}.
		Matcher matcher = Pattern.compile("_(\\d+)x(\\d+)\\.\\w+$").matcher(imageUrl == null ? "" : imageUrl);
		if (matcher.find()) {
			// A digit run too large for an int makes parseInt throw NumberFormatException to the
			// caller.
			size[0] = Integer.parseInt(matcher.group(1));
			size[1] = Integer.parseInt(matcher.group(2));
		}
		return size;
	}

	/** 由生日(yyyy-MM-dd)算周岁, 不能计算时返回"" */
	public static String getYearsSince(String date) {
		try {
			Calendar birth = Calendar.getInstance();
			birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
			Calendar now = Calendar.getInstance();
			int years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
			// Takes off a year while this year's day number has not yet reached the birth day
			// number.
			if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
				years--;
			}
			// A birth date in the future gives "", and so do null or unparseable input through the
			// catch.
			return years < 0 ? "" : String.valueOf(years);
		} catch (Exception e) {
			return "";
		}
	}

	public static String formatTime(Date date) {
		// 24-hour hours and minutes in the device's default time zone.
		return new SimpleDateFormat("HH:mm", Locale.US).format(date);
	}

	public static String getAppVersion(BaseFragmentActivity activity) {
		return new AppUpdateChecker(activity).getCurrentVersion();
	}

	public static void openActivity(Context context, Class<?> clazz) {
		context.startActivity(new Intent(context, clazz));
	}

	public static void openActivityForResult(Activity activity, Class<?> clazz, int requestCode) {
		activity.startActivityForResult(new Intent(activity, clazz), requestCode);
	}

	public static void openWebPage(Context context, String title, String url) {
		Intent intent = new Intent(context, SimpleWebViewActivity.class);
		intent.putExtra("simple_title", title);
		intent.putExtra("simple_url", url);
		context.startActivity(intent);
	}

	public static byte[] bitmapToPng(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (recycle) {
			// Recycled only after compress has finished; a recycled bitmap cannot be drawn or
			// compressed again.
			bitmap.recycle();
		}
		return out.toByteArray();
	}
}
