/*
 * Talks to the show endpoints: each call builds a body map, posts it with CommonUtil.postEncrypted
 * and parses the reply with ApiResponse.fromJson. List and detail reads convert the info field
 * into UserProfile objects through ApiService.parseFeedItem and return null on a non-1000 code.
 * Action calls return the ApiResponse for the caller to check. The view counter runs on its own
 * thread and ignores the reply, while gifting a show pushes the reply's info into
 * UserInfoHelper.applyUserUpdate.
 */
package com.zallalin.yuliao.api;

import android.content.Context;

import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.Gift;
import com.zallalin.yuliao.model.UserProfile;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.UserInfoHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 秀场接口
 */
public class ShowApi {

	/** 发布作品图片或视频 */
	public static ApiResponse publishShow(String title, String publishType, String showvdo, String showpic, String type) {
		String url = ApiUrls.addShowUrl;
		Map<String, Object> body = new HashMap<>();
		body.put("title", title);
		body.put("type", publishType);
		body.put("showvdo", showvdo);
		body.put("showpic", showpic);
		// The caller's type goes out as ctype, while publishType fills the type field.
		body.put("ctype", type);
		String resJson = CommonUtil.postEncrypted(url, body);
		return ApiResponse.fromJson(resJson);
	}
	
	/** 获取作品列表 */
	public static List<UserProfile> getShowList(int page) {
		String url = ApiUrls.showListUrl;
		Map<String, Object> body = new HashMap<>();
		// Pages are fixed at twenty items.
		body.put("pageno", page);
		body.put("pagesize", 20);
		String resJson = CommonUtil.postEncrypted(url, body);
		ApiResponse apiRes = ApiResponse.fromJson(resJson);
		if (apiRes.getCode() == 1000) {
			// 解析出错时返回已解析的部分
			List<UserProfile> showProfiles = null;
			try {
				showProfiles = new ArrayList<>();
				JSONArray array = new JSONArray(apiRes.getInfo());
				for (int i = 0; i < array.length(); i++) {
					UserProfile showProfile = ApiService.parseFeedItem(array.getJSONObject(i));
					showProfiles.add(showProfile);
				}
			}
			catch (Exception ex) {
			}
			return showProfiles;
		}
		return null;
	}

	/** 获取秀场礼物列表 */
	public static List<Gift> getShowGifts() {
		String url = ApiUrls.showGiftsUrl;
		Map<String, Object> body = null;
		String resJson = CommonUtil.postEncrypted(url, body);
		ApiResponse apiRes = ApiResponse.fromJson(resJson);
		if (apiRes.getCode() == 1000) {
			return parseShowGifts(apiRes.getInfo());
		}
		else {
			return null;
		}
	}


	/** 解析秀场礼物列表 */
	private static List<Gift> parseShowGifts(String json) {
		// Only title, goldcoin and giftid are read, so the other Gift fields stay unset. Missing
		// keys give empty strings, and a parse error returns the gifts read before it.
		List<Gift> records = new ArrayList<>();
		try {
			JSONArray jsonArray = new JSONArray(json);
			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject record = jsonArray.getJSONObject(i);
				String goldCoin = CommonUtil.optString(record, "goldcoin", "");
				String title = CommonUtil.optString(record, "title", "");
				String giftId = CommonUtil.optString(record, "giftid", "");
				Gift gift = new Gift();
				gift.name = title;
				gift.goldCoin = goldCoin;
				gift.id = giftId;
				records.add(gift);
			}
		}
		catch (Exception ex) {
		}
		return records;
	}

	/** 点赞踩秀场 */
	public static ApiResponse setShowAction(String showId, String type) {
		String url = ApiUrls.showZanUrl;
		Map<String, Object> body = new HashMap<>();
		body.put("showid", showId);
		body.put("type", type);
		String resJson = CommonUtil.postEncrypted(url, body);
		ApiResponse apiRes = ApiResponse.fromJson(resJson);
		return apiRes;
	}

	/** 送礼物 */
	public static ApiResponse giftShow(Context context, String showId, String giftId) {
		String url = ApiUrls.sendShowGiftUrl;
		Map<String, Object> body = new HashMap<>();
		body.put("showid", showId);
		body.put("giftid", giftId);
		// Each call sends a single gift.
		body.put("amount", "1");
		String resJson = CommonUtil.postEncrypted(url, body);
		ApiResponse apiRes = ApiResponse.fromJson(resJson);
		// Unlike sendGift in GiftApi, this update runs whatever the reply code is, so the info of
		// a failed reply also reaches applyUserUpdate.
		UserInfoHelper.applyUserUpdate(context, apiRes.getInfo());
		return apiRes;
	}

	/** 删除作品 */
	public static ApiResponse deleteShow(String showId) {
		String url = ApiUrls.deleteShowUrl;
		Map<String, Object> body = new HashMap<>();
		body.put("showid", showId);
		String resJson = CommonUtil.postEncrypted(url, body);
		ApiResponse apiRes = ApiResponse.fromJson(resJson);
		return apiRes;
	}

	/** 获取作品详情  */
	public static UserProfile getShowDetail(String showId) {
		// Any exception, such as info that is not a JSON object, returns null, as does a non-1000
		// code.
		try {
			String url = ApiUrls.showDetailUrl;
			Map<String, Object> body = new HashMap<>();
			body.put("showid", showId);
			String resJson = CommonUtil.postEncrypted(url, body);
			ApiResponse apiRes = ApiResponse.fromJson(resJson);
			if (apiRes.getCode() == 1000) {
				return ApiService.parseFeedItem(new JSONObject(apiRes.getInfo()));
			}
		} catch (Exception e) {
			
		}
		return null;
	}

	/** 增加热门 */
	public static void incrementShowViews(final String showId) {
		// The request runs on a new thread and its reply is discarded, so the caller cannot learn
		// whether the count was raised.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = ApiUrls.addHotCountUrl;
				Map<String, Object> body = new HashMap<>();
				body.put("showid", showId);
				CommonUtil.postEncrypted(url, body);
			}
		}).start();
	}

	/** 查询是否自己发布的作品  */
	public static ApiResponse queryShowOwner(String myUserId, String showId) {
		String url = ApiUrls.lookShowUrl;
		Map<String, Object> body = new HashMap<>();
		// The caller's id goes out as owneruserid, and the answer stays in the returned response
		// for the caller to read.
		body.put("owneruserid", myUserId);
		body.put("showid", showId);
		String resJson = CommonUtil.postEncrypted(url, body);
		ApiResponse apiRes = ApiResponse.fromJson(resJson);
		return apiRes;
	}

}
