/*
 * Stores and reads string settings in the private "config" SharedPreferences file, and keeps the
 * saved longitude and latitude in step with the static fields on ApiUrls so that other code can
 * read the location without a Context.
 */
package com.zallalin.yuliao.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallalin.yuliao.config.ApiUrls;

public class PreferenceUtils {
	public static void saveConfig(Context context, String key, String value) {
		SharedPreferences share = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(key, value);
		// commit() writes synchronously, so the value is stored when this method returns.
		editor.commit();
	}
	
	public static String getConfig(Context context, String key, String defValue) {
		SharedPreferences share = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		String result = share.getString(key, defValue);
		return result;
	}
	
	public static void saveLocation(Context context, String longitude, String latitude) {
		// The static fields are set before the write, so in-memory readers see the new location
		// even if the commit fails.
		ApiUrls.longitude = longitude;
		ApiUrls.latitude = latitude;
		SharedPreferences share = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString("longitude", longitude);
		editor.putString("latitude", latitude);
		editor.commit();
	}
	
	public static void loadLocation(Context context) {
		SharedPreferences share = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Restores what saveLocation stored; a key that was never saved gives an empty string.
		ApiUrls.longitude = share.getString("longitude", "");
		ApiUrls.latitude = share.getString("latitude", "");
	}
}
