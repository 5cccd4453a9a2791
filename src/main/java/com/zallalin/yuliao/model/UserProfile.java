/*
 * Serializable user profile with two static helpers: one fills a shared list from the show API on
 * a background thread, the other maps a category index to its label.
 */
package com.zallalin.yuliao.model;

import com.zallalin.yuliao.api.ShowApi;

import java.io.Serializable;
import java.util.List;

public class UserProfile implements Serializable {

	public String nickname;// 昵称
	public String avatar;// 头像

	public String sex;// 性别
	public String age;// 年龄 x岁
	public String height;// 身高
	public String weight;// 体重
	public String job;// 职业
	public String hobby;// 喜好
	public String city;// 城市
	public String signature;//签名

	public String province;
	public String birthday;
	public String education;// 学历

	public static List<Gift> tags;

	// 预加载标签
	public static void preloadTags() {

		// Only this null check guards the load, so each call made before the first fetch completes
		// starts another thread.
		if (tags == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					tags = ShowApi.getShowGifts();
				}
			}).start();

		}
	}

	public static String getCategoryName(String index) {
		String[] names = new String[] { "秀脸蛋", "秀身材", "秀才艺", "秀生活" };

		String str = "";
		try {
			// "0" to "3" return a label; null, "4" or any non-number return "".
			str = names[Integer.parseInt(index)];
		} catch (Exception e) {

		}
		return str;
	}
}
