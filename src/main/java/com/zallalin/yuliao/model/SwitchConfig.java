package com.zallalin.yuliao.model;

/**
 * 新手任务状态：0 去完成，1 领取奖励，其它为已领取
 */
public class SwitchConfig {
	/**
	 * Statuses are compared as text: "0" means to do, "1" means claimable, and anything else means
	 * claimed.
	 */
	public String phoneBindStatus;// 绑定手机
	public String upHeadStatus;// 上传真实头像
	public String videoChatStatus;// 视频聊天
	public String chatStatus;// 女用户视频聊天
	public String photosStatus;// 上传私照
	public String selfieStatus;// 自拍认证
	public String openVideoStatus;// 开启视频
	public String dayRewardState;// 每日奖励，空为可领取
	public String newGift;// 新手礼包
}
