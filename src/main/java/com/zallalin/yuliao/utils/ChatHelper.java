/*
 * Wraps the EMClient chat SDK for login, logout, sending and chat-room use, and turns SDK events
 * into app broadcasts. Incoming messages raise "com.yuliao.get.newmsgs" or
 * "com.yuliao.get_chatroom_msg", and a login from another device raises "com.yuliao.other_login".
 * login must succeed before messages flow, since only its success callback adds the shared message
 * and connection listeners. One-to-one sends either go straight to sendTypedMessage, or first pass
 * a server call on a worker thread and are sent on the UI thread only on code 1000. Chat-room
 * messages all target the room whose id is ApiUrls.appKey, and every send reads the sender's
 * profile from UserInfoHelper.currentUser.
 */
package com.zallalin.yuliao.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.MessageApi;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.UserInfo;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.util.List;

import org.json.JSONObject;

/**
 * 微聊帮助类，登陆，退出，发消息,监听消息广播通知
 */
public class ChatHelper {
	/**
	 * Set by login before any listener is added; the message listener broadcasts through it, so
	 * it must be non-null before messages arrive.
	 */
	public static Context appContext;

	/**
	 * One shared instance so logout and a forced re-login can remove exactly the listener that
	 * login added.
	 */
	static EMMessageListener messageListener = new EMMessageListener() {

		/***
		 * 收到新消息
		 *
		 * @param messages 消息对象
		 */
		@Override
		public void onMessageReceived(List<EMMessage> messages) {
			Log.e("fffffffff","newmsg");
			if(messages!=null && messages.size()>0){
				// Only the last message of a batch picks the broadcast, and one broadcast is sent
				// per batch: for a batch of three whose last item is a chat-room message, only
				// "com.yuliao.get_chatroom_msg" goes out, even if the first two were one-to-one.
				EMMessage newMsg = messages.get(messages.size() - 1);
				if(newMsg.getChatType() == EMMessage.ChatType.ChatRoom){
					BroadcastUtils.sendBroadcast(appContext, "com.yuliao.get_chatroom_msg");
				}else {
					BroadcastUtils.sendBroadcast(appContext, "com.yuliao.get.newmsgs");
				}
			}
		}

		/**
		 * 收到新的CMD消息
		 * @param messages
		 */
		@Override
		public void onCmdMessageReceived(List<EMMessage> messages) {

		}

		/***
		 * 收到新的已读回执
		 *
		 * @param messages  消息对象
		 */
		@Override
		public void onMessageRead(List<EMMessage> messages) {

		}

		/***
		 * 收到新的送达回执
		 *
		 * @param messages  消息对象
		 */
		@Override
		public void onMessageDelivered(List<EMMessage> messages) {

		}

		/***
		 * 消息的状态改变
		 *
		 * @param message 发生改变的消息对象
		 * @param change the change
		 */
		@Override
		public void onMessageChanged(EMMessage message, Object change) {

		}
	};

	/** The connection listener of the last login, removed before the next one is added. */
	static EMConnectionListener connectionListener;


	/**
	 * Only the message listener is removed here; the connection listener stays registered until
	 * the next successful login replaces it.
	 */
	public static void logout(){
		EMClient.getInstance().chatManager().removeMessageListener(messageListener);
		EMClient.getInstance().logout(true);
	}


	/**
	 * The SDK login is asynchronous, so nothing is listened for until onSuccess. With forcelogin
	 * and an open connection, the old session is ended first and its message listener removed, so
	 * onSuccess does not add a second copy. When not connected, or when forcelogin is false, the
	 * SDK login starts directly.
	 */
	public static void login(final Context context, final String username,boolean forcelogin){
		ChatHelper.appContext = context;
		if(EMClient.getInstance().isConnected()&&forcelogin){
			Log.e("fffffffff","logout");
			EMClient.getInstance().chatManager().removeMessageListener(messageListener);
			EMClient.getInstance().logout(true);
		}
		EMClient.getInstance().login(username,"CHAT_PASSWORD_PLACEHOLDER",new EMCallBack(){
			@Override
			public void onSuccess() {
				// Groups and conversations are loaded before the new-message broadcast, so
				// receivers that refresh from local conversations find them loaded.
				EMClient.getInstance().groupManager().loadAllGroups();
				EMClient.getInstance().chatManager().loadAllConversations();
				BroadcastUtils.sendBroadcast(context, "com.yuliao.get.newmsgs");
				Log.e("fffffffff","addMessageListener");
				EMClient.getInstance().chatManager().addMessageListener(messageListener);
				// The listener of an earlier login is removed first, so repeated logins keep one
				// listener and send one other-login broadcast.
				EMClient.getInstance().removeConnectionListener(connectionListener);
				connectionListener = new EMConnectionListener() {
					@Override
					public void onConnected() {

					}

					@Override
					public void onDisconnected(int error) {
						// Only these two codes are told apart; USER_REMOVED does nothing, and any
						// other code is ignored.
						if(error== EMError.USER_REMOVED){
							//当前用户账号被删除
						}else if(error==EMError.USER_LOGIN_ANOTHER_DEVICE){
							//当前账号已经在其他设备登录
							Log.e("fffffffff","onDisconnected");
							BroadcastUtils.sendBroadcast(context, "com.yuliao.other_login");
						}
					}
				};
				EMClient.getInstance().addConnectionListener(connectionListener);
			}

			@Override
			public void onProgress(int i, String s) {

			}

			@Override
			public void onError(int i, String s) {
				// On failure only a line is printed: no broadcast goes out and no listener is
				// added, so callers get no signal.
				System.out.println("ffffffffffffff登录聊天服务器失败code="+i+"=="+s);
			}
		});
	}



	// 单个发送
	public static void sendTextMessage(Context context, String strValue, UserInfo userInfo, final Handler handler) {
		// Type "0" has no branch of its own in sendTypedMessage, so it is sent as plain text
		// without a "ctype" attribute.
		sendMessageOfType(context, "0", strValue, userInfo, handler);
	}

	public static void sendImageMessage(Context context, String strValue, UserInfo userInfo, final Handler handler) {
		sendMessageOfType(context, "1", strValue, userInfo, handler);
	}

	public static void sendPrivateImageMessage(Context context, String strItemUrl, String strItemId, UserInfo userInfo, final Handler handler) {
		// Packs the pair as "url,id"; type "5" splits it on the comma, so the URL must not contain
		// one.
		sendMessageOfType(context, "5", strItemUrl + "," + strItemId, userInfo, handler);
	}

	/**
	 * Runs the server call on a new thread, then posts the outcome to the UI thread through
	 * context, which must therefore be a BaseFragmentActivity. Code 1000 sends the SDK message;
	 * 2030 instead sends an illegal-content notice carrying the server's message; any other code
	 * sends nothing. The handler, if given, gets what 1000 with the ApiResponse in every case.
	 */
	private static void sendMessageOfType(final Context context, final String type, final String strValue, final UserInfo userInfo, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ApiResponse ar = MessageApi.sendPrivateMessage(
						context, userInfo, strValue);
				((BaseFragmentActivity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ar.getCode() == 1000) {
							String consumGold="";
							String gainCoin="";
							try {
								JSONObject jo = new JSONObject(ar.getInfo());
								// Missing keys default to "0"; if info is not valid JSON, both
								// values stay empty strings and the message is still sent.
								consumGold = CommonUtil.optString(jo, "consumgold", "0");
								gainCoin = CommonUtil.optString(jo, "gainycoin", "0");
							} catch (Exception e) {}
							sendTypedMessage(context, type, strValue, userInfo,consumGold, gainCoin, "");
						} else if (ar.getCode() == 2030) {
							sendIllegalNotice(context, userInfo, strValue, ar.getMessage());
						}
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage(1000, ar));
						}
					}
				});
			}
		}).start();
	}

	// 单个发送
	public static void sendGiftMessage(final Context context, final UserInfo userInfo, String strValue, String costGold, String earnCoin) {
		// strValue must be "url,name,count" with at least three comma-separated parts, or the
		// split in sendTypedMessage fails on a missing index.
		sendTypedMessage(context, "2", strValue, userInfo, costGold, earnCoin, "");
	}

	public static void sendVideoMessage(final Context context, final UserInfo userInfo, String strValue, String costGold, String earnCoin) {
		if (userInfo != null) {
			sendTypedMessage(context, "3", strValue, userInfo, costGold, earnCoin, "");
		}
	}

	/**
	 * A preview is a video message with empty cost and earn attributes.
	 */
	public static void sendVideoPreview(final Context context, final UserInfo userInfo, String strValue) {
		sendVideoMessage(context, userInfo, strValue, "", "");
	}

	public static void sendGuardMessage(final Context context, final UserInfo userInfo, String strValue) {
		sendTypedMessage(context, "4", strValue, userInfo, "", "", "");
	}

	public static void sendIllegalNotice(final Context context, final UserInfo userInfo, String strValue, String illegal) {
		sendTypedMessage(context, "7", strValue, userInfo, "", "", illegal);
	}

	/**
	 * Maps the type code to a text body and a "ctype" attribute, then adds the sender's and
	 * receiver's names and avatars plus the cost and earn values. It sends the result to
	 * userInfo.userId as a one-to-one chat. It returns without sending when either the receiver or
	 * currentUser is null. Sending is asynchronous: only a successful send raises the new-message
	 * broadcast, and errors are dropped.
	 */
	public static void sendTypedMessage(final Context context, String type, final String strValue, final UserInfo userInfo, final String costGold, final String earnCoin, final String strIllegal) {
		if (userInfo == null || UserInfoHelper.currentUser == null)
			return;
		EMMessage message;
		if ("1".equals(type)) {
			// For these types the body is a fixed bracketed label, and the actual content travels
			// in the attributes.
			message = EMMessage.createTxtSendMessage("[图片]", userInfo.userId);
			message.setAttribute("ctype", "img");
			message.setAttribute("item_url", strValue);
		} else if ("2".equals(type)) {
			message = EMMessage.createTxtSendMessage("[礼物]", userInfo.userId);
			String[] array = strValue.split(",");// - url - name - count
			message.setAttribute("ctype", "gift");
			message.setAttribute("item_url", array[0]);
			message.setAttribute("item_name", array[1]);
			message.setAttribute("item_count", array[2]);
		} else if ("3".equals(type)) {
			message = EMMessage.createTxtSendMessage(strValue, userInfo.userId);
			message.setAttribute("ctype", "video");
		} else if ("4".equals(type)) {
			message = EMMessage.createTxtSendMessage("[守护]", userInfo.userId);
			message.setAttribute("ctype", "guard");
		} else if ("5".equals(type)) {
			message = EMMessage.createTxtSendMessage("[私照]", userInfo.userId);
			String[] array = strValue.split(",");// - url - id
			message.setAttribute("ctype", "private_img");
			message.setAttribute("item_url", array[0]);
			message.setAttribute("item_id", array[1]);
		}else if("6".equals(type)) {
			// The fields come by position from sendShowMessage; a comma inside any value shifts
			// the later fields, and fewer than four parts fails on a missing index.
			String[] array = strValue.split(",");// tips,item_type,item_id,item_url
			message = EMMessage.createTxtSendMessage(array[0], userInfo.userId);
			message.setAttribute("ctype", "show");
			message.setAttribute("item_type", array[1]);
			message.setAttribute("item_id", array[2]);
			message.setAttribute("item_url", array[3]);
		} else if ("7".equals(type)) {
			message = EMMessage.createTxtSendMessage(strValue, userInfo.userId);
			message.setAttribute("ctype", "illegal");
			message.setAttribute("item_illegal", strIllegal);
		} else if ("8".equals(type)) {
			message = EMMessage.createTxtSendMessage("[互换微信]", userInfo.userId);
			message.setAttribute("ctype", "exhangeweixin");
		} else {
			// Reached by "0" and by any unrecognised code: plain text with no "ctype".
			message = EMMessage.createTxtSendMessage(strValue, userInfo.userId);
		}
		message.setAttribute("username_from", UserInfoHelper.currentUser.nickname);
		message.setAttribute("userpic_from", UserInfoHelper.currentUser.avatar);
		message.setAttribute("username_to", userInfo.nickname);
		message.setAttribute("userpic_to", userInfo.avatar);
		message.setAttribute("item_cost_gold_coin", costGold);
		message.setAttribute("item_earin_y_coin", earnCoin);
		message.setChatType(EMMessage.ChatType.Chat);
		message.setMessageStatusCallback(new EMCallBack() {
			@Override
			public void onSuccess() {
				BroadcastUtils.sendBroadcast(context, "com.yuliao.get.newmsgs");
			}
			@Override
			public void onProgress(int i, String s) {

			}
			@Override
			public void onError(int code, String s) {

			}
		});
		EMClient.getInstance().chatManager().sendMessage(message);
	}

	// 单个发送在秀场的时候，点赞，照片等
	public static void sendShowMessage(Context context, String itemType, String itemId, String itemUrl, UserInfo userInfo, String costGold, String earnCoin) {
		// Item types "1", "2" and "3" get fixed tips, and anything else gets the default. The "3"
		// tips use a full-width comma, which split(",") does not cut. For itemType "2", itemId
		// "42" and itemUrl "u", the packed value is "你的秀太走心了...,2,42,u", which type "6" splits
		// back into tips, type, id and URL.
		String strTips = "1".equals(itemType) ? "问你大黄瓜要不要" : (
				"2".equals(itemType) ? "你的秀太走心了..." : (
						"3".equals(itemType) ? "迷上你了，想走肾" : "赞了你的秀")
		);
		sendTypedMessage(context, "6", strTips+","+itemType+","+itemId+","+itemUrl, userInfo, costGold, earnCoin, "");
	}

	public static void joinChatRoom(final Context context) {
		// The app key doubles as the chat-room id here, in leaveChatRoom and in sendChatRoomText,
		// so all three act on the same room.
		EMClient.getInstance().chatroomManager().joinChatRoom(ApiUrls.appKey, new EMValueCallBack() {

			@Override
			public void onSuccess(Object value) {
				handleJoin((EMChatRoom) value);
			}

			// Sends a join announcement only for users whose sex is "1"; currentUser must be
			// set or this throws.
			public void handleJoin(EMChatRoom room) {
				Log.d(">>>>", "join-->onSuccess");
				if("1".equals(UserInfoHelper.currentUser.sex)) {
					String joinTips = UserInfoHelper.currentUser.nickname + "来了";
					// The announcement goes out through sendChatRoomText directly, without the
					// server check used by sendChatRoomTextChecked.
					sendChatRoomText(context, joinTips, "3");
				}
			}

			@Override
			public void onError(int errCode, String errMsg) {
				Log.d(">>>>", "join-->onError:" + errCode);
			}
		});
	}

	public static void leaveChatRoom() {
		EMClient.getInstance().chatroomManager().leaveChatRoom(ApiUrls.appKey);
	}

	// 房间过滤脏词汇
	public static void sendChatRoomTextChecked(final Context context, final String message, final String type, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ApiResponse ar = MessageApi.sendHallMessage(context, message, type);
				((BaseFragmentActivity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ar.getCode() == 1000) {
							sendChatRoomText(context, message, type);
						}
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage(1001, ar));
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Sends straight to the room with no server check; UserInfoHelper.currentUser must be
	 * non-null, as its fields are read without a guard.
	 */
	public static void sendChatRoomText(final Context context, String strMessage, String type) {
		EMMessage message = EMMessage.createTxtSendMessage(strMessage, ApiUrls.appKey);
		message.setChatType(EMMessage.ChatType.ChatRoom);
		message.setAttribute("username_from", UserInfoHelper.currentUser.nickname);
		message.setAttribute("userpic_from", UserInfoHelper.currentUser.avatar);
		message.setAttribute("msg_type", type);
		// Six profile fields joined by commas in the fixed order userId, age, sex, gradeLevel,
		// vipLevel, signFlag. A reader splitting on commas finds each by position, so a new field
		// belongs at the end.
		message.setAttribute("msg_user_more", UserInfoHelper.currentUser.userId + "," + UserInfoHelper.currentUser.age + "," +
				UserInfoHelper.currentUser.sex + "," + UserInfoHelper.currentUser.gradeLevel + "," + UserInfoHelper.currentUser.vipLevel + "," +
				UserInfoHelper.currentUser.signFlag);
		message.setMessageStatusCallback(new EMCallBack() {
			@Override
			public void onSuccess() {
				Log.d(">>>>", "onSuccess");
				// A successful send raises the same broadcast as an incoming room message, so the
				// room view also refreshes after the sender's own text.
				BroadcastUtils.sendBroadcast(context, "com.yuliao.get_chatroom_msg");
			}

			@Override
			public void onError(int code, String error) {
				Log.d(">>>>", "onError:" + error);
			}

			@Override
			public void onProgress(int progress, String status) {
				Log.d(">>>>", "onProgress");
			}
		});
		EMClient.getInstance().chatManager().sendMessage(message);
	}
	
}
