/*
 * Posts an empty body to the red-packet endpoint through CommonUtil.postEncrypted and returns the
 * parsed ApiResponse without checking its code.
 */
package com.zallalin.yuliao.api;

import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.utils.CommonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用设置
 */
public class ConfigApi {
	/** 领取红包 */
	public static ApiResponse claimRedPacket() {
		String url = ApiUrls.addHongbaoUrl;
		Map<String, Object> bodyMap = new HashMap<>();
		String resJson = CommonUtil.postEncrypted(url, bodyMap);
		return ApiResponse.fromJson(resJson);
	}
	
}
