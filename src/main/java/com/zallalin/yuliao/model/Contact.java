/*
 * Contact data carried as an ApiResponse subtype and marked Serializable.
 */
package com.zallalin.yuliao.model;

import com.zallalin.yuliao.api.ApiResponse;

import java.io.Serializable;

/**
 * 联系人
 */
public class Contact extends ApiResponse implements Serializable {
	public String id;
	public String name;
	public String city;// 地区
	public String phone;
	public String avatarUrl;// 头像
}
