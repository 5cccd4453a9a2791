/*
 * Sends private and hall chat messages and loads hall history, each posting through
 * CommonUtil.postEncrypted. After a send with code 1000, the reply's info goes to
 * UserInfoHelper.applyUserUpdate so the stored current user is refreshed. The response returned to
 * the caller is a fresh parse of the same reply text.
 */
package com.zallalin.yuliao.api;

import android.content.Context;

import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.UserInfoHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息接口
 */
public class MessageApi {

	/** 发送消息 */
	public static ApiResponse sendPrivateMessage(Context context, UserInfo targetUserInfo, String content) {
		String url = ApiUrls.textChatUrl;
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("tuserid", targetUserInfo.userId);
		// The sender's sex comes from UserInfoHelper.currentUser, which must already be set; the
		// receiver's comes from the passed UserInfo.
		bodyMap.put("fsex", UserInfoHelper.currentUser.sex);
		bodyMap.put("tsex", targetUserInfo.sex);
		bodyMap.put("content", content);
		String resJson = CommonUtil.postEncrypted(url, bodyMap);
		ApiResponse apiResponse = ApiResponse.fromJson(resJson);
		if (apiResponse.getCode() == 1000) {
			UserInfoHelper.applyUserUpdate(context, apiResponse.getInfo());
		}
		return ApiResponse.fromJson(resJson);
	}


	/** 发送消息 */
	public static ApiResponse sendHallMessage(Context context, String content, String type) {
		String url = ApiUrls.hallChatUrl;
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("content", content);
		bodyMap.put("type", type);
		String resJson = CommonUtil.postEncrypted(url, bodyMap);
		ApiResponse apiResponse = ApiResponse.fromJson(resJson);
		if (apiResponse.getCode() == 1000) {
			UserInfoHelper.applyUserUpdate(context, apiResponse.getInfo());
		}
		return ApiResponse.fromJson(resJson);
	}


	/** 加载历史消息 */
	public static List<UserInfo> getHallMessages(String pageNo) {
		String url = ApiUrls.hallChatRecordUrl;
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("pageno", pageNo);
		// Each page holds fifty messages.
		bodyMap.put("pagesize", 50);
		String resJson = CommonUtil.postEncrypted(url, bodyMap);
		ApiResponse apiResponse = ApiResponse.fromJson(resJson);
		if (apiResponse.getCode() == 1000) {
			List<UserInfo> messages = UserInfoHelper.parseUserList(apiResponse.getInfo());
			// The list is reversed in place before it is returned, so the server's order is
			// flipped; for example, a page sent newest-first becomes oldest-first. A non-1000 code
			// returns null.
			Collections.reverse(messages);
			return messages;
		}
		else {
			return null;
		}
	}
	
	

}
