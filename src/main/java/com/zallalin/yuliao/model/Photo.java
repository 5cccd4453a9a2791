/*
 * Gift option with id, price, unit, name and icon, plus flags for whether it can be sent and
 * whether it is selected.
 */
package com.zallalin.yuliao.model;

import com.zallalin.yuliao.api.ApiResponse;

/**
 * 照片
 */
public class Photo extends ApiResponse {

	public String giftId;
	public String giftPrice; // 礼物价格
	public String giftUnit;// 礼物单位
	public String giftName;// 礼物名称
	public String giftIcon;// 礼物图标
	public boolean sendable;
	public boolean selected;
}
