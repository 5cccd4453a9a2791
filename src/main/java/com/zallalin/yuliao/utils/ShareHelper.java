/*
 * Sends share requests through the WeChat open SDK and shows dialogs for choosing between a chat
 * share and a timeline share. Static fields hold the title, description and URL of the next
 * web-page share. shareApp and the two dialog builders write them and sendWebPage reads them, so
 * they must be set before sendWebPage runs. Each request gets a transaction id made of a prefix
 * and the send time, stored in one public static field per kind of share. All the dialogs share
 * one static dialog field, so opening one cancels any that is still showing. The two report
 * methods post to the server on background threads.
 */
package com.zallalin.yuliao.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;
import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class ShareHelper {

    /**
     * These are the defaults for the app-invite share; shareApp restores them because the dialog
     * methods overwrite them.
     */
    private static String shareTitle = "遇聊-遇见聊得来的你";
    private static String shareDescription = "在线一对一真实交友神器，随时随地勾搭新朋友";
    /**
     * The URL embeds the current user's id when the class is first loaded, so
     * UserInfoHelper.currentUser must be set by then; shareApp rebuilds it at share time.
     */
    private static String shareUrl = String.format("http://invite.example/invite!index.htm?userid=%s", UserInfoHelper.currentUser.userId);
    /**
     * All three dialog builders use this single dialog and cancel it if it is showing before they
     * create a new one.
     */
    private static AlertDialog dialog;
    /**
     * Holds the show id of the latest dialog share, which reportShowShare sends to the server.
     */
    private static String currentShowId;
    /**
     * These hold the ids of the last dialog web-page share, the last app web-page share and the
     * last image share, each a prefix plus the send time in milliseconds.
     */
    public static String showShareId = "";
    public static String shareUtilId = "";
    public static String yuliaoShareId = "";

    public static void shareApp(Context context, int scene) {
        // Resetting the texts undoes any values left by an earlier dialog share.
        shareTitle = "遇聊-遇见聊得来的你";
        shareDescription = "在线一对一真实交友神器，随时随地勾搭新朋友";
        shareUrl = String.format("http://invite.example/invite!index.htm?userid=%s", UserInfoHelper.currentUser.userId);

        // Passing false files the transaction id under shareUtilId, and a null bitmap makes the
        // bundled logo the thumbnail.
        sendWebPage(context, scene, false, null);
    }

    public static void sendWebPage(Context context, int scene, boolean showShare,
                                   Bitmap bmp) {
        // Every web-page share, from any entry point, is logged as the ShareApp analytics event.
        com.umeng.analytics.MobclickAgent.onEvent(context, "ShareApp");
        // A new API object is created and registered on every call rather than being kept.
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
        WXWebpageObject webpage = new WXWebpageObject();
        // The page data comes from the static fields rather than from parameters, so the last
        // caller to set them decides what is sent.
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareTitle;
        msg.description = shareDescription;
        // With no bitmap the bundled logo is decoded, so both branches end up setting a thumbnail.
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_share);
            msg.setThumbImage(bmp);
        } else {
            msg.setThumbImage(bmp);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Dialog shares record their id in showShareId and other shares in shareUtilId; for
        // example, a send at 1000 ms yields ShareUtil1000.
        if (showShare) {
            showShareId = "ShareShow" + System.currentTimeMillis();
            req.transaction = showShareId;
        } else {
            shareUtilId = "ShareUtil" + System.currentTimeMillis();
            req.transaction = shareUtilId;
        }
        req.message = msg;
        // Scene 0 sends to a chat session, and any other value, not only 1, sends to the timeline.
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    /**
     * Sends the bundled share_app picture as an image message instead of a web page, with the logo
     * encoded to PNG bytes as the thumbnail; the static texts are not used.
     */
    public static void shareAppImage(Context context, int scene) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");

        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_app);
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_share2);
        byte[] appdata = CommonUtil.bitmapToPng(bitmap, true);
        msg.thumbData = appdata;

        // Both bitmaps are recycled once the image object and the thumbnail bytes have been built
        // from them, before the request is sent.
        bmp.recycle();
        bitmap.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The id here is SHARE_YULIAO plus the send time.
        yuliaoShareId = "SHARE_YULIAO" + System.currentTimeMillis();
        req.transaction = yuliaoShareId;
        req.message = msg;
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    /**
     * 显示分享选项弹窗
     *
     * @param context
     */
    public static void showShareDialog(final Context context, final String showId,
                                       final String shareTitle, final String shareDescription, final String shareUrl,
                                       final String imageUrl) {
        // The image is fetched off the UI thread because get() blocks; the dialog is then posted
        // back to the UI thread. The context must be a BaseFragmentActivity for that cast. A failed
        // image load still shows the dialog, with no image; any other failure shows none.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 获取分享图像
                    final Bitmap bitmap = loadShareImage(context, imageUrl);
                    ((BaseFragmentActivity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showShareDialogWithImage(context, showId, shareTitle,
                                    shareDescription, shareUrl, bitmap);
                        }
                    });
                } catch (Exception e) {
                }

            }
        }).start();
    }

    /** The share image, fetched blocking; null when it fails to load, and sendWebPage then uses the bundled logo. */
    private static Bitmap loadShareImage(Context context, String imageUrl) {
        try {
            // The image is center-cropped to 300 by 300 pixels.
            return Glide.with(context)
                    .load(imageUrl).asBitmap().centerCrop()
                    .into(300, 300).get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the show id and texts in the static fields that sendWebPage and reportShowShare read,
     * then shows a bottom sheet whose two buttons send the page to a chat or the timeline with the
     * loaded image as thumbnail.
     */
    private static void showShareDialogWithImage(final Context context, final String showId,
                                                 String shareTitle, String shareDescription, String shareUrl,
                                                 final Bitmap bitmap) {
        ShareHelper.currentShowId = showId;
        ShareHelper.shareTitle = shareTitle;
        ShareHelper.shareDescription = shareDescription;
        ShareHelper.shareUrl = shareUrl;

        // Cancelling any dialog still showing keeps a single open dialog tied to the shared field.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // After show() the window is resized to full width and content height and pinned to the
        // bottom.
        dialog.show();
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams params = mWindow.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindow.setAttributes(params);
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setContentView(R.layout.dialog_share);

        mWindow.findViewById(R.id.Cancel_View).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        mWindow.findViewById(R.id.Share_WeChat_Friends).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Passing true files the id under showShareId; scene 0 is a chat and 1 is the
                // timeline.
                sendWebPage(context, 0, true, bitmap);
            }
        });

        mWindow.findViewById(R.id.Share_WeChat_Circles).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendWebPage(context, 1, true, bitmap);
            }
        });
    }

    /**
     * 显示分享选项弹窗
     */
    public static void showShareDialogWithListener(final Context context, final String showId,
                                                   final String shareTitle, final String shareDescription, final String shareUrl,
                                                   final String ownerId, final String imageUrl, final String disableShare, final View.OnClickListener listener) {
        // Same background image fetch as showShareDialog, but the result opens the options dialog
        // with a report or delete action. Errors are handled in the same way.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 获取分享图像
                    final Bitmap bitmap = loadShareImage(context, imageUrl);
                    ((BaseFragmentActivity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showShareOptionsDialog(context, showId, shareTitle,
                                    shareDescription, shareUrl, ownerId, bitmap, disableShare, listener);
                        }
                    });
                } catch (Exception e) {
                }

            }
        }).start();
    }

    /**
     * Uses the same setup as showShareDialogWithImage but with the dialog_show_share layout, which
     * adds a report view plus an extra image and label that depend on whether the current user
     * owns the item.
     */
    private static void showShareOptionsDialog(final Context context, final String showId,
                                        String shareTitle, String shareDescription, String shareUrl,
                                        String ownerId, final Bitmap bitmap, String disableShare,
                                        final View.OnClickListener listener) {
        ShareHelper.currentShowId = showId;
        ShareHelper.shareTitle = shareTitle;
        ShareHelper.shareDescription = shareDescription;
        ShareHelper.shareUrl = shareUrl;

        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams params = mWindow.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindow.setAttributes(params);
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setContentView(R.layout.dialog_show_share);

        View shareFriendsView = mWindow.findViewById(R.id.Share_Friend_View);
        shareFriendsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendWebPage(context, 0, true, bitmap);
            }
        });
        View shareCircleView = mWindow.findViewById(R.id.Share_Circle_View);
        shareCircleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendWebPage(context, 1, true, bitmap);
            }
        });
        // The share buttons are shown first and then hidden only when disableShare is exactly "1";
        // any other value, including null, leaves them showing.
        shareFriendsView.setVisibility(View.VISIBLE);
        shareCircleView.setVisibility(View.VISIBLE);
        if ("1".equals(disableShare)) {
            shareFriendsView.setVisibility(View.GONE);
            shareCircleView.setVisibility(View.GONE);
        }

        View shareReportView = mWindow.findViewById(R.id.Share_Report_View);
        // Closes the dialog, then forwards the click to the caller's listener with the tapped view
        // as argument.
        shareReportView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        mWindow.findViewById(R.id.Cancel_View).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dialog.dismiss();
            }
        });

        ImageView extraImage = (ImageView) mWindow.findViewById(R.id.Extra_Image);
        TextView extraText = (TextView) mWindow.findViewById(R.id.Extra_Text);

        // ownerId must not be null here. For another user's item the extra entry gets the report
        // icon and label, and the report view turns INVISIBLE but keeps its space. For the user's
        // own item it gets the delete icon and label, and the report view is visible.
        if (!ownerId.equals(UserInfoHelper.currentUser.userId)) {    // 别人的秀
            extraImage.setImageResource(R.drawable.icon_share_report);
            extraText.setText("举报");
            shareReportView.setVisibility(View.INVISIBLE);
        } else {    // 自己的秀
            extraImage.setImageResource(R.drawable.icon_share_delet);
            extraText.setText("删除");
            shareReportView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 汇报秀分享
     */
    public static void reportShowShare() {
        // Skipped when showShareReported is "1". Otherwise currentShowId, set by the last dialog
        // share and null if none has been shown, is posted on a new thread and the reply is
        // ignored.
        if (!"1".equals(UserInfoHelper.currentUser.showShareReported)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String url = ApiUrls.shareShowEndUrl;
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("showid", currentShowId);
                    CommonUtil.postEncrypted(url,
                            params);
                }
            }).start();
        }
    }

    /**
     * 汇报应用分享完成
     */
    public static void reportAppShare() {
        // Uses the same guard with appShareReported; the request carries an empty map and its
        // parsed reply is not kept.
        if (!"1".equals(UserInfoHelper.currentUser.appShareReported)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ApiResponse.fromJson(CommonUtil
                            .postEncrypted(ApiUrls.finishShareUrl,
                                    new HashMap<String, Object>()));
                }
            }).start();
        }
    }

    /**
     * 显示分享图标选项弹窗
     *
     * @param context
     */
    public static void showShareChooser(final Context context) {
        // Shows a centered dialog whose two buttons send the app picture through shareAppImage, to
        // a chat (0) or the timeline (1); like the others it replaces any open dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams params = mWindow.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindow.setAttributes(params);
        mWindow.setGravity(Gravity.CENTER);

        mWindow.setContentView(R.layout.dialog_with_draw);
        mWindow.findViewById(R.id.Cancel_View).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dialog.dismiss();
            }
        });

        mWindow.findViewById(R.id.share_friends).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dialog.dismiss();
                shareAppImage(context, 0);
            }
        });
        mWindow.findViewById(R.id.share_circle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dialog.dismiss();
                shareAppImage(context, 1);
            }
        });

    }


}
