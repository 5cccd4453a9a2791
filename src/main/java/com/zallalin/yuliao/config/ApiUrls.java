/*
 * Holds process-wide settings as static fields: mutable session values, the server address and
 * key, folders on external storage, and the full address of each server action. Derived values are
 * built by string concatenation during class initialization, which runs top to bottom, so each
 * field can only use fields declared above it. No field is volatile or synchronized, so a write
 * made on one thread is not guaranteed to be seen by another.
 */
package com.zallalin.yuliao.config;

import android.os.Environment;

import java.io.File;

/**
 * 相关配置
 */
public class ApiUrls {

	/**
	 * Identifier of the signed-in user. It starts as an empty string rather than null, so reading
	 * it before any assignment gives "" instead of a NullPointerException.
	 */
	public static String userId = "";
	/**
	 * Session credential kept only in memory. As a static field it returns to "" when the process
	 * restarts, until something assigns it again.
	 */
	public static String token = "";
	/**
	 * Phone number of the current login, held as a String like the other session values, with ""
	 * meaning unset.
	 */
	public static String loginPhone = "";
	/**
	 * Display name of the current login; "" means it is not known yet.
	 */
	public static String loginNickname = "";
	/**
	 * Session identifier held apart from token; nothing in this class links the two.
	 */
	public static String sessionId = "";	  
	/**
	 * Coordinates are stored as strings so that "" can mean no position yet. Code that needs
	 * numbers must parse them and handle the empty case, because Double.parseDouble("") throws
	 * NumberFormatException.
	 */
	public static String longitude = "";
	/**
	 * Assigned separately from longitude, so another thread may see one value updated before the
	 * other.
	 */
	public static String latitude = "";

	/**
	 * Server address, read once to build apiBase. apiBase and every action address below are
	 * computed when the class initializes, so assigning a new host afterwards changes none of
	 * them.
	 */
	public static String serverHost = "http://server.example";
	/**
	 * Application key; no address built in this class uses it.
	 */
	public static String appKey = "YOUR_APP_KEY";

	/**
	 * Root folder for the app's files: the external storage directory, File.separator ("/" on
	 * Android), then the folder name. A storage root of /storage/emulated/0 gives
	 * /storage/emulated/0/zallalin.yuliao. The value is computed once when the class loads, and
	 * this line does not create the folder.
	 */
	public final static String appDir = Environment.getExternalStorageDirectory() + File.separator + "zallalin.yuliao";
	/**
	 * Photo folder under appDir, for example /storage/emulated/0/zallalin.yuliao/photo. It must
	 * stay below appDir because static fields are initialized in order.
	 */
	public final static String photoDir = appDir + File.separator + "photo";
	/**
	 * Folder for format files, built the same way as photoDir from appDir alone.
	 */
	public final static String formatsDir = appDir + File.separator + "formats";

	public static String apiBase = serverHost + "/";
	// 秀场分享
	public final static String shareShowUrl = apiBase + "show!share.htm?showid=%s";
	// 获取版本号
	public final static String versionUrl = apiBase + "util!getVersion.htm";
	// 添加动态
	public final static String addActionUrl = apiBase + "actions!addAction.htm";
	// 发送短信验证码
	public final static String sendMsgUrl = apiBase + "user!sendMsgByLogin.htm";
	// 用户登录
	public final static String loginUrl = apiBase + "user!login.htm";
	// 无密码用户登录
	public final static String noPasswdLoginUrl = apiBase + "user!noPasswdLogin.htm";
	// 连接用户
	public final static String connectUrl = apiBase + "user!connect.htm";
	// 设置位置
	public final static String setPositionUrl = apiBase + "user!setPosition.htm";
	// 更新用户
	public final static String updateUserUrl = apiBase + "user!updateUser.htm";
	// 上传图片
	public final static String uploadImgsUrl = apiBase + "upload!getImgsUrl.htm";

	// 上传文件
	public final static String uploadFilesUrl = apiBase + "upload!getFilesUrl.htm";

	// 获取收到的礼物
	public final static String recvGiftsUrl = apiBase + "gift!getRecvGifts.htm";
	// 获取送出的礼物
	public final static String sendGiftsUrl = apiBase + "gift!getSendGifts.htm";

	// 收到礼物金币
	public final static String recvAmountUrl = apiBase + "gift!recvAmount.htm";
	// 送出礼物金币
	public final static String sendAmountUrl = apiBase + "gift!sendAmount.htm";

	// 我的关注
	public final static String listFocusUrl = apiBase + "focus!listfocus.htm";
	// 谁关注我
	public final static String listFocusMeUrl = apiBase + "focus!listfocusme.htm";
	// 发送验证码
	public final static String sendCodeUrl = apiBase + "user!sendCode.htm";
	// 绑定用户
	public final static String bindUserUrl = apiBase + "user!bdingUser.htm";
	// 添加用户反馈
	public final static String addFeedbackUrl = apiBase + "user!addfeedback.htm";
	// 用户中心
	public final static String userCenterUrl = apiBase + "user!userCenter.htm";
	// 用户简介
	public final static String readMeUrl = apiBase + "user!readMe.htm";
	// 个人页面
	public final static String userMainUrl = apiBase + "user!userMain.htm";

	// 获取照片列表
	public final static String listPhotoUrl = apiBase + "photo!listPhoto.htm";
	// 上传照片
	public final static String uploadPicUrl = apiBase + "photo!uploadPic.htm";
	// 上传身份认证视频
	public final static String uploadAuthVideoUrl = apiBase + "user!uploadAuthVdo.htm";
	// 删除图片
	public final static String delPicUrl = apiBase + "photo!delPic.htm";
	// 查看照片
	public final static String lookPicUrl = apiBase + "photo!lookPic.htm";

	// 获取守护美眉价格
	public final static String guardPriceUrl = apiBase + "guard!getGuardPrice.htm";

	// 守护美眉
	public final static String guardGirlUrl = apiBase + "guard!guardGirl.htm";

	// 添加关注
	public final static String addFocusUrl = apiBase + "focus!addfocus.htm";

	// 取消关注
	public final static String cancelFocusUrl = apiBase + "focus!cancelfocus.htm";

	// 附近
	public final static String nearUrl = apiBase + "home!getNear.htm";
	// 默认列表（附近）
	public final static String defaultRecommendUrl = nearUrl;

	// 推荐
	public final static String recommendUrl = apiBase + "home!getRecommend.htm";
	// 最新
	public final static String newUrl = apiBase + "home!getNew.htm";
	// 列表美眉
	public final static String listGirlsUrl = apiBase + "guard!listGirls.htm";

	// 视频
	public final static String videoUrl = apiBase + "home!getVideo.htm";

	// 举报
	public final static String addReportUrl = apiBase + "user!addReport.htm";

	// 用户信息
	public final static String userInfoUrl = apiBase + "user!getuserInfo.htm";

	// 显示礼物
	public final static String showGiftUrl = apiBase + "gift!showGift.htm";

	// 送礼物
	public final static String sendGiftUrl = apiBase + "gift!sendGift.htm";
	// 金币流水
	public final static String goldFlowUrl = apiBase + "coin!getGoldCoinFlow.htm";
	// 妖币流水
	public final static String ycoinFlowUrl = apiBase + "coin!getYCoinFlow.htm";
	// 邀请信息
	public final static String inviteInfoUrl = apiBase + "invite!info.htm";
	// 领取邀请奖励
	public final static String inviteRecvUrl = apiBase + "invite!recvcoin.htm";

	// 文字聊天
	public final static String textChatUrl = apiBase + "chat!textChat.htm";
	// 大厅聊天
	public final static String hallChatUrl = apiBase + "chat!hallChat.htm";

	// 大厅聊天记录
	public final static String hallChatRecordUrl = apiBase + "chat!hallChatRecord.htm";

	// 更新视频标记
	public final static String updVideoFlagUrl = apiBase + "user!updVideoFlag.htm";

	// 创建订单
	public final static String createOrderUrl = apiBase + "order!createOrder.htm";

	// 添加支付记录
	public final static String addPayLogUrl = apiBase + "pay!addPayLog.htm";

	// 是否查看过照片
	public final static String isLookUrl = apiBase + "photo!islook.htm";

	// 双向视频聊天
	public final static String videoChatUrl = apiBase + "chat!videoChat.htm";

	// 检查双向视频聊天
	public final static String videoChatCheckUrl = apiBase + "chat!videoChatCheck.htm";

	// 结束双向视频聊天
	public final static String videoChatFinishUrl = apiBase + "chat!videoChatFinish.htm";

	// 获取新用户任务
	public final static String newUserTasksUrl = apiBase + "tasks!getnewusertasks.htm";
	// 添加男用户绑定手机任务
	public final static String manBindPhoneTaskUrl = apiBase + "tasks!addmanbindphonetask.htm";
	// 添加绑定手机任务
	public final static String bindPhoneTaskUrl = apiBase + "tasks!addbindphonetask.htm";
	// 添加每日任务
	public final static String dayTaskUrl = apiBase + "tasks!adddaytask.htm";
	// 添加实名头像任务
	public final static String realPicTaskUrl = apiBase + "tasks!addrealpictask.htm";
	// 添加双向视频任务
	public final static String videoChatTaskUrl = apiBase + "tasks!addvideochattask.htm";
	// 添加免费双向视频任务
	public final static String fVideoChatTaskUrl = apiBase + "tasks!addfvideochattask.htm";
	// 添加私照任务
	public final static String privatePicTaskUrl = apiBase + "tasks!addprivatepictask.htm";
	// 添加自动照片任务
	public final static String autoPhotoTaskUrl = apiBase + "tasks!addautophototask.htm";
	// 打开视频任务
	public final static String startVideoTaskUrl = apiBase + "tasks!addisstartvideotask.htm";

	// 绑定银行
	public final static String bindBankUrl = apiBase + "order!bdbank.htm";
	// 是否绑定银行
	public final static String isBindBankUrl = apiBase + "order!isBdBank.htm";
	// 提取现金
	public final static String drawUrl = apiBase + "order!userDoDraw.htm";
	// 金币产品
	public final static String goldProdsUrl = apiBase + "order!getGoldProds.htm";
	// 获取相关参数
	public final static String paramsUrl = apiBase + "user!getParam.htm";

	// 添加美妞秀
	public final static String addShowUrl = apiBase + "show!addshow.htm";
	// 个人美妞秀列表
	public final static String userShowListUrl = apiBase + "show!userShowList.htm";
	// 美妞秀所有分页列表
	public final static String showListUrl = apiBase + "show!showlist.htm";

	// 新版推荐列表
	public final static String recommendListUrl = apiBase + "home!getRecommendList.htm";

	// 新版首页最热
	public final static String homeHotUrl = apiBase + "home!getHomeHot.htm";

	// 首次送阅币任务
	public final static String firstSendGoldUrl = apiBase + "user!firstSendGold.htm";

	// 分享美妞秀结束
	public final static String shareShowEndUrl = apiBase + "user!shareShowEnd.htm";

	// 送秀场礼物
	public final static String sendShowGiftUrl = apiBase + "show!sendShowGift.htm";

	// 秀场礼物排行
	public final static String showGiftsUrl = apiBase + "show!showGifts.htm";

	// 点赞
	public final static String showZanUrl = apiBase + "show!showzan.htm";

	// 查看美妞秀详情
	public final static String showDetailUrl = apiBase + "show!showdetail.htm";
	// 增加点击量
	public final static String addHotCountUrl = apiBase + "show!addhotcnt.htm";

	// 删除秀场
	public final static String deleteShowUrl = apiBase + "show!deleteshow.htm";

	// 视频签名
	public final static String videoSignUrl = apiBase + "util!videoSign.htm";

	// 添加红包
	public final static String addHongbaoUrl = apiBase + "hongbao!addHongbao.htm";

	// 完成红包
	public final static String finishShareUrl = apiBase + "hongbao!finishShare.htm";

	// 立即查看
	public final static String immeLookUrl = apiBase + "wxExchange!immelook.htm";

	// 添加微信号
	public final static String addWxCodeUrl = apiBase + "wxExchange!addwxcode.htm";

	// 查看秀场视频
	public final static String lookShowUrl = apiBase + "show!lookshow.htm";
}
