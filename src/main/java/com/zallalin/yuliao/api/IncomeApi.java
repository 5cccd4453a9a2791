/*
 * Loads one page of coin-flow records, twenty per page, and maps each JSON object onto GoldItem.
 * getIncomeRecords picks the endpoint, posts the page and type, and on code 1000 passes the info
 * array to parseIncomeRecords. That method turns each element back into text for
 * parseIncomeRecord; any other code returns null.
 */
package com.zallalin.yuliao.api;

import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.GoldItem;
import com.zallalin.yuliao.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 金币流水接口
 */
public class IncomeApi {

	/** 获取赚币和送币列表 */
	public static List<GoldItem> getIncomeRecords(String pageNum, String type, String goldType) {
		String url = ApiUrls.goldFlowUrl;
		// An empty goldType switches to the ycoin flow endpoint; any other value, including null,
		// uses the gold flow.
		if ("".equals(goldType)) {
			url = ApiUrls.ycoinFlowUrl;
		}

		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("pageno", pageNum);
		bodyMap.put("type", type);
		bodyMap.put("pagesize", 20);

		String resJson = CommonUtil.postEncrypted(url, bodyMap);
		ApiResponse apiResponse = ApiResponse.fromJson(resJson);
		if (apiResponse.getCode() == 1000) {
			return parseIncomeRecords(apiResponse.getInfo());
		}
		else {
			return null;
		}
	}

	/** 解析赚币和送币列表 */
	private static List<GoldItem> parseIncomeRecords(String json) {
		List<GoldItem> data = new ArrayList<>();
		// Malformed JSON is logged, and the records collected so far are returned, possibly an
		// empty list.
		try {
			JSONArray jsonArray = new JSONArray(json);
			if (jsonArray.length() > 0) {
				for (int j = 0; j < jsonArray.length(); j++) {
					data.add(parseIncomeRecord("" + jsonArray.getJSONObject(j)));
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	private static GoldItem parseIncomeRecord(String jsonRecord) {
		GoldItem record = new GoldItem();
		// A parse failure returns a GoldItem with its fields unset rather than null.
		try {

			JSONObject jsonData = new JSONObject(jsonRecord);
			String createTime = CommonUtil.optString(jsonData, "createtime", "");
			String earnUserName = CommonUtil.optString(jsonData, "earnusername", "");
			String goldCoin = CommonUtil.optString(jsonData, "goldcoin", "0");
			String ycoin = CommonUtil.optString(jsonData, "ycoin", "0");
			String source = CommonUtil.optString(jsonData, "source", "99");
			String type = CommonUtil.optString(jsonData, "type", "1");

			// GoldItem's generic fields are filled by position rather than by name, so readers of
			// icon get the ycoin amount and tag holds the source (default "99").
			record.title = createTime;
			record.description = earnUserName;
			record.subtitle = goldCoin;
			record.icon = ycoin;
			record.tag = source;
			record.badge = type;

		}
		catch (Exception ex) {

		}
		return record;
	}
}
