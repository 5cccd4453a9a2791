package com.zallalin.yuliao.model;

/**
 * 支付参数：支付宝用payString，微信用其余各项
 */
public class WxPayOrder {
	public String orderNo;// 订单号
	public String payString;// 支付宝支付串
	public String appId;
	public String partnerId;// 商户号
	public String prepayId;// 预支付id
	/**
	 * Named packageValue because "package" is a Java keyword.
	 */
	public String packageValue;
	public String nonceStr;// 随机串
	public String timeStamp;// 时间戳
	public String sign;// 签名
}
