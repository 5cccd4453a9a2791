/*
 * Decides what tapping "exchange WeChat" does for a target user, based on the target's sex,
 * whether the target is the current user, the current user's sex and stored WeChat ID, and unlock
 * or permit flags. Depending on the case it prompts the user for their own WeChat ID and saves it,
 * fetches the contact's progress, or asks for confirmation before sending a type "8" chat message.
 * Saving and fetching run on a background thread behind a "please wait" dialog, then post the
 * server result to the caller's Handler with the given message code. Both need a Context that is a
 * BaseFragmentActivity.
 */
package com.zallalin.yuliao.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.model.Order;
import com.zallalin.yuliao.model.UserInfo;

public class WechatExchangeHelper {
    /**
     * When the target's sex is "0", wechatUnlocked is ignored for a current user whose sex is not
     * "0", and the target's wechatPermitted flag is used instead. When the target's sex is not
     * "0", only a current user whose sex is "0" and who is not the target gets any action; all
     * other cases return without doing anything.
     */
    public static void exchangeWechat(final Context context, final UserInfo user, final Handler handler, final int wechatWhat, final int contactWhat, String wechatUnlocked) {
        if ("0".equals(user.sex)) {
            // Viewing one's own profile only offers to fill in one's own WeChat ID.
            if (user.userId.equals(UserInfoHelper.currentUser.userId)) {
                DialogUtils.showCompleteWechatDialog(context, new DialogUtils.WechatInputListener() {

                    @Override
                    public void onInput(String input) {
                        // An empty entry is ignored, so no request is made and the Handler gets no
                        // message.
                        if (!TextUtils.isEmpty(input)) {
                            saveWechatId(context, input, handler, wechatWhat);
                        }
                    }

                });
            } else {
                if ("0".equals(UserInfoHelper.currentUser.sex)) {
                    // A current user whose sex is "0" must have a WeChat ID saved before any
                    // exchange; without one they are sent to the input dialog instead.
                    if (!TextUtils.isEmpty(UserInfoHelper.currentUser.wechatId)) {
                        if ("1".equals(wechatUnlocked)) {
                            fetchContactInfo(context, user, handler, contactWhat);
                        } else {
                            DialogUtils.showDoubleButtonDialog(context, true, null, new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The confirm button sends a chat message of type "8" to the
                                    // target; the other arguments are left empty.
                                    ChatHelper.sendTypedMessage(context, "8", "", user, "", "", "");
                                }
                            }, "提示", "是否发送与她互换微信号的请求", "取消", "发送");
                        }
                    } else {
                        DialogUtils.showDoubleButtonDialog(context, true, null, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                DialogUtils.showCompleteWechatDialog(context, new DialogUtils.WechatInputListener() {

                                    @Override
                                    public void onInput(String input) {
                                        if (!TextUtils.isEmpty(input)) {
                                            saveWechatId(context, input, handler, wechatWhat);
                                        }
                                    }
                                });
                            }
                        }, "提示", "必须先完善自己的微信才能与对方互换微信哦~", "取消", "完善微信");
                    }
                } else {
                    if ("1".equals(user.wechatPermitted)) {
                        fetchContactInfo(context, user, handler, contactWhat);
                    } else {
                        DialogUtils.showDoubleButtonDialog(context, true, null, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ChatHelper.sendTypedMessage(context, "8", "", user, "", "", "");
                            }
                        }, "提示", "是否发送与她互换微信号的请求", "取消", "发送");
                    }
                }
            }
        } else {
            // Both conditions must hold, so a current user whose sex is "1" never gets an action
            // here, and neither does the target themself.
            if (!user.userId.equals(UserInfoHelper.currentUser.userId)
                    && !"1".equals(UserInfoHelper.currentUser.sex)) {
                if ("0".equals(UserInfoHelper.currentUser.sex)) {
                    if (!TextUtils.isEmpty(UserInfoHelper.currentUser.wechatId)) {
                        if ("1".equals(wechatUnlocked)) {
                            fetchContactInfo(context, user, handler, contactWhat);
                        } else {
                            DialogUtils.showDoubleButtonDialog(context, true, null, new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ChatHelper.sendTypedMessage(context, "8", "", user, "", "", "");
                                }
                            }, "提示", "是否发送与她互换微信号的请求", "取消", "发送");
                        }
                    } else {
                        DialogUtils.showDoubleButtonDialog(context, true, null, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                DialogUtils.showCompleteWechatDialog(context, new DialogUtils.WechatInputListener() {

                                    @Override
                                    public void onInput(String input) {
                                        if (!TextUtils.isEmpty(input)) {
                                            saveWechatId(context, input, handler, wechatWhat);
                                        }
                                    }
                                });
                            }
                        }, "提示", "必须先完善自己的微信才能与对方互换微信哦~", "取消", "完善微信");

                    }
                }
            }
        }
    }


    /**
     * Public, unlike fetchContactInfo, so it can be called directly; the cast means context must
     * be a BaseFragmentActivity or a ClassCastException is thrown before the thread starts.
     */
    public static void saveWechatId(final Context context, final String wechatId, final Handler handler, final int what) {
        final AlertDialog dialog = DialogUtils.showTextDialog((BaseFragmentActivity) context, "请稍候...");
        new Thread(new Runnable() {

            @Override
            public void run() {
                final ApiResponse response = ApiService.bindWeChat(wechatId);
                if (handler != null) {
                    // The ApiResponse goes out as msg.obj whatever its code. It is queued before
                    // the UI update below, so code handling the message cannot count on
                    // currentUser.wechatId already holding the new ID.
                    handler.sendMessage(handler.obtainMessage(what, response));
                }

                ((BaseFragmentActivity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The ID is stored in both places only on code 1000; on failure the old
                        // values stay and only the dialog closes.
                        if (response.getCode() == 1000) {
                            UserInfoHelper.currentUser.wechatId = wechatId;
                            UserInfoHelper.ChatConstants.wechatId = wechatId;
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the result of getWxProgress for the target as msg.obj, possibly null, and leaves its
     * interpretation to the Handler's owner; the wait dialog is dismissed on the UI thread
     * afterwards.
     */
    private static void fetchContactInfo(final Context context, final UserInfo user, final Handler handler, final int what) {
        final AlertDialog dialog = DialogUtils.showTextDialog((BaseFragmentActivity) context, "请稍候...");
        new Thread(new Runnable() {

            @Override
            public void run() {
                final Order order = ApiService.getWxProgress(user.userId);
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(what, order));
                }

                ((BaseFragmentActivity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }

}
