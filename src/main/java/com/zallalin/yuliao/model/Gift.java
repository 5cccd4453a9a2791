package com.zallalin.yuliao.model;

import java.io.Serializable;

/**
 * 礼物，也用作收到/送出的礼物记录
 */
public class Gift implements Serializable {
	/**
	 * All values are strings, so counts and prices must be parsed before arithmetic. "selected"
	 * compares as text "1" or "0".
	 */
	public String id;// 礼物id
	public String name;// 礼物名称
	public String imageUrl;// 礼物图片
	public String goldCoin;// 金币价格
	public String yCoin;// Y币
	public String amount;// 数量
	public String totalCoin;// 总金币
	public String selected;// 1 选中 0 未选中
	public String userId;// 送礼人id
	public String userName;// 送礼人昵称
	public String userPic;// 送礼人头像
	public String createTime;// 时间
}
