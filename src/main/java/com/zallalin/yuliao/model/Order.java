package com.zallalin.yuliao.model;

import com.zallalin.yuliao.api.ApiResponse;

public class Order extends ApiResponse {

	public String orderId;// 订单编码
	public String goodsName;// 商品名称
	/**
	 * Price and status are raw strings and must be parsed before arithmetic or comparison.
	 */
	public String price;// 价格
	public String payType;// 支付方式
	public String createTime;// 下单时间
	public String status;// 订单状态
}
