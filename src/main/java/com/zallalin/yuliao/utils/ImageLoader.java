/*
 * Every public load or display call is routed to one of three Glide request shapes:
 * centre-cropped, fitted whole, or decoded at a tiny size and centre-cropped. Each shape builds
 * its request through request(), so all of them share the same context handling. The caller picks
 * a shape only by which public method it calls. Names that mention a border, rounding or a
 * placeholder get the plain crop or the obscured path, and no transformation beyond crop or fit is
 * applied.
 */
package com.zallalin.yuliao.utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

/**
 * 图片加载(Glide): 网络地址或本地路径
 */
public class ImageLoader {

	/**
	 * The model may be a String (a URL or a local path) or a Uri, and Glide picks the loader by
	 * type. Binding to the application context ties the request to the application's lifecycle,
	 * not to an activity's or fragment's, so leaving a screen does not cancel it.
	 */
	private static DrawableTypeRequest<?> request(Context context, Object model) {
		return Glide.with(context.getApplicationContext()).load(model);
	}

	/** 裁剪铺满 */
	private static void crop(Context context, Object model, ImageView view) {
		request(context, model).centerCrop().into(view);
	}

	/** 完整显示 */
	private static void fit(Context context, Object model, ImageView view) {
		request(context, model).fitCenter().into(view);
	}

	/** 未解锁的图片: 只解码很小的尺寸再放大, 看不清内容 */
	private static void obscured(Context context, String url, ImageView view) {
		request(context, url).override(6, 6).centerCrop().into(view);
	}

	public static void loadAvatar(Context context, String url, ImageView view) {
		crop(context, url, view);
	}

	public static void loadAvatarWithBorder(Context context, String url, ImageView view) {
		crop(context, url, view);
	}

	public static void loadRoundedAvatar(Context context, String url, ImageView view) {
		crop(context, url, view);
	}

	public static void loadNormalImage(Context context, String url, ImageView view) {
		crop(context, url, view);
	}

	public static void loadImage(Context context, String url, ImageView view) {
		fit(context, url, view);
	}

	public static void loadBigImage(Context context, String url, ImageView view) {
		fit(context, url, view);
	}

	public static void loadSmallImage(Context context, String url, ImageView view) {
		fit(context, url, view);
	}

	public static void loadUriImage(Context context, Uri uri, ImageView view) {
		fit(context, uri, view);
	}

	public static void loadRoundedPlaceholder(Context context, String url, ImageView view) {
		obscured(context, url, view);
	}

	public static void loadRoundedCorners(Context context, String url, ImageView view) {
		obscured(context, url, view);
	}

	public static void displayLockedImage(Context context, String url, ImageView view) {
		obscured(context, url, view);
	}

	public static void displayImage(Context context, String url, ImageView view) {
		crop(context, url, view);
	}

	public static void displayChatImage(Context context, String url, ImageView view) {
		crop(context, url, view);
	}

	public static void displayAvatar(Context context, String url, ImageView view) {
		crop(context, url, view);
	}

	public static void displayGift(Context context, String url, ImageView view) {
		fit(context, url, view);
	}
}
