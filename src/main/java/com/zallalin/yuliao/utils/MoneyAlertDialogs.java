/*
 * Shows one-time reward dialogs after login and remembers in preferences, per user, whether each
 * has been shown. After each dialog it may show a red packet prompt once. The female path decides
 * locally: it saves the user's flag and shows a dialog that links to a web page. The male path
 * asks the server on a background thread and passes the answer through a static handler. It then
 * shows an image chosen by the reward count and saves the flag once the count reaches three. Every
 * path ends in the same red packet check, which reads UserInfoHelper.currentUser and one global
 * preference key.
 */
package com.zallalin.yuliao.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.web.MakeMomeyWebViewActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;

import org.json.JSONObject;

public class MoneyAlertDialogs {

    public static void showFemaleMoneyAlert(final Context context, final String userId) {
        // The key ends with the user id, so user "42" reads "female_money_alert42"; any non-empty
        // stored value means the alert was already shown.
        String femaleShowed = PreferenceUtils.getConfig(context, FEMALE_MONEY_ALERT + userId, "");
        if (!TextUtils.isEmpty(femaleShowed)) {
            // When the alert is skipped, the red packet prompt is offered here instead of after a
            // cancel. Its key has no user suffix, so once it has been saved the prompt is skipped
            // for every user.
            if ("1".equals(UserInfoHelper.currentUser.redPacketSwitch)
                    && TextUtils.isEmpty(PreferenceUtils.getConfig(context, HONGBAO_TIPS_ALERT, ""))) {
                DialogUtils.showRedPacketPrompt(context);
                PreferenceUtils.saveConfig(context, HONGBAO_TIPS_ALERT, "1");
            }
            return;
        }
        // The flag is saved before the dialog appears, so the alert counts as shown however the
        // dialog later ends.
        PreferenceUtils.saveConfig(context, FEMALE_MONEY_ALERT + userId, "1");

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // The window is sized and given its layout only after show(), so the custom content
        // replaces what the dialog sets up when it is shown.
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
        window.setContentView(R.layout.dialog_login_alert);
        window.findViewById(R.id.open_miji_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss() fires the cancel listener below, so the red
                // packet check also runs when the user follows the link.
                dialog.cancel();
                Intent intent = new Intent(context, MakeMomeyWebViewActivity.class);
                context.startActivity(intent);
            }
        });
        window.findViewById(R.id.img_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // Back, touch outside, the image and the link all cancel the dialog, so this listener is
        // the one place where the red packet prompt follows the alert.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if ("1".equals(UserInfoHelper.currentUser.redPacketSwitch)
                        && TextUtils.isEmpty(PreferenceUtils.getConfig(context, HONGBAO_TIPS_ALERT, ""))) {
                    DialogUtils.showRedPacketPrompt(context);
                    PreferenceUtils.saveConfig(context, HONGBAO_TIPS_ALERT, "1");
                }
            }
        });
    }

    /**
     * Unlike the female check, the per-user flag is set only once the server reports a count of
     * three or more, so each call before then asks the server again.
     */
    public static void checkMaleMoneyAlert(final Context context, final String userId) {
        String maleShowed = PreferenceUtils.getConfig(context, MALE_MONEY_ALERT + userId, "");
        if (!TextUtils.isEmpty(maleShowed)) {
            if ("1".equals(UserInfoHelper.currentUser.redPacketSwitch)
                    && TextUtils.isEmpty(PreferenceUtils.getConfig(context, HONGBAO_TIPS_ALERT, ""))) {
                DialogUtils.showRedPacketPrompt(context);
                PreferenceUtils.saveConfig(context, HONGBAO_TIPS_ALERT, "1");
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request runs off the calling thread because it is a network call; it sends
                // no parameters.
                String result = CommonUtil.postEncrypted(ApiUrls.firstSendGoldUrl, null);
                final ApiResponse ar = ApiResponse.fromJson(result);
                // Only code 1000 is handled. Any other code, or a failure while parsing, leaves
                // the flag unset, so the next call retries.
                if (ar.getCode() == 1000) {
                    try {
                        final JSONObject firstSendGold = new JSONObject(ar.getInfo());
                        final String isShow = CommonUtil.optString(firstSendGold, "isshow", "0");
                        final String goldCounts = CommonUtil.optString(firstSendGold, "goldcounts", "0");
                        // Dialog and preference work is handed to the static handler instead of
                        // running on the network thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if ("1".equals(isShow)) {
                                    showMaleMoneyAlert(context, goldCounts);
                                }
                                // Stop checking once the reward has been given three times
                                if (Integer.parseInt(goldCounts) >= 3) {
                                    PreferenceUtils.saveConfig(context, MoneyAlertDialogs.MALE_MONEY_ALERT + userId, "1");
                                }
                            }
                        });
                    } catch (Exception e) {}
                }
            }
        }).start();
    }

    /**
     * The handler is used only through post(); handleMessage is empty.
     */
    static Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * goldCounts selects the image: "3" gives the third, "2" the second, and anything else,
     * including the default "0", gives the first.
     */
    private static void showMaleMoneyAlert(final Context context, String goldCounts) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
        window.setContentView(R.layout.dialog_login_alert2);
        ImageView alertImg = (ImageView) window.findViewById(R.id.alert_img);
        if ("3".equals(goldCounts)) {
            alertImg.setImageResource(R.drawable.login_alert_male3);
        } else if ("2".equals(goldCounts)) {
            alertImg.setImageResource(R.drawable.login_alert_male2);
        } else {
            alertImg.setImageResource(R.drawable.login_alert_male1);
        }
        window.findViewById(R.id.yes_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // Same red packet check as the female dialog, so it also runs when the dialog is closed by
        // back or touch outside.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if ("1".equals(UserInfoHelper.currentUser.redPacketSwitch)
                        && TextUtils.isEmpty(PreferenceUtils.getConfig(context, HONGBAO_TIPS_ALERT, ""))) {
                    DialogUtils.showRedPacketPrompt(context);
                    PreferenceUtils.saveConfig(context, HONGBAO_TIPS_ALERT, "1");
                }
            }
        });
    }

    /**
     * The first two keys are prefixes completed with a user id; HONGBAO_TIPS_ALERT is used as is,
     * so one value serves all users.
     */
    private static final String FEMALE_MONEY_ALERT = "female_money_alert";
    private static final String MALE_MONEY_ALERT = "male_money_alert";
    private static final String HONGBAO_TIPS_ALERT = "hongbao_tips";
}
