/*
 * Runs the video chat network flow for one target user: each public method posts an encrypted
 * request on a new background thread, parses the reply into an ApiResponse and maps its code to a
 * numbered Message on one shared Handler. The Handler turns message 1 into opening
 * VideoChatActivity, 2 into a recharge dialog, 3 into a toast, and 4 to 10 into ChatCallback
 * calls. Check, start, poll and end all reuse the target ID and sex given to the constructor.
 * Start, poll and end also send the current user's sex and an isStart flag, and on success copy
 * coin balance and level into the global current user.
 */
package com.zallalin.yuliao.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zallalin.yuliao.activity.msg.VideoChatActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VideoChatManager {

    private Context context;
    private String userId;
    private String userSex;
    private String actionFromType;

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds the manager; that thread must have one, and it is where the activity launch, dialogs,
     * toasts and listener calls run.
     */
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            // Codes 1 to 3 come only from the check reply and act on the UI directly; codes 4 to
            // 10 only reach the listener, and are dropped if none is set.
            if (msg.what == 1) {
                Intent intent = new Intent(context, VideoChatActivity.class);
                intent.putExtra("userid", userId);
                intent.putExtra("usersex", userSex);
                intent.putExtra("action_from_type", actionFromType);
                context.startActivity(intent);
            } else if (msg.what == 2) {
                DialogUtils.showRechargeDialog(context, "金币余额不足，发起视频聊天失败，请充值后再试", "GoldPageFromStartVideoChat");
            } else if (msg.what == 3) {
                Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 4) {
                // The listener is read when the message is handled, not when it is sent, so
                // setting or clearing it during a request changes who is told.
                if (listener != null) {
                    listener.onChatStarted();
                }
            } else if (msg.what == 5) {
                if (listener != null) {
                    listener.onChatRejected();
                }
            } else if (msg.what == 6) {
                if (listener != null) {
                    listener.onChatFailed((String) msg.obj);
                }
            } else if (msg.what == 7) {
                if (listener != null) {
                    listener.onCoinUpdated((String) msg.obj);
                }
            } else if (msg.what == 8) {
                if (listener != null) {
                    listener.onChatEnded();
                }
            } else if (msg.what == 9) {
                if (listener != null) {
                    listener.onChatError((String) msg.obj);
                }
            } else if (msg.what == 10) {
                if (listener != null) {
                    listener.onChatReady();
                }
            }

        }

        ;
    };
    /**
     * Optional; a null value makes messages 4 to 10 silent no-ops.
     */
    private ChatCallback listener;

    public VideoChatManager(Context context, String userId, String usersex, String actionFromType) {
        this.context = context;
        this.userId = userId;
        this.userSex = usersex;
        this.actionFromType = actionFromType;
    }

    /**
     * Can be called at any time before or during requests, since the Handler checks the field on
     * each message.
     */
    public void setListener(ChatCallback listener) {
        this.listener = listener;
    }

    /**
     * Asks the server whether a chat with the target may begin; the result drives message 1, 2 or
     * 3, so the caller gets no callback and the UI reaction is built in.
     */
    public void checkAndStartChat() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String url = ApiUrls.videoChatCheckUrl;
                Map<String, Object> paramNameValues = new HashMap<>();
                paramNameValues.put("tuserid", userId);

                String result = CommonUtil.postEncrypted(url, paramNameValues);

                ApiResponse response = ApiResponse.fromJson(result);
                handleCheckResponse(response);

            }
        }).start();
    }


    /**
     * Runs on the background thread, so it only queues messages and leaves all UI work to the
     * Handler; for example code 2004 queues message 2 and shows the recharge dialog.
     */
    private void handleCheckResponse(ApiResponse response) {
        int code = response.getCode();
        if (code == 1000) {
            handler.sendEmptyMessage(1);
        } else if (code == 2003 || code == 2004) {
            handler.sendEmptyMessage(2);
        } else {
            handler.sendMessage(handler.obtainMessage(3, response.getMessage()));
        }

    }


    /**
     * Tells the server the chat is starting (isStart 1) and reports through onChatStarted,
     * onChatRejected or onChatFailed, plus onCoinUpdated when a balance arrives.
     */
    public void startVideoChat() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                String url = ApiUrls.videoChatUrl;
                Map<String, Object> paramNameValues = new HashMap<>();
                paramNameValues.put("tuserid", userId);
                paramNameValues.put("tsex", userSex);
                paramNameValues.put("fsex", UserInfoHelper.currentUser.sex);
                paramNameValues.put("isStart", 1);
                String result = CommonUtil.postEncrypted(url, paramNameValues);

                ApiResponse response = ApiResponse.fromJson(result);
                handleStartResponse(response);
            }
        }).start();
    }

    /**
     * On code 1000, message 4 is queued before the balance is parsed, so onChatStarted always runs
     * ahead of any onCoinUpdated from the same reply.
     */
    private void handleStartResponse(ApiResponse response) {
        int code = response.getCode();
        if (code == 1000) {
            handler.sendEmptyMessage(4);
            try {
                // Only a current user whose sex is "1" gets the coin update here. Reply info such
                // as {"goldcoin":"120","isguard":"0"} stores goldCoin "120", vipLevel "0" by
                // default, and queues message 7 carrying "120".
                if ("1".equals(UserInfoHelper.currentUser.sex)) {
                    JSONObject jsonObject = new JSONObject(response.getInfo());
                    String goldcoin = CommonUtil.optString(jsonObject, "goldcoin", "0");
                    String goldlevel = CommonUtil.optString(jsonObject, "goldlevel", "0");
                    String isguard = CommonUtil.optString(jsonObject, "isguard", "0");
                    UserInfoHelper.currentUser.goldCoin = goldcoin;
                    UserInfoHelper.currentUser.vipLevel = goldlevel;
                    // A non-"0" isguard still updates the stored balance but sends no
                    // onCoinUpdated.
                    if ("0".equals(isguard)) {
                        Message message = handler.obtainMessage(7, goldcoin);
                        handler.sendMessage(message);
                    }
                }

            } catch (Exception e) {
            }
        } else if (code == 2003 || code == 2004) {
            // 2003 and 2004 count as a rejection here, while the check step treats the same codes
            // as a low balance.
            handler.sendEmptyMessage(5);
        } else {
            handler.sendMessage(handler.obtainMessage(6, response.getMessage()));
        }
    }

    /**
     * Sends the same parameters as startVideoChat, isStart 1 included, so it repeats the start
     * request; the reply is read through handlePollResponse instead.
     */
    public void pollChatStatus() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String url = ApiUrls.videoChatUrl;
                Map<String, Object> paramNameValues = new HashMap<>();
                paramNameValues.put("tuserid", userId);
                paramNameValues.put("tsex", userSex);
                paramNameValues.put("fsex", UserInfoHelper.currentUser.sex);
                paramNameValues.put("isStart", 1);

                String result = CommonUtil.postEncrypted(url, paramNameValues);

                ApiResponse response = ApiResponse.fromJson(result);
                handlePollResponse(response);
            }
        }).start();
    }

    /**
     * Unlike the start reply, there is no separate 2003/2004 case, so every code other than 1000
     * becomes onChatError with the server message.
     */
    private void handlePollResponse(ApiResponse response) {
        int code = response.getCode();
        if (code == 1000) {

            // onChatReady is queued first; the coin update below applies whatever the current
            // user's sex.
            handler.sendEmptyMessage(10);
            try {
                JSONObject jsonObject = new JSONObject(response.getInfo());
                String goldcoin = CommonUtil.optString(jsonObject, "goldcoin", "0");
                String goldlevel = CommonUtil.optString(jsonObject, "goldlevel", "0");
                String isguard = CommonUtil.optString(jsonObject, "isguard", "0");
                UserInfoHelper.currentUser.goldCoin = goldcoin;
                UserInfoHelper.currentUser.vipLevel = goldlevel;
                if ("0".equals(isguard)) {
                    Message message = handler.obtainMessage(7, goldcoin);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
            }
        } else {
            handler.sendMessage(handler.obtainMessage(9, response.getMessage()));
        }
    }

    /**
     * Same request as start but with isStart 0, which marks the end of the chat.
     */
    public void endVideoChat() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String url = ApiUrls.videoChatUrl;
                Map<String, Object> paramNameValues = new HashMap<>();
                paramNameValues.put("tuserid", userId);
                paramNameValues.put("tsex", userSex);
                paramNameValues.put("fsex", UserInfoHelper.currentUser.sex);
                paramNameValues.put("isStart", 0);
                String result = CommonUtil.postEncrypted(url, paramNameValues);

                ApiResponse response = ApiResponse.fromJson(result);
                handleEndResponse(response);
            }
        }).start();

    }

    /**
     * On success the listener hears nothing except a possible onCoinUpdated; only codes 2003 and
     * 2004 produce onChatEnded, and any other code produces onChatError.
     */
    private void handleEndResponse(ApiResponse response) {
        int code = response.getCode();
        if (code == 1000) {

            // A parse exception skips the coin update without any message.
            try {
                JSONObject jsonObject = new JSONObject(response.getInfo());
                String goldcoin = CommonUtil.optString(jsonObject, "goldcoin", "0");
                String goldlevel = CommonUtil.optString(jsonObject, "goldlevel", "0");
                String isguard = CommonUtil.optString(jsonObject, "isguard", "0");
                UserInfoHelper.currentUser.goldCoin = goldcoin;
                UserInfoHelper.currentUser.vipLevel = goldlevel;
                if ("0".equals(isguard)) {
                    Message message = handler.obtainMessage(7, goldcoin);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
            }

        } else if (code == 2003 || code == 2004) {
            handler.sendEmptyMessage(8);
        } else {
            handler.sendMessage(handler.obtainMessage(9, response.getMessage()));
        }
    }


    /**
     * Callbacks run on the Handler's thread, not on the request threads.
     */
    public interface ChatCallback {
        void onChatStarted();

        void onChatRejected();

        void onChatFailed(String message);

        void onCoinUpdated(String newCoin);

        void onChatEnded();

        void onChatError(String errorMsg);

        void onChatReady();
    }

}
