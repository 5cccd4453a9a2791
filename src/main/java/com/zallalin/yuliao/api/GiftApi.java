/*
 * Fetches gift data from the server and, on code 1000, turns the reply's info array into Gift
 * objects through parseGiftRecords. The two list queries return null on any other code and pick
 * between received and sent endpoints from their type argument. refreshGiftCache stores the parsed
 * list in the shared static GiftDialogs.gifts. sendGift hands the reply's info to
 * UserInfoHelper.applyUserUpdate, so the stored user follows the spend.
 */
package com.zallalin.yuliao.api;

import android.content.Context;

import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.Gift;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.GiftDialogs;
import com.zallalin.yuliao.utils.UserInfoHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 礼物接口
 */
public class GiftApi {

	/** 获取收到和送出的礼物 */
	public static List<Gift> getGiftRecords(String userId, String type) {
		String url = ApiUrls.recvAmountUrl;
		// Only an empty type selects the sent-gift endpoint; any other value, including null,
		// keeps the received one.
		if ("".equals(type)) {
			url = ApiUrls.sendAmountUrl;
		}
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("userid", userId);
		String resJson = CommonUtil.postEncrypted(url, bodyMap);
		ApiResponse apiResponse = ApiResponse.fromJson(resJson);
		if (apiResponse.getCode() == 1000) {
			return parseGiftRecords(apiResponse.getInfo());
		}
		else {
			return null;
		}
	}

	
	/** 获取收到和送出的礼物(支持翻页) */
	public static List<Gift> getGiftRecordsPage(String userId, String pageNum, String pageSize, String type) {
		String url = ApiUrls.recvGiftsUrl;
		// Same selection as getGiftRecords: an empty type means sent gifts. The paging values are
		// posted as the given strings.
		if ("".equals(type)) {
			url = ApiUrls.sendGiftsUrl;
		}
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("userid", userId);
		bodyMap.put("pageno", pageNum);
		bodyMap.put("pagesize", pageSize);
		String resJson = CommonUtil.postEncrypted(url, bodyMap);
		ApiResponse apiResponse = ApiResponse.fromJson(resJson);
		if (apiResponse.getCode() == 1000) {
			return parseGiftRecords(apiResponse.getInfo());
		}
		else {
			return null;
		}
	}
	
	
	
	/** 重新加载礼物列表 */
	public static ApiResponse refreshGiftCache() {
		String url = ApiUrls.showGiftUrl;
		Map<String, Object> bodyMap = new HashMap<>();
		String resJson = CommonUtil.postEncrypted(url, bodyMap);
		ApiResponse apiResponse = ApiResponse.fromJson(resJson);
		if (apiResponse.getCode() == 1000) {
			// Replaces the shared GiftDialogs list only on success; on failure the previous cached
			// list stays in place.
			GiftDialogs.gifts = parseGiftRecords(apiResponse.getInfo());
		}
		return apiResponse;
	}

	
	/** 送礼物接口 */
	public static ApiResponse sendGift(Context context, String targetUserId, String giftId, String count) {
		String url = ApiUrls.sendGiftUrl;
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("tuserid", targetUserId);
		bodyMap.put("giftid", giftId);
		bodyMap.put("amount", count);
		String resJson = CommonUtil.postEncrypted(url, bodyMap);
		ApiResponse apiResponse = ApiResponse.fromJson(resJson);
		if (apiResponse.getCode() == 1000) {
			// On success the reply's info updates the stored user; a failure returns the response
			// without touching it.
			UserInfoHelper.applyUserUpdate(context, apiResponse.getInfo());
		}
		return apiResponse;
	}


	/** 解析礼物列表 */
	public static List<Gift> parseGiftRecords(String json) {
		List<Gift> records = new ArrayList<>();
		try {
			// A parse error part way through stops the loop but keeps the gifts already added, and
			// bad JSON yields an empty list, never null.
			JSONArray jsonArray = new JSONArray(json);
			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				Gift giftRecord = parseGiftRecord(jsonArray.getJSONObject(i));
				records.add(giftRecord);
			}
		}
		catch (Exception ex) {
		}
		return records;
	}

	/**
	 * Missing keys default to empty strings, except amount, goldcoin and totalcoin, which default
	 * to "0".
	 */
	private static Gift parseGiftRecord(JSONObject record) {
		String giftTime = CommonUtil.optString(record, "createtime", "");
		String giftName = CommonUtil.optString(record, "title", "");
		String fromUserName = CommonUtil.optString(record, "name", "");
		String imageUrl = CommonUtil.optString(record, "", "");
		String fromPortrait = CommonUtil.optString(record, "userpic", "");
		String fromUserId = CommonUtil.optString(record, "userid", "");
		String yCoin = CommonUtil.optString(record, "ycoin", "");
		String giftId = CommonUtil.optString(record, "giftid", "");

		String amount = CommonUtil.optString(record, "amount", "0");
		String goldcoin = CommonUtil.optString(record, "goldcoin", "0");
		String totalcoin = CommonUtil.optString(record, "totalcoin", "0");

		Gift giftRecord = new Gift();
		giftRecord.createTime = giftTime;
		giftRecord.name = giftName;
		giftRecord.userName = fromUserName;
		giftRecord.imageUrl = imageUrl;
		giftRecord.userPic = fromPortrait;
		giftRecord.yCoin = yCoin;
		giftRecord.id = giftId;
		giftRecord.amount = amount;
		giftRecord.goldCoin = goldcoin;
		giftRecord.totalCoin = totalcoin;

		giftRecord.userId = fromUserId;
		
		return giftRecord;
	}



}
