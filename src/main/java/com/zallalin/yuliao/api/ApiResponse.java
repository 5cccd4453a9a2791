/*
 * Holds the code, msg and info fields of a server reply, with info kept as a raw string that the
 * API classes parse further.
 */
package com.zallalin.yuliao.api;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 接口返回的对象
 */
public class ApiResponse implements Serializable {

	/** 返回码 */
	private int    code;
	/** 返回消息 */
	private String message;
	/** 数据 */
	private String info;

	/** 从Json生成 */
	public static ApiResponse fromJson(String json) {
		// Absent keys leave the defaults (code 0, message and info null), so such a reply never
		// matches the callers' 1000 success checks.
		ApiResponse apiRes = new ApiResponse();
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.has("code")) {
				apiRes.setCode(obj.getInt("code"));
			}
			if (obj.has("msg")) {
				apiRes.setMessage(obj.getString("msg"));
			}
			if (obj.has("info")) {
				apiRes.setInfo(obj.getString("info"));
			}
		}
		catch (Exception e) {
			// Unparseable input, such as an empty string, also leaves code at 0 and sets only the
			// message, to an empty string.
			apiRes.setMessage("");
		}
		return apiRes;

	}

	/** 更新数据 */
	public void updateFromJson(String json) {
		// Only keys present in the new JSON overwrite fields; the others keep their earlier
		// values.
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.has("code")) {
				this.setCode(obj.getInt("code"));
			}
			if (obj.has("msg")) {
				this.setMessage(obj.getString("msg"));
			}
			if (obj.has("info")) {
				this.setInfo(obj.getString("info"));
			}
		}
		catch (Exception e) {
			this.setMessage("");
		}
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

}
