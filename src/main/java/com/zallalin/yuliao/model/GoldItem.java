/*
 * One recharge option: the money paid, the coins given for each of two payment channels, display
 * fields and a selection flag.
 */
package com.zallalin.yuliao.model;

/**
 * 金币充值项
 */
public class GoldItem {

	public String id;
	public String money;//支付的人民币
	public String icon;// 头像地址
	public String title; // title
	public String subtitle;
	public String description;
	public String tag;
	public String badge;
	public boolean checked;// 标记选中
	public String goldWx;// 微信对应金币
	public String goldZfb;// 支付宝对应金币

	public GoldItem() {
		super();
	}

	/**
	 * Sets only id, money and the two coin fields, and starts the item unchecked; display fields
	 * stay null.
	 */
	public GoldItem(String id, String money, String goldWx, String goldZfb) {
		super();
		this.id = id;
		this.money = money;
		this.goldWx = goldWx;
		this.goldZfb = goldZfb;
		this.checked = false;
	}
}
