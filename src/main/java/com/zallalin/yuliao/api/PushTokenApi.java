/*
 * Reports a push token on a new background thread with the device model, ApiUrls.token, type 0 and
 * the user id; if no current user is stored, it does nothing.
 */
package com.zallalin.yuliao.api;

import android.os.Build;

import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.UserInfoHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 推送Token上报
 */
public class PushTokenApi {	
	
	public static void reportPushToken(final String xgToken) {
		if (UserInfoHelper.currentUser != null) {
			// The id is read before the thread starts, so the thread never reads currentUser
			// itself.
			final String userId = UserInfoHelper.currentUser.userId;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String url = ApiUrls.addActionUrl;
					Map<String, Object> bodyMap = new HashMap<>();
					bodyMap.put("phonetype", Build.MODEL);
					bodyMap.put("phonecode", ApiUrls.token);
					bodyMap.put("type", 0);
					bodyMap.put("xgtoken", xgToken);
					bodyMap.put("userid", userId);
					CommonUtil.postEncrypted(url, bodyMap);
				}
			}).start();
		}
	}
	
}
