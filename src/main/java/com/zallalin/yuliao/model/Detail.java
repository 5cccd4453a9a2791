/*
 * Response with a name, content, start and end times, address, remark, and a list of related
 * users.
 */
package com.zallalin.yuliao.model;

import com.zallalin.yuliao.api.ApiResponse;

import java.util.List;

public class Detail extends ApiResponse {

	public String name;
	public String content;
	public String startTime;
	public String endTime;
	public String address;
	public String remark;
	public List<UserInfo> entries;

}
