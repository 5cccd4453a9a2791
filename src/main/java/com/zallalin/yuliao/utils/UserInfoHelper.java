/*
 * Holds the signed-in user and turns server JSON into UserInfo objects. loadCurrentUser and
 * saveCurrentUser read or write the stored "user_info" string, parse it and copy key fields into
 * the static ChatConstants, so currentUser and those constants change together. parseUserJson maps
 * one JSON object, with its nested image, guard, photo, gift and show lists, onto a UserInfo;
 * parseUser and parseUserList wrap it for single and array input. updateUserProfile,
 * refreshUserCoins and applyUserUpdate send data to the server or merge server data into
 * currentUser, which must be loaded first, and the open methods build intents for the user page
 * and message screens.
 */
package com.zallalin.yuliao.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zallalin.yuliao.activity.info.UserPageActivity;
import com.zallalin.yuliao.activity.msg.MsgMoreActivity;
import com.zallalin.yuliao.activity.msg.MsgSysActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.GiftApi;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.Photo;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoHelper {
	
	/**
	 * Shared static current user; null until loadCurrentUser or saveCurrentUser parses a non-empty
	 * string. Methods below that read or write its fields need it set first.
	 */
	public static UserInfo currentUser = null;
	
	// 当前用户的信息, 供聊天和秀场页面使用; 加载或保存当前用户时更新
	public static class ChatConstants {
		public static String selfId;
		public static String MINE;
		public static String userType;
		public static String defaultAvatar;
		public static String wechatId;
		public static String sessionParam;
		public static String isOneRegion;
	}
	
	/**
	 * A null user clears every field this method sets, so saving an empty string leaves these
	 * fields null rather than holding the previous user's values. MINE always mirrors selfId.
	 */
	private static void fillChatConstants(UserInfo user) {
		ChatConstants.selfId = user == null ? null : user.userId;
		ChatConstants.MINE = ChatConstants.selfId;
		ChatConstants.userType = user == null ? null : user.userType;
		ChatConstants.defaultAvatar = user == null ? null : user.avatar;
		ChatConstants.wechatId = user == null ? null : user.wechatId;
		ChatConstants.sessionParam = user == null ? null : user.sessionKey;
	}
	
	// 加载当前用户
	public static UserInfo loadCurrentUser(Context mContext){
		// A missing preference yields "", which parseUser turns into null.
		String currentUserInfo = PreferenceUtils.getConfig(mContext, "user_info", "");
		currentUser = parseUser(currentUserInfo);
		fillChatConstants(currentUser);
		return currentUser;
	}
	
	// 保存当前用户
	public static void saveCurrentUser(Context mContext,String userInfo){
		// The raw string is persisted before parsing, so it is stored even when it fails to parse,
		// in which case currentUser becomes null.
		PreferenceUtils.saveConfig(mContext, "user_info", userInfo);
		currentUser = parseUser(userInfo);
		fillChatConstants(currentUser);
		return;
	}
	
	// 解析出 UserInfo 的列表
	public static List<UserInfo> parseUserList(String jsonStr){
		// Returns null when the input is not a JSON array; if an element is not an object the loop
		// stops and the entries added so far are returned.
		List<UserInfo> userList = null;
		try {
			JSONArray jsonArray = new JSONArray(jsonStr);
			userList = new ArrayList<UserInfo>();
			int arrLen = jsonArray.length();
			for(int i=0;i<arrLen;i++){
				JSONObject tmpObj = jsonArray.getJSONObject(i);
				userList.add(parseUserJson(tmpObj));
			}
		} catch (Exception e) {
		}
		return userList;
	}
	
	// 解析出 UserInfo
	public static UserInfo parseUser(String jsonStr){
		UserInfo user = null;
		try {
			// Null or empty input skips parsing and returns null; malformed JSON also ends as
			// null.
			if(!TextUtils.isEmpty(jsonStr))
			{
				JSONObject obj = new JSONObject(jsonStr);
				user = parseUserJson(obj);
			}
		} catch (Exception e) {
		}
		return user;
	}

	public static UserInfo parseUserJson(JSONObject obj){
		// Every value is first read into a local and copied onto userInfo only at the end, so an
		// exception while reading any nested list returns a UserInfo with none of these fields
		// assigned and no code set.
		UserInfo userInfo = new UserInfo();
		try {
			
			// Each value comes from CommonUtil.optString with a per-field default: counts, levels
			// and flags mostly use "0", sex uses "1", and text fields use an empty string.
			String userid = CommonUtil.optString(obj,"userid", "");
			String userpic=CommonUtil.optString(obj,"userpic", "");
			String name=CommonUtil.optString(obj,"name", "");
			String user_name=CommonUtil.optString(obj,"username", "");
			String encryptedPassword=CommonUtil.optString(obj,"encryptedPassword", "");
			String birthday=CommonUtil.optString(obj,"birthday","");
			String sign=CommonUtil.optString(obj,"sign","");
			String province=CommonUtil.optString(obj,"province","");
			String city=CommonUtil.optString(obj,"city","");
			String gold_Level=CommonUtil.optString(obj,"goldlevel","0");
			String y_Level=CommonUtil.optString(obj,"ylevel","0");
			String isAuth=CommonUtil.optString(obj,"isauth","0");
			String authVideo=CommonUtil.optString(obj,"authvdo","");
			String videoPic=CommonUtil.optString(obj,"vdopic","");
			String videoState=CommonUtil.optString(obj,"vdo_state","");
			String auditMsg = CommonUtil.optString(obj,"auditmsg","");
			String isOnline = CommonUtil.optString(obj,"isonline","0");
			String isPhone=CommonUtil.optString(obj,"isPhone","");
			String isOther=CommonUtil.optString(obj, "isOther", "");
			
			String sessionKey=CommonUtil.optString(obj, "sessionKey", "0");
			String gender=CommonUtil.optString(obj,"sex","1");
			String showTime = CommonUtil.optString(obj, "showtime", "");
			
			String fans = CommonUtil.optString(obj, "fensi_count", "0");
			String constellation = CommonUtil.optString(obj, "constellation", "");
			String isFocus = CommonUtil.optString(obj, "isfocus", "0");
			
			String distance = CommonUtil.optString(obj, "distance", "");
			String videoFlag = CommonUtil.optString(obj, "videoflag", "");
			String gold_Coin = CommonUtil.optString(obj, "goldcoin", "0");
			String y_Coin = CommonUtil.optString(obj, "ycoin", "0");
			String guardCount = CommonUtil.optString(obj, "guardcount", "0");
			String photoCount = CommonUtil.optString(obj, "photocount", "0");
			String giftCount = CommonUtil.optString(obj, "giftcount", "0");
			String contentTxt=CommonUtil.optString(obj, "content", "");
			String typeStr = CommonUtil.optString(obj, "type", "0");
			String createTime = CommonUtil.optString(obj, "createtime", "");
			String tag =  CommonUtil.optString(obj, "tag", "");
			String hongbaoTip = CommonUtil.optString(obj, "hongbaotip", "0");
			String wxcode = CommonUtil.optString(obj, "wxcode", "0");
			String wxinfo = CommonUtil.optString(obj, "wxinfo", "");
			String wxrecord = CommonUtil.optString(obj, "wxrecord", "0");
			List<Photo> imgList = new ArrayList<Photo>();
			// Only the image URL is kept, stored in Photo.giftName; a missing key leaves an empty
			// list.
			if(obj.has("imglist")){
				JSONArray imgArr = obj.getJSONArray("imglist");
				int arrLen = imgArr.length(); 
				for(int i=0;i<arrLen;i++){
					JSONObject tmpObj = imgArr.getJSONObject(i);
					String imgUrl = CommonUtil.optString(tmpObj, "img_url", "");
					Photo photo = new Photo();
					photo.giftName = imgUrl;
					imgList.add(photo);
				}
			}
			
			//守护信息
			UserInfo guard = new UserInfo();
			// Without a "guard" key the guard stays an empty UserInfo rather than null.
			if(obj.has("guard")){
				// The nested object is turned back into text because parseGuardUser parses from a
				// string.
				String guardStr = ""+obj.getJSONObject("guard");
				guard = parseGuardUser(guardStr);
			}
			
			//守护的女神
			List<UserInfo> guardGirls = new ArrayList<UserInfo>();
			if(obj.has("girls")){
				JSONArray girlsArry = obj.getJSONArray("girls");
				int girlslen = girlsArry.length();
				for(int i=0;i<girlslen;i++){
					JSONObject gsObj = girlsArry.getJSONObject(i);
					String guardStr = ""+gsObj;
					UserInfo guardGirl = parseGuardUser(guardStr);
					guardGirls.add(guardGirl);
				}
			}
			
			//照片墙
			List<Photo> photos = new ArrayList<Photo>();
			// Each wall photo keeps its id in giftId, its URL in giftName and the islook flag in
			// giftIcon.
			if(obj.has("photos")){
				JSONArray photoArr = obj.getJSONArray("photos");
				int photoLen = photoArr.length();
				for(int i=0;i<photoLen;i++){
					JSONObject tmpObj = photoArr.getJSONObject(i);
					String photoId = CommonUtil.optString(tmpObj, "id", "");
					String photoUrl = CommonUtil.optString(tmpObj, "pic", "");
					String haveview = CommonUtil.optString(tmpObj, "islook", "0");
					Photo photo = new Photo();
					photo.giftName = photoUrl;
					photo.giftIcon = haveview;
					photo.giftId = photoId;
					photos.add(photo);
				}
			}
			
			//礼物
			List gifts = new ArrayList();
			if(obj.has("gifts")){
				// Gift records are delegated to GiftApi.parseGiftRecords, which receives the array
				// as text.
				String gift_str = ""+obj.getJSONArray("gifts");
				gifts = GiftApi.parseGiftRecords(gift_str);
			}
			
			String showcnt = CommonUtil.optString(obj, "showcnt", "0");
			List<UserProfile> showList = new ArrayList<UserProfile>();
			if(obj.has("showList")){
				JSONArray profileArry = obj.getJSONArray("showList");
				int profileLen = profileArry.length();
				for(int i=0;i<profileLen;i++){
					JSONObject profileObj = profileArry.getJSONObject(i);
					String pid = CommonUtil.optString(profileObj, "id", "");
					String hotCount = CommonUtil.optString(profileObj, "hotcnt", "0");
					String picUrl = CommonUtil.optString(profileObj, "showpic", "");
					String videoUrl = CommonUtil.optString(profileObj, "showvdo", "");
					String p_Type = CommonUtil.optString(profileObj, "type", "0");
					// The type code is converted to a category name by UserProfile.getCategoryName
					// before it is stored.
					String p_Type_Str = UserProfile.getCategoryName(p_Type);
					String title = CommonUtil.optString(profileObj, "title", "");
					String zanCount = CommonUtil.optString(profileObj, "zancount", "0");
					String isZan = CommonUtil.optString(profileObj, "iszan", "");
					String p_userId = CommonUtil.optString(profileObj, "userid", "");
					String p_userPic = CommonUtil.optString(profileObj, "userpic", "");
					String p_name = CommonUtil.optString(profileObj, "name", "");
					String ctype = CommonUtil.optString(profileObj, "ctype", "0");
					String isLook = CommonUtil.optString(profileObj, "show_look", "0");
					
					// Show entries reuse UserProfile fields by position: the id goes in nickname,
					// hot count in hobby, picture URL in sex, video URL in age and so on, so
					// readers of shows must use the same mapping.
					UserProfile userProfile = new UserProfile();
					userProfile.nickname = pid;
					userProfile.hobby = hotCount;
					userProfile.sex = picUrl;
					userProfile.age = videoUrl;
					userProfile.avatar = p_Type_Str;
					userProfile.height = title;
					userProfile.weight = zanCount;
					userProfile.job = isZan;
					userProfile.city = p_userId;
					userProfile.signature = p_name;
					userProfile.province = p_userPic;
					userProfile.education = ctype;
					userProfile.birthday = isLook;
					showList.add(userProfile);
				}
			}

			// Code 1000 is the same value refreshUserCoins and the update check treat as success.
			userInfo.setCode(1000);
			userInfo.userId = userid;
			userInfo.avatar = userpic;
			userInfo.nickname = name;
			userInfo.userName = user_name;
			userInfo.encryptedPassword = encryptedPassword;
			userInfo.birthday = birthday;
			// Age is derived from the birthday string by CommonUtil.getYearsSince.
			userInfo.age = CommonUtil.getYearsSince(birthday);
			userInfo.signature = sign;
			userInfo.province = province;
			userInfo.city = city;
			userInfo.vipLevel = gold_Level;
			userInfo.gradeLevel = y_Level;
			userInfo.isAuth = isAuth;
			userInfo.selfieVideoPath = authVideo;
			userInfo.videoPic = videoPic;
			userInfo.videoAuthStatus = videoState;
			userInfo.auditMsg = auditMsg;
			userInfo.isOnline = isOnline;
			userInfo.phoneNumber = isPhone;
			userInfo.wechatNickname = isOther;
			userInfo.sessionKey = sessionKey;
			userInfo.sex = gender;
			userInfo.photos = imgList;
			userInfo.activeTime = showTime;
			userInfo.fansCount = fans;
			userInfo.constellation = constellation;
			userInfo.gifts = gifts;
			
			userInfo.guardInfo = guard;
			userInfo.guardGoddesses = guardGirls;
			userInfo.privatePhotos = photos;
			
			userInfo.followStatus = isFocus;//是否关注
			userInfo.distance = distance;//距离
			userInfo.videoChatFlag = videoFlag;//视频聊天开关
			userInfo.goldCoin = gold_Coin;//金币
			userInfo.yCoin = y_Coin;//y币
			userInfo.goddessCount = guardCount;//守护数目
			userInfo.privatePhotoCount = photoCount;//相片墙数目
			userInfo.giftCount = giftCount;//礼物墙数目
			userInfo.content = contentTxt;
			userInfo.userType = typeStr;
			// Set only here, after every value and nested list has been read, marking the object
			// as fully parsed.
			userInfo.parsedFlag = "1";
			
			userInfo.showCount = showcnt;
			userInfo.shows = showList;
			userInfo.tag = tag;
			userInfo.redPacketSwitch = hongbaoTip;
			
			userInfo.wechatId = wxcode;
			userInfo.wechatStatus = wxinfo;
			userInfo.wechatPermitted = wxrecord;

			// Keeps characters from index 11 up to five before the end: a 21-character value
			// yields indices 11 to 15, a 16-character value gives an empty string, and shorter
			// values leave sendTime untouched.
			if (createTime.length() >= 16)
				userInfo.sendTime = createTime.substring(11, createTime.length() - 5);
		} catch (Exception e) {
		}
		return userInfo;
	}
	
	/**
	 * Reads only id, guard id, coins, name and picture; bad input returns an empty UserInfo, never
	 * null.
	 */
	private static UserInfo parseGuardUser(String guardStr){
		UserInfo guard = new UserInfo();
		try {
			JSONObject guardObj = new JSONObject(guardStr);
			String userId = CommonUtil.optString(guardObj, "userid", "");
			String gid = CommonUtil.optString(guardObj, "guarduserid", "");
			String coin = CommonUtil.optString(guardObj, "goldcoin", "");
			String name = CommonUtil.optString(guardObj, "name", "");
			String userPic = CommonUtil.optString(guardObj, "userpic", "");
			
			guard.userId = userId;
			guard.guardUserId = gid;
			guard.nickname = name;
			guard.avatar = userPic;
			guard.goldCoin = coin;
		} catch (Exception e) {
		}
		return guard;
	}
	
	/**
	 * Needs currentUser loaded for its id. Empty arguments are left out of the request, so only
	 * non-empty fields are sent; the reply string is wrapped by ApiResponse.fromJson.
	 */
	public static ApiResponse updateUserProfile(String nickname,String province,String city,
			String birthday,String sign,String photos,String sex){
		String url = ApiUrls.updateUserUrl;
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("userid", currentUser.userId);
		if(!TextUtils.isEmpty(nickname))
			datas.put("name", nickname);
		if(!TextUtils.isEmpty(province))
			datas.put("province", province);
		if(!TextUtils.isEmpty(city))
			datas.put("city", city);
		if(!TextUtils.isEmpty(birthday))
			datas.put("birthday", birthday);
		if(!TextUtils.isEmpty(sign))
			datas.put("sign", sign);
		if(!TextUtils.isEmpty(photos))
			datas.put("imgs", photos);
		if(!TextUtils.isEmpty(sex))
			datas.put("sex", sex);

		String result = CommonUtil.postEncrypted(url, datas);
		ApiResponse res = ApiResponse.fromJson(result);
		return res;
	}
	
	public static ApiResponse refreshUserCoins(){
		String url = ApiUrls.userInfoUrl;
		// Sends no parameters; only a 1000 reply updates the four coin and level fields of
		// currentUser, and an info part that is not JSON leaves them unchanged.
		String postStr = CommonUtil.postEncrypted(url, null);
		ApiResponse response = ApiResponse.fromJson(postStr);
		if(response.getCode() == 1000){
			try {
				JSONObject jObj = new JSONObject(response.getInfo());
				String gold_Coin = CommonUtil.optString(jObj, "goldcoin", "");
				String gold_Level = CommonUtil.optString(jObj, "goldlevel", "");
				String y_Level = CommonUtil.optString(jObj, "ylevel", "");
				String y_Coin = CommonUtil.optString(jObj, "ycoin", "");
				//下面各项赋值
				currentUser.goldCoin = gold_Coin;	//金币数目
				currentUser.vipLevel = gold_Level;	//金币等级
				currentUser.gradeLevel = y_Level;	//Y币等级
				currentUser.yCoin = y_Coin;	//Y币数目
			} catch (Exception e) {
			}
		}
		return response;
	}
	
	
	/**
	 * Merges a partial user object into currentUser: each field overwrites only when its new value
	 * is non-empty, so absent keys keep their old values.
	 */
	public static void applyUserUpdate(Context mContext,String jsonData){
		try {
			JSONObject userObj = new JSONObject(jsonData);
			String sign = CommonUtil.optString(userObj, "sign", "");
			List<Photo> imgList = null;
			// An imglist key replaces the photo list even when the array is empty; a non-empty
			// list also makes its first image the avatar.
			if(userObj.has("imglist")){
				JSONArray imgArr = userObj.getJSONArray("imglist");
				int arrLen = imgArr.length();
				imgList = new ArrayList<Photo>();
				for(int i=0;i<arrLen;i++){
					JSONObject tmpObj = imgArr.getJSONObject(i);
					String imgUrl = CommonUtil.optString(tmpObj, "img_url", "");
					Photo photo = new Photo();
					photo.giftName = imgUrl;
					imgList.add(photo);
				}
			}
			String birthday = CommonUtil.optString(userObj, "birthday", "");
			// Age is recomputed from the new birthday and applied only if the result is non-empty.
			String age = CommonUtil.getYearsSince(birthday);
			String sex = CommonUtil.optString(userObj, "sex", "");
			String gold_Coin = CommonUtil.optString(userObj, "goldcoin", "");
			String name = CommonUtil.optString(userObj, "name", "");
			String province = CommonUtil.optString(userObj, "province", "");
			String yLevel = CommonUtil.optString(userObj, "ylevel", "");
			String yCoin = CommonUtil.optString(userObj, "ycoin", "");
			String goldLevel = CommonUtil.optString(userObj, "goldlevel", "");
			String is_Auth = CommonUtil.optString(userObj, "isauth", "");
			String city = CommonUtil.optString(userObj, "city", "");
			//下面各项赋值
			if(!TextUtils.isEmpty(sign))
				currentUser.signature = sign;	//个人签名
			if(imgList != null){
				currentUser.photos = imgList;	//相册列表
				if(imgList.size() > 0){
					currentUser.avatar = imgList.get(0).giftName;	//更新头像路径
				}
			}
			if(!TextUtils.isEmpty(birthday))
				currentUser.birthday = birthday;	//出生日期
			if(!TextUtils.isEmpty(age))
				currentUser.age = age;	//年龄
			if(!TextUtils.isEmpty(sex))
				currentUser.sex = sex;	//性别
			if(!TextUtils.isEmpty(gold_Coin))
				currentUser.goldCoin = gold_Coin;	//金币数目
			if(!TextUtils.isEmpty(name))
				currentUser.nickname = name;
			if(!TextUtils.isEmpty(province))
				currentUser.province = province;
			if(!TextUtils.isEmpty(yLevel))
				currentUser.gradeLevel = yLevel;
			if(!TextUtils.isEmpty(yCoin))
				currentUser.yCoin = yCoin;
			if(!TextUtils.isEmpty(goldLevel))
				currentUser.vipLevel = goldLevel;
			if(!TextUtils.isEmpty(is_Auth))
				currentUser.isAuth = is_Auth;
			if(!TextUtils.isEmpty(city))
				currentUser.city = city;
			// Reached only after every step above succeeds; invalid JSON skips both the merge and
			// the broadcast.
			BroadcastUtils.sendBroadcast(mContext, "broadcast_user_update_datas");
		} catch (Exception e) {
		}
	}
	
	/**
	 * 打开用户主页
	 */
	public static void openUserPage(UserInfo userinfo,Context mContext,String fromAction){
		// A null user opens nothing, and an empty id is rejected by openUserPageByType.
		if(userinfo != null){
			openUserPageByType(userinfo.userId,mContext,fromAction);
		}
	}
	
	/**
	 * 打开用户主页
	 */
	public static void openUserPageByType(String userid,Context mContext,String fromAction){
		if(!TextUtils.isEmpty(userid)){
			Intent userIntent = new Intent();
			userIntent.setClass(mContext, UserPageActivity.class);
			userIntent.putExtra("extra_user_id",userid);
			// fromAction is passed through unchanged as extra_from_type for UserPageActivity.
			userIntent.putExtra("extra_from_type", fromAction);
			mContext.startActivity(userIntent);
		}
	}
	
	/**
	 * Same target as openUserPageByType, but sends the boolean extra_from_chat instead of a source
	 * type.
	 */
	public static void openUserPageFromChat(String uid,boolean isChatPage,Context mContext){
		if(!TextUtils.isEmpty(uid)){
			Intent userIntent = new Intent();
			userIntent.setClass(mContext, UserPageActivity.class);
			userIntent.putExtra("extra_user_id",uid);
			userIntent.putExtra("extra_from_chat", isChatPage);
			mContext.startActivity(userIntent);
		}
	}
	
	/**
	 * openMsgChat, openMsgChatBasic and openMsgChatFrom all delegate to openMsgChatWithContent
	 * with empty prefill content.
	 */
	public static void openMsgChat(Context mContext,UserInfo receiver){
		if(receiver != null){
			openMsgChatWithContent(mContext, receiver.userId, receiver.nickname, 
					receiver.avatar, "", "");
		}
	}
	
	public static void openMsgChatBasic(Context mContext,String  userid,String username,
			String userpic){
		openMsgChatWithContent(mContext, userid, username, userpic, "", "");
	}
	
	public static void openMsgChatFrom(Context mContext,String  userid,String username,
			String userpic,String fromPage){
		openMsgChatWithContent(mContext, userid, username, userpic, "", fromPage);
	}
	
	/**
	 * An empty userid opens nothing; from_page_type and content are added only when non-empty,
	 * while name and picture are always put.
	 */
	public static void openMsgChatWithContent(Context mContext,String  userid,String username,
			String userpic,String fillContent,String fromPage){
		if(!TextUtils.isEmpty(userid)){
			Intent intent = new Intent(mContext, MsgMoreActivity.class);
			intent.putExtra("userid", userid);
			intent.putExtra("username", username);
			intent.putExtra("userpic", userpic);
			if(!TextUtils.isEmpty(fromPage)){
				intent.putExtra("from_page_type", fromPage);
			}
			if(!TextUtils.isEmpty(fillContent)){
				intent.putExtra("content", fillContent);
			}
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Opens the system message screen for the given user; an empty id does nothing.
	 */
	public static void openSysMsg(Context mContext,String userid){
		if(!TextUtils.isEmpty(userid)){
			Intent sysIntent = new Intent(mContext,MsgSysActivity.class);
			sysIntent.putExtra("userid",userid);
			mContext.startActivity(sysIntent);
		}
	}
}
