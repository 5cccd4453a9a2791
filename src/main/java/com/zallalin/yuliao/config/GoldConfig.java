/*
 * Keeps coin prices, task rewards and the recharge product list in static fields that start from
 * built-in defaults. Each load method first reads the copy last saved in preferences, then starts
 * a background thread that fetches a fresh copy from the server, then parses the copy it read
 * earlier. As a result, server values take effect only on the next load. computeGoldAmount scales
 * the video price by a rate chosen from the current user's tag.
 */
package com.zallalin.yuliao.config;

import android.content.Context;
import android.text.TextUtils;

import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.model.GoldItem;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.PreferenceUtils;
import com.zallalin.yuliao.utils.UserInfoHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoldConfig {

	public static String chatGold = "100";// 聊天阅币
	/**
	 * videoGold must stay an integer string, because computeGoldAmount parses it outside its try
	 * block.
	 */
	public static String videoGold = "2000";// 视频阅币
	public static String photoGold = "500";// 看照片所需阅币
	public static String guardGold = "30000";// 月守护阅币

	public static String hallNormalGold = "100";// 普通留言阅币
	public static String hallBarrageGold = "1000";// 弹幕阅币
	public static String hallTopGold = "5000";// 置顶阅币

	// 任务
	public static String taskBindMobileGold = "500";// 绑定手机阅币
	public static String taskNewUserGold = "3000";// 新用户阅币
	public static String taskInviteGold = "8000";// 邀请好友阅币

	public static String taskBindMobileYcoin = "500";// 绑定手机妖币
	public static String taskUserPicYcoin = "200";// 上真人头像妖币
	public static String taskOpenVideoYcoin = "500";// 开启双向视频妖币
	public static String taskVideo10MinYcoin = "5000";// 双向视频10分钟妖币
	public static String taskVideo5MenYcoin = "2000";// 与5位妹子双向视频妖币
	public static String taskPhotoYcoin = "200";// 上传私照妖币
	public static String taskAuthYcoin = "500";// 身份认证妖币
	public static String taskDaySignYcoin = "200";// 每日签到妖币
	public static String taskInviteYcoin = "8000";// 邀请好友妖币

	/**
	 * levels, goldAmounts, wxPrices and zfbPrices are read at the same index. All four must keep
	 * the same length, since the loop in loadGoldItems runs to goldAmounts.length.
	 */
	private final static String[] levels = { "1", "2", "3", "4", "5", "6" };

	private final static String[] goldAmounts = { "10", "50", "100", "500", "1000", "5000" };

	private final static String[] wxPrices = { "9945", "49725", "99450", "497250", "994500", "5000000" };

	private final static String[] zfbPrices = { "9940", "49700", "99400", "497000", "994000", "5000000" };

	/**
	 * Indexed by user tag, 0 to 8: tag 0 gives 0.5, tag 3 gives 0.7, tag 8 gives 0.9.
	 */
	public final static double[] rates = { // 充值比率
			0.5d, 0.6d, 0.6d, 0.7d, 0.7d, 0.8d, 0.8d, 0.8d, 0.9d };

	public static List<GoldItem> loadGoldItems(final Context context) {
		String json = PreferenceUtils.getConfig(context, "golds_item", "");
		// The fetch may overwrite the saved copy while this method is still running. Parsing uses
		// the JSON read one line earlier, so the first call after install returns the built-in
		// list.
		fetchGoldItems(context);
		List<GoldItem> items = parseGoldItems(json);
		// A null result means nothing was saved or the JSON could not be parsed. A saved empty
		// array parses to an empty list and is returned as it is, without the defaults.
		if (items == null) {
			items = new ArrayList<GoldItem>();
			for (int i = 0; i < goldAmounts.length; i++) {
				// The level goes into id and the amount into money, following the GoldItem(id,
				// money, goldWx, goldZfb) argument order.
				items.add(new GoldItem(levels[i], goldAmounts[i], wxPrices[i], zfbPrices[i]));
			}
		}
		return items;
	}

	private static List<GoldItem> parseGoldItems(String json) {
		List<GoldItem> items = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				// 解析完成后才赋值，解析失败时返回 null
				List<GoldItem> parsed = new ArrayList<GoldItem>();
				JSONArray prods = new JSONArray(json);
				for (int i = 0; i < prods.length(); i++) {
					JSONObject prod = prods.getJSONObject(i);
					String id = CommonUtil.optString(prod, "id", "");
					String goldWx = CommonUtil.optString(prod, "goldcoin_wx", "");
					String goldZfb = CommonUtil.optString(prod, "goldcoin_zfb", "");
					String money = CommonUtil.optString(prod, "money", "");
					// Server keys map as id to id, money to money, goldcoin_wx to goldWx and
					// goldcoin_zfb to goldZfb, each with "" as its fallback.
					parsed.add(new GoldItem(id, money, goldWx, goldZfb));
				}
				items = parsed;
			} catch (Exception e) {

			}
		}
		return items;
	}

	private static void fetchGoldItems(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApiResponse res = ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.goldProdsUrl, null));
				// Only code 1000 replaces the saved products; any other code keeps the previous
				// copy. The caller is never told when the fetch finishes.
				if (res.getCode() == 1000) {
					PreferenceUtils.saveConfig(context, "golds_item", res.getInfo());
				}
			}
		}).start();
	}

	/**
	 * 加载配置数据
	 */
	public static void loadGoldParams(final Context context) {
		String json = PreferenceUtils.getConfig(context, "golds_params", "");
		// Same order as loadGoldItems: the refresh starts, but this call parses the older saved
		// copy.
		fetchGoldParams(context);
		if (!TextUtils.isEmpty(json)) {
			try {
				// Invalid JSON throws here, before any field is assigned, so every value stays as
				// it was.
				JSONObject params = new JSONObject(json);

				// Each key falls back to the field's current value, so a missing key keeps the
				// default or the value from a previous load.
				chatGold = CommonUtil.optString(params, "CHAT_GOLD", chatGold);
				videoGold = CommonUtil.optString(params, "VIDEO_GOLD", videoGold);
				photoGold = CommonUtil.optString(params, "PHOTO_GOLD", photoGold);
				guardGold = CommonUtil.optString(params, "GUARD_GOLD", guardGold);

				hallNormalGold = CommonUtil.optString(params, "HALL_NORMAL_GOLD", hallNormalGold);
				hallBarrageGold = CommonUtil.optString(params, "HALL_BARRAGE_GOLD", hallBarrageGold);
				hallTopGold = CommonUtil.optString(params, "HALL_TOP_GOLD", hallTopGold);

				taskBindMobileGold = CommonUtil.optString(params, "TASK_BIND_MOBILE_GOLD", taskBindMobileGold);
				taskNewUserGold = CommonUtil.optString(params, "TASK_NEWUSER_GOLD", taskNewUserGold);
				taskInviteGold = CommonUtil.optString(params, "TASK_INVITE_GOLD", taskInviteGold);

				taskBindMobileYcoin = CommonUtil.optString(params, "TASK_BIND_MOBILE_YCOIN", taskBindMobileYcoin);
				taskUserPicYcoin = CommonUtil.optString(params, "TASK_USERPIC_YCOIN", taskUserPicYcoin);
				taskOpenVideoYcoin = CommonUtil.optString(params, "TASK_OPEN_VIDEO_YCOIN", taskOpenVideoYcoin);
				taskVideo10MinYcoin = CommonUtil.optString(params, "TASK_VIDEO_10MINUTE_YCOIN", taskVideo10MinYcoin);
				taskVideo5MenYcoin = CommonUtil.optString(params, "TASK_VIDEO_5MEN_YCOIN", taskVideo5MenYcoin);
				taskPhotoYcoin = CommonUtil.optString(params, "TASK_PHOTO_YCOIN", taskPhotoYcoin);
				taskAuthYcoin = CommonUtil.optString(params, "TASK_AUTH_YCOIN", taskAuthYcoin);
				taskDaySignYcoin = CommonUtil.optString(params, "TASK_DAY_SIGN_YCOIN", taskDaySignYcoin);
				taskInviteYcoin = CommonUtil.optString(params, "TASK_INVITE_YCOIN", taskInviteYcoin);

			} catch (Exception e) {
			}
		}
	}

	private static void fetchGoldParams(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApiResponse res = ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.paramsUrl, null));
				if (res.getCode() == 1000) {
					// Saves under golds_params, which loadGoldParams reads on its next call.
					PreferenceUtils.saveConfig(context, "golds_params", res.getInfo());
				}
			}
		}).start();
	}

	/**
	 * Result is videoGold times the rate for the user's tag, truncated by the int cast. For
	 * example, 2000 with tag 2 gives 0.6 × 2000 = 1200.
	 */
	public static int computeGoldAmount() {
		int amount = 0;
		double value = Integer.parseInt(videoGold);
		// Sets the rates[0] amount first (1000 for 2000), so a result exists even if the tag
		// lookup fails.
		amount = (int) (rates[0] * value);
		try {
			// A null currentUser, a null or non-numeric tag, or a tag outside 0..8 throws here.
			// The exception is swallowed, leaving the rates[0] amount.
			int tag = Integer.parseInt(UserInfoHelper.currentUser.tag);
			amount = (int) (rates[tag] * value);
		} catch (Exception e) {
		}
		return amount;
	}
}
