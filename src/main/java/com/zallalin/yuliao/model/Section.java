/*
 * Response holding a titled, subtitled group of users.
 */
package com.zallalin.yuliao.model;

import com.zallalin.yuliao.api.ApiResponse;

import java.util.List;

/**
 * section
 */
public class Section extends ApiResponse {

	public String title;

	public String subtitle;

	public List<UserInfo> items;

}
