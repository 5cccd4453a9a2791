package com.zallalin.yuliao.model;

import com.zallalin.yuliao.api.ApiResponse;

/**
 * 会员中心/魅力中心的等级信息
 */
public class GoldInfo extends ApiResponse {
	/**
	 * Every level and value is a string and needs parsing before numeric comparison.
	 */
	public String vipLevel;// VIP等级(金币等级)
	public String vipValue;// 当前金币
	public String charmLevel;// 魅力等级(Y币等级)
	public String charmValue;// 当前Y币
	public String nextLevelValue;// 升到下一级所需数值
	public String distance;// 距下一级的说明
	public String explain;// 等级说明
	public String isAuth;// 是否认证
	public String needAuth;// 1 显示去认证
}
