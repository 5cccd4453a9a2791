/*
 * Holds one emoji's drawable resource id and its bracketed code, paired by EmojiHelper.
 */
package com.zallalin.yuliao.view.emoji;

public class EmojiItem {

	int resId;
	String code;


	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
