/*
 * Wraps a payment result map; the fields stay null until parseResult copies them out.
 */
package com.zallalin.yuliao.model;

import java.util.Map;

/**
 * 支付宝支付结果
 */
public class AlipayResult {
	private Map<String, String> rawResult;
	private String resultStatus;// 9000 支付成功
	private String result;
	private String memo;

	public AlipayResult(Map<String, String> rawResult) {
		this.rawResult = rawResult;
	}

	/**
	 * With a null map nothing is set, and getResultStatus keeps returning null.
	 */
	public void parseResult() {
		if (rawResult == null) {
			return;
		}
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
		memo = rawResult.get("memo");
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
