/*
 * Gets one location fix, stores it and reports it to the server. startLocation builds and starts a
 * client only when none exists. The listener stops and clears that client on its first callback,
 * so each call after a fix starts a fresh request. Fixes with a latitude above 0.1 are saved to
 * preferences and then sent by uploadLocation, which can also be called alone to resend the stored
 * values.
 */
package com.zallalin.yuliao.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zallalin.yuliao.config.ApiUrls;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.HashMap;
import java.util.Map;

public class LocationHelper {
	/**
	 * Non-null only while a request is in flight; the listener clears it after the first result.
	 */
	private static LocationClient locationClient = null;
	
	public static void startLocation(Context context) {
		if (locationClient == null) {
			locationClient = new LocationClient(context.getApplicationContext());
			locationClient.registerLocationListener(new LocationListener(context));
			setLocationOption();		
			locationClient.start();
		}
	}
	
	private static void setLocationOption(){
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式，高精度
        // Asks for a request every 60000 ms, though the listener stops the client after the first
        // result.
        option.setScanSpan(60000);//设置发起定位请求的间隔
        option.setIgnoreKillProcess(false);//设置是否在stop的时候杀死定位进程
        option.SetIgnoreCacheException(true);
        locationClient.setLocOption(option);
	}
	
	public static class LocationListener implements BDLocationListener {
		Context context;
		
		public LocationListener(Context context) {
			this.context = context;
		}
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			Double dLongitude = location.getLongitude();
			Double dLatitude = location.getLatitude();
			Log.i("position", "latitude=" + dLatitude+"---longitude="+dLongitude);
			if(locationClient!= null) {
				locationClient.stop();
				locationClient = null;
			}						
			// A latitude of 0.1 or less, including 0 from a failed fix and every negative value,
			// is neither saved nor uploaded.
			if(dLatitude > 0.1) {
				PreferenceUtils.saveLocation(context, String.valueOf(dLongitude), String.valueOf(dLatitude));
				uploadLocation(context);
			}			
		}
		
		@Override
    	public void  onConnectHotSpotMessage(String s, int i) {}
	}
	
	public static void uploadLocation(Context context) {
		final String longitude = PreferenceUtils.getConfig(context, "longitude", "");
		final String latitude = PreferenceUtils.getConfig(context, "latitude", "");
		// Uploads only when a user is logged in and a longitude was stored; the post runs on a
		// worker thread, and its response is ignored.
		if (UserInfoHelper.currentUser != null && !TextUtils.isEmpty(longitude)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String apiUrl = ApiUrls.setPositionUrl;
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("userid", UserInfoHelper.currentUser.userId);
					params.put("longitude", longitude);
					params.put("latitude", latitude);
					CommonUtil.postEncrypted(apiUrl, params);
				}
			}).start();
		}		
	}
}
