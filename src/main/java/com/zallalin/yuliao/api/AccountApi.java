/*
 * Builds request bodies for the account endpoints, posts each one through CommonUtil.postEncrypted
 * to a URL from ApiUrls and parses the reply into ApiResponse. The binding calls read the user id
 * from UserInfoHelper.currentUser, so a user must already be stored before they run. The two login
 * calls store one, passing the reply's info to UserInfoHelper.saveCurrentUser on success.
 */
package com.zallalin.yuliao.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.UserInfoHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号登录接口
 */
public class AccountApi {
	
	/**
	 * The reply is returned without a code check, so callers inspect getCode themselves.
	 */
	public static ApiResponse requestSmsCode(String phoneNum) {
		String url = ApiUrls.sendMsgUrl; 
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("mobile", phoneNum);
		return ApiResponse.fromJson(CommonUtil.postEncrypted(url, bodyMap));
	}
	
	public static ApiResponse requestVerifyCode(String phoneNum, String reqType) {
		String url = ApiUrls.sendCodeUrl; 
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("mobile", phoneNum);
		bodyMap.put("type", reqType);
		return ApiResponse.fromJson(CommonUtil.postEncrypted(url, bodyMap));
	}
	
	/** 绑定手机号接口 */
	public static ApiResponse bindPhone(String phoneNum, String code) {
		String url = ApiUrls.bindUserUrl;
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("userid", UserInfoHelper.currentUser.userId);
		// Type 0 with the phone number sent as openid marks a phone binding; bindThirdParty posts
		// to the same URL with type 5.
		bodyMap.put("type", 0);
		bodyMap.put("openid", phoneNum);
		bodyMap.put("code", code);
		bodyMap.put("replace", 0);
		return ApiResponse.fromJson(CommonUtil.postEncrypted(url, bodyMap));
	}

	/** 绑定第三方账号接口 */
	public static ApiResponse bindThirdParty(String openId, String accessToken) {
		String url = ApiUrls.bindUserUrl;
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("userid", UserInfoHelper.currentUser.userId);
		bodyMap.put("type", 5);
		bodyMap.put("openid", openId);
		bodyMap.put("appid", "");
		bodyMap.put("access_token", accessToken);
		bodyMap.put("replace", "0");
		return ApiResponse.fromJson(CommonUtil.postEncrypted(url, bodyMap));
	}

	/** 无密码登录接口 */
	public static ApiResponse loginByCode(
			Context context
			, String loginUserName
			, String loginPassword
			, String phoneType
			, String phoneCode) {
		String url = ApiUrls.noPasswdLoginUrl;
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("username", loginUserName);
		bodyMap.put("code", loginPassword);
		bodyMap.put("phonetype", phoneType);
		bodyMap.put("phonecode", phoneCode);
		bodyMap.put("channel", ApiUrls.loginPhone);
		String resJson = CommonUtil.postEncrypted(url, bodyMap);
		// An empty reply returns null instead of a response, so callers must handle null as well
		// as failure codes.
		if (TextUtils.isEmpty(resJson)) {
			return null;
		}
		else {
			ApiResponse apiResponse = ApiResponse.fromJson(resJson);
			// Both 1000 and 1002 count as a successful login and save the user; other codes leave
			// the stored user unchanged.
			if (apiResponse.getCode() == 1000 || apiResponse.getCode() == 1002) {
				UserInfoHelper.saveCurrentUser(context, apiResponse.getInfo());
			}
			return apiResponse;
		}
	}
	
	
	/** 密码登录接口 */
	public static void loginWithPassword(
			Context context
			, String loginUserName
			, String loginPassword) {
		// Returns nothing, so callers see the result only through UserInfoHelper. Only code 1000
		// saves the user, and an empty reply parses to code 0, so nothing is saved.
		String url = ApiUrls.loginUrl;
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("username", loginUserName);
		bodyMap.put("password", loginPassword);
		bodyMap.put("phonetype", Build.MODEL);
		bodyMap.put("phonecode", ApiUrls.token);
		String resJson = CommonUtil.postEncrypted(url, bodyMap);
		ApiResponse apiResponse = ApiResponse.fromJson(resJson);
		if (apiResponse.getCode() == 1000) {
			UserInfoHelper.saveCurrentUser(context, apiResponse.getInfo());
		}
	}
	
}
