package com.zallalin.yuliao.model;

import com.zallalin.yuliao.api.ApiResponse;

import java.util.List;

/**
 * 用户信息
 */
public class UserInfo extends ApiResponse {
	/**
	 * Flags and counts are all strings such as "1" or "0", so compare them with equals and parse
	 * before doing arithmetic.
	 */
	public String userId;// 用户id
	public String nickname;// 昵称
	public String avatar;// 头像地址
	public String userName;// 登录用户名
	public String encryptedPassword;// 加密后的登录密码
	/**
	 * Codes differ per field: here "1" means male, while in userType "1" means member.
	 */
	public String sex;// 性别 1男 0女
	public String age;// 年龄
	public String birthday;// 出生日期
	public String signature;// 个人签名
	public String province;// 省份
	public String city;// 城市
	public String constellation;// 星座
	public String distance;// 距离
	public String activeTime;// 活跃时间
	public String userType;// 用户类型 1 会员 0 魅力

	public String goldCoin;// 金币数目
	public String yCoin;// Y币数目
	public String vipLevel;// VIP等级(金币等级)
	public String gradeLevel;// 魅力等级(Y币等级)
	public String signFlag;// 标记

	public String isAuth;// 是否认证 1已认证
	public String videoAuthStatus;// 认证视频审核状态 0审核中 1已通过
	public String selfieVideoPath;// 认证视频地址
	public String videoPic;// 认证视频封面
	public String auditMsg;// 审核信息
	public String selfieAuthSwitch;// 认证提示开关
	public String videoChatFlag;// 视频聊天开关 1开启

	public String isOnline;// 是否在线
	public String isPhone;
	public String isOther;
	public String phoneNumber;// 绑定的手机号
	public String sessionKey;
	public String signKey;// 上传签名用的key
	public String permission;// 权限
	public String payStatus;// 充值状态
	public String rechargeState;// 充值入口状态 1隐藏
	public String readMeFlag;// 谁看过我入口
	public String tipFlag;// 互换微信提示
	public String tags;// 视频聊天价格档位
	public String redPacketSwitch;// 红包提示开关
	public String appShareReported;// 已上报分享应用
	public String showShareReported;// 已上报分享秀

	public String wechatId;// 微信号
	public String wechatNickname;// 绑定的微信昵称
	public String wechatStatus;// 微信是否已完善 1已完善
	public String wechatPermitted;// 是否允许直接查看微信

	public String followStatus;// 关注状态 1已关注
	public String fansCount;// 粉丝数
	public String goddessCount;// 守护数目
	public String privatePhotoCount;// 私照数目
	public String giftCount;// 礼物数目
	public String showCount;// 秀数目

	/**
	 * May be null or empty, in which case there is no avatar entry.
	 */
	public List<Photo> photos;// 相册，第一张为头像
	public List<Photo> privatePhotos;// 私照墙
	public List<Gift> gifts;// 礼物墙
	public List<UserProfile> shows;// 秀列表
	/**
	 * guardInfo and guardGoddesses nest UserInfo objects, so code walking them must not assume
	 * leaf objects.
	 */
	public UserInfo guardInfo;// 守护天使
	public String guardUserId;// 守护人id
	public List<UserInfo> guardGoddesses;// 守护的女神

	public String content;// 消息内容
	public String sendTime;// 发送时间
	public String tag;// 标签
	public String parsedFlag;// 1 已解析
}
