/*
 * Shows one UserProfile, passed in the arguments under "extra_obj", as a show page with owner
 * header, cover image, praise count, three gift buttons and a share or delete entry. onCreateView
 * reads the profile, then onActivityCreated runs initViews before bindData, because bindData
 * writes into the views that initViews finds. Praise, gift and delete taps each start a background
 * thread that calls ShowApi and posts the ApiResponse to the shared handler. The handler updates
 * views on its own thread by message code: 1 praise, 2 top user names, 3 gift result, 5 end of the
 * gift combo, 6 delete result. The gift combo state in giftCount and lastGiftIndex lasts between
 * gift replies.
 */
package com.zallalin.yuliao.fragment.home.show;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ShowApi;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.fragment.BaseFragment;
import com.zallalin.yuliao.model.Gift;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.model.UserProfile;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.ChatHelper;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.ShareHelper;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.AnimLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 展示播放
 */
public class ShowPlayFragment extends BaseFragment implements View.OnClickListener {

    private ImageView headImage, praiseImage, sendImage, xImage, count1Image, count2Image;
    private View zoushenView,zouxinView,huangguaView,sendView;
    public ImageView coverImage;
    public ProgressBar videoBar;
    private TextView nameText, typeText, praiseCountText, titleText, sendText, huangguanText,zouxinText,zoushenText;
    private View shareView;
    private AnimLayout huangguaAnim,zouxinAnim,zoushenAnim;
    private List<AnimLayout> animLayouts;
    /**
     * Blocks overlapping praise requests: praise() clears it before starting the thread, and
     * handler what 1 sets it back whatever the reply.
     */
    private boolean praiseEnabled = true;
    private PraiseThread praiseThread;
    private FragmentActivity activity;
    /**
     * Fields of this profile are used as they stand: nickname is the id sent to every ShowApi
     * call, city is compared with selfId as the owner id, weight holds the praise count as a
     * decimal string, and job is "1" once praised.
     */
    private UserProfile video;
    /**
     * Built once in initViews from the profile and attached to every chat show message the handler
     * sends.
     */
    private UserInfo shareData;
    /**
     * loadingDialog is opened by deleteShow and closed by what 6; goldDialog is kept so a second
     * recharge dialog is not opened while one is showing.
     */
    private AlertDialog loadingDialog,goldDialog;

    private Animation scaleAnimation;
    private CloseListener closeListener;
    private View rootView;
    /**
     * Combo count drawn as digit images by showGiftEffect; what 5 resets it to 0.
     */
    private int giftCount = 0;
    /**
     * Gift index (1 to 3) of the last successful send, or -1 before any send.
     */
    private int lastGiftIndex = -1;
    /**
     * Indexed by a single decimal digit, so position n holds the image for n.
     */
    private int[] digitIconResIds = {R.drawable.icon_0, R.drawable.icon_1, R.drawable.icon_2, R.drawable.icon_3,
            R.drawable.icon_4, R.drawable.icon_5, R.drawable.icon_6, R.drawable.icon_7,
            R.drawable.icon_8, R.drawable.icon_9};
    /**
     * Read only by handler what 2, which needs at least three entries.
     */
    private List<Gift> topUsers;
    private ShowListener showListener;

    public void setCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public void setShowListener(ShowListener listener) {
        this.showListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_show_play,
                container, false);
        // The fragment must be created with arguments holding a UserProfile under "extra_obj";
        // initViews and bindData read video without a null check.
        video = (UserProfile) getArguments().getSerializable("extra_obj");
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // Order matters: bindData sets text and images on the views that initViews looks up.
        initViews();
        bindData();
    }

    private void initViews() {
        rootView.findViewById(R.id.Head_Image).setOnClickListener(this);
        rootView.findViewById(R.id.Close_Image).setOnClickListener(this);
        shareView = rootView.findViewById(R.id.Share_Image);
        shareView.setOnClickListener(this);
        huangguaView = rootView.findViewById(R.id.huanggua_view);
        zouxinView = rootView.findViewById(R.id.zouxin_view);
        zoushenView = rootView.findViewById(R.id.zoushen_view);
        huangguaView.setOnClickListener(this);
        zouxinView.setOnClickListener(this);
        zoushenView.setOnClickListener(this);
        rootView.findViewById(R.id.Praise_View).setOnClickListener(this);
        praiseImage = (ImageView)  rootView.findViewById(R.id.Praise_Image);
        praiseCountText = (TextView)  rootView.findViewById(R.id.Praise_Count_Text);
        huangguanText = (TextView)  rootView.findViewById(R.id.huangguan_text);
        zouxinText = (TextView) rootView.findViewById(R.id.zouxin_text);
        zoushenText = (TextView) rootView.findViewById(R.id.zoushen_text);
        videoBar = (ProgressBar) rootView.findViewById(R.id.video_bar);
        huangguaAnim = (AnimLayout)  rootView.findViewById(R.id.Huanggua_anim);
        zouxinAnim = (AnimLayout)  rootView.findViewById(R.id.Zouxin_anim);
        zoushenAnim = (AnimLayout)  rootView.findViewById(R.id.Zoushen_anim);
        // List order is the gift index minus one: handler what 3 calls animLayouts.get(index - 1),
        // so index 1 reaches huangguaAnim and index 3 reaches zoushenAnim.
        animLayouts = new ArrayList<AnimLayout>();
        animLayouts.add(huangguaAnim);
        animLayouts.add(zouxinAnim);
        animLayouts.add(zoushenAnim);

        headImage = (ImageView)  rootView.findViewById(R.id.Head_Image);
        nameText = (TextView)  rootView.findViewById(R.id.Name_Text);
        typeText = (TextView)  rootView.findViewById(R.id.Type_Text);
        titleText = (TextView)  rootView.findViewById(R.id.Title_Text);
        coverImage = (ImageView)  rootView.findViewById(R.id.Cover_Image);
        sendView = rootView.findViewById(R.id.Send_View);
        sendText = (TextView)  rootView.findViewById(R.id.Send_Text);
        sendImage = (ImageView)  rootView.findViewById(R.id.Send_Image);
        xImage = (ImageView)  rootView.findViewById(R.id.X_Image);
        count1Image = (ImageView)  rootView.findViewById(R.id.Count1_Image);
        count2Image = (ImageView)  rootView.findViewById(R.id.Count2_Image);
        headImage.setOnClickListener(this);

        shareData = new UserInfo();
        shareData.userId = video.city;
        shareData.nickname = video.signature;
        shareData.avatar = video.province;

        // Scales from 1.3 down to 1.0 over 200 ms, a short pop; fill-after is off, so each view
        // ends at its normal size.
        scaleAnimation = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setFillAfter(false);

        // Share is shown by default and hidden only when education is "1" and the show's city
        // differs from the current user's selfId; video.city must be non-null for that check.
        shareView.setVisibility(View.VISIBLE);

        if("1".equals(video.education) && !video.city.equals(UserInfoHelper.ChatConstants.selfId)){
            shareView.setVisibility(View.GONE);
        }
    }

    private void bindData() {
        ImageLoader.loadAvatar(getActivity(), video.province, headImage);
        nameText.setText(video.signature);
        typeText.setText(video.avatar);

        huangguaView.setVisibility(View.VISIBLE);
        zouxinView.setVisibility(View.VISIBLE);
        zoushenView.setVisibility(View.VISIBLE);
        // When isOneRegion is "0", all three gift buttons are hidden, so no gift can be sent from
        // this page.
        if("0".equals(UserInfoHelper.ChatConstants.isOneRegion)){
            huangguaView.setVisibility(View.GONE);
            zouxinView.setVisibility(View.GONE);
            zoushenView.setVisibility(View.GONE);
        }

        praiseCountText.setText(video.weight);
        // Any job value other than "1" shows the not-yet-praised icon.
        if ("1".equals(video.job)) {
            praiseImage.setImageResource(R.drawable.icon_praise2);
        } else {
            praiseImage.setImageResource(R.drawable.icon_praise1);
        }
        titleText.setText(video.height);
        ImageLoader.loadBigImage(activity, video.sex, coverImage);
        // tags is static on UserProfile, so every instance shares the same gift list; with fewer
        // than three entries, get throws, the empty catch stops filling, and labels already set
        // stay.
        if (UserProfile.tags != null) {
            try {
                huangguanText.setText(UserProfile.tags.get(0).name);
                zouxinText.setText(UserProfile.tags.get(1).name);
                zoushenText.setText(UserProfile.tags.get(2).name);
            } catch (Exception e) {
            }
        }
    }

    /**
     * index is 1-based (1 to 3); it travels in arg1 so handler what 3 can pick the matching
     * AnimLayout, tag price and banner.
     */
    private void sendGift(final String giftId, final int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = ShowApi.giftShow(getActivity(), video.nickname, giftId);
                Message message = new Message();
                message.what = 3;
                message.obj = response;
                message.arg1 = index;
                handler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.Close_Image) {
            if (this.closeListener != null) {
                this.closeListener.onClose();
            }
        } else if(id == R.id.Head_Image){
            UserInfoHelper.openUserPageByType(video.city,getActivity(), "0");
        } else if(id == R.id.Share_Image){
            // The share link is built from the show's nickname; the listener passed below runs
            // delete only when the current user owns the show.
            String url = String.format(ApiUrls.shareShowUrl, video.nickname);
            String content = String.format("%s的%s视频好美，一起去围观！",
                    video.signature, video.avatar);
            ShareHelper.showShareDialogWithListener(getActivity(), video.nickname, content ,video.height, url,video.city,video.sex,video.education, new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if(video.city.equals(UserInfoHelper.ChatConstants.selfId)){
                        deleteShow();
                    }
                }
            });
        } else if (id == R.id.Praise_View) {
            praise();
        } else if (id == R.id.huanggua_view) {
            // Gift taps are ignored while UserProfile.tags is null or lacks that gift.
            if(UserProfile.tags != null && UserProfile.tags.size() > 0) {
                // Tag position 0 pairs with index 1, matching animLayouts.get(index - 1) and the
                // banner text in showGiftEffect.
                sendGift(UserProfile.tags.get(0).id, 1);
            }
        } else if (id == R.id.zouxin_view) {
            if(UserProfile.tags != null && UserProfile.tags.size() > 1) {
                sendGift(UserProfile.tags.get(1).id, 2);
            }
        } else if (id == R.id.zoushen_view) {
            if(UserProfile.tags != null && UserProfile.tags.size() > 2) {
                sendGift(UserProfile.tags.get(2).id, 3);
            }
        }
    }

    /**
     * 删除视频
     */
    private void deleteShow(){
        // Opened before the thread starts and closed by handler what 6 whatever the result.
        loadingDialog = DialogUtils.showTextDialog(getActivity(), "请稍候...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = ShowApi.deleteShow(video.nickname);
                handler.sendMessage(handler.obtainMessage(6, response));
            }
        }).start();
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * replies from the worker threads are handled there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Reset first, so a failed or null reply still lets the user try again.
                praiseEnabled = true;
                if (msg.obj != null) {
                    ApiResponse response = (ApiResponse) msg.obj;
                    if (response.getCode() == 1000) {
                        // weight must parse as a decimal integer; for example "12" becomes "13"
                        // when praising and "11" when the other branch runs.
                        int weight = Integer.parseInt(video.weight);
                        // The reply's direction is taken from the local job flag: "0" means the
                        // praise just counted, so the icon, count and flag flip to praised, a
                        // broadcast goes out and a type "0" chat message is sent; any other job
                        // value reverses it.
                        if ("0".equals(video.job)) {
                            BroadcastUtils.sendAction(activity, "action_user_praise_show");

                            praiseImage.setImageResource(R.drawable.icon_praise2);
                            video.weight = (weight + 1) + "";

                            video.job = "1";
                            praiseCountText.setText(video.weight);

                            ChatHelper.sendShowMessage(activity,"0",video.nickname,video.sex,shareData,"","");

                        } else {
                            praiseImage.setImageResource(R.drawable.icon_praise1);
                            video.weight = (weight - 1) + "";

                            video.job = "0";
                            praiseCountText.setText(video.weight);
                        }
                    } else {
                        showToast(response.getMessage());
                    }
                } else {
                    showToast("连接服务器失败");
                }
            }else if(msg.what == 2){
                if(topUsers != null && topUsers.size()>=3) {
                    huangguanText.setText(topUsers.get(0).userName);
                    zouxinText.setText(topUsers.get(1).userName);
                    zoushenText.setText(topUsers.get(2).userName);
                }
            } else if (msg.what == 3) {
                // A JSON parse failure or an index with no matching tag or layout throws here, and
                // the empty catch ends handling of this reply silently.
                try {
                    if (msg.obj != null) {
                        int index = msg.arg1;
                        ApiResponse response = (ApiResponse) msg.obj;
                        if (response.getCode() == 1000) {
                            JSONObject jsonObject = new JSONObject(response.getInfo());
                            // earnycoin defaults to "0" when the reply lacks it.
                            String coin = CommonUtil.optString(jsonObject, "earnycoin", "0");
                            animLayouts.get(index - 1).addFloatingItem();
                            // Replacing any pending what 5 keeps the banner up while gifts keep
                            // arriving; gifts at 0 s and 1.5 s hide it at 3.5 s.
                            handler.removeMessages(5);
                            Message message = new Message();
                            message.what = 5;
                            handler.sendMessageDelayed(message, 2000);
                            // The chat message carries the gift index as its type, the gift's
                            // goldCoin from tags and the earned coin from the reply.
                            ChatHelper.sendShowMessage(activity,index+"",video.nickname,video.sex,shareData,UserProfile.tags.get(index-1).goldCoin,coin);

                            // The same gift again extends the combo, a different one restarts it,
                            // so sends of 1, 1, 2 show 1, 2, 1; after what 5 resets giftCount to
                            // 0, the same gift continues from 0 and shows 1.
                            if(lastGiftIndex != index){
                                giftCount = 1;
                            }else{
                                giftCount++;
                            }
                            lastGiftIndex = index;
                            sendView.setVisibility(View.VISIBLE);
                            showGiftEffect(index);


                        }else if(response.getCode() == 2005){
                            // Code 2005 opens the recharge dialog rather than a toast, with
                            // shorter text when isOneRegion is "0".
                            String message = "金币不足，赠送礼物失败，\n请充值后再试";
                            if("0".equals(UserInfoHelper.ChatConstants.isOneRegion)){
                                message = "金币不足，互动失败。";
                            }
                            if (goldDialog == null || !goldDialog.isShowing()) {
                                goldDialog =   DialogUtils.showRechargeDialog(getActivity(), message,"GoldPageFromShow");
                            }
                        }
                        else{
                            showToast(response.getMessage());
                        }
                    } else {
                        showToast("连接服务器失败");
                    }
                }catch (Exception e){

                }
            } else if (msg.what == 5) {
                // Fires 2 seconds after the last successful gift; lastGiftIndex is left as it is.
                giftCount = 0;
                sendView.setVisibility(View.GONE);
            } else if(msg.what == 6){
                // The wait dialog opened by deleteShow is closed before the result is shown,
                // whatever the outcome.
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                if (msg.obj != null) {
                    ApiResponse response = (ApiResponse) msg.obj;
                    if (response.getCode() == 1000) {
                        showToast("删除成功");
                        BroadcastUtils.sendAction(activity, "action_user_delet_show");
                    } else {
                        showToast(response.getMessage());
                    }
                } else {
                    showToast("连接服务器失败");
                }
            }
        }
    };

    /**
     * Pending messages are removed, including the delayed what 5. A reply still in flight arrives
     * later, so the handler reaches the activity through the activity field, not getActivity().
     */
    @Override
    public void onDestroy() {
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(6);
        handler.removeMessages(5);
        super.onDestroy();
    }

    private void praise() {
        //已赞过或点赞请求未返回时，不再发起点赞
        if (praiseEnabled && video != null && !"1".equals(video.job)) {
            praiseEnabled = false;
            praiseThread = new PraiseThread();
            praiseThread.start();
        }
    }

    /**
     * Splits the combo count into two digit images. For example, 23 gives tens 2 and ones 3, and 7
     * gives tens 0, so only the ones digit shows. digitIconResIds has ten entries, so only counts
     * from 0 to 99 map to a digit image.
     */
    private void showGiftEffect(int index) {
        int tens = giftCount / 10;
        int ones = giftCount - tens * 10;
        if (tens == 0) {
            count1Image.setVisibility(View.GONE);
        } else {
            count1Image.setVisibility(View.VISIBLE);
            count1Image.setImageResource(digitIconResIds[tens]);
        }
        count2Image.setImageResource(digitIconResIds[ones]);

        // Any other index leaves the previous banner text and icon in place.
        if (index == 1) {
            sendText.setText("大黄瓜要不要?");
            sendImage.setImageResource(R.drawable.icon_show_hg);
        } else if (index == 2) {
            sendText.setText("你的秀太走心了");
            sendImage.setImageResource(R.drawable.icon_show_xin);
        } else if (index == 3) {
            sendText.setText("小雨伞表示很想你");
            sendImage.setImageResource(R.drawable.icon_show_tao);
        }

        // One Animation object is shared by up to three views; cancelling first makes a quick next
        // gift restart the pop from 1.3.
        scaleAnimation.cancel();
        xImage.startAnimation(scaleAnimation);
        if (tens != 0) {
            count1Image.startAnimation(scaleAnimation);
        }
        count2Image.startAnimation(scaleAnimation);
    }

    class PraiseThread extends Thread {
        private String praiseType;

        @Override
        public void run() {
            super.run();
            // praise() cleared the flag on the main thread; handler what 1 sets it back to true.
            praiseType = "1";
            // praiseType is "1" on every request; praise() only starts this thread while job is
            // not "1".
            ApiResponse response = ShowApi.setShowAction(video.nickname, praiseType);
            handler.sendMessage(handler.obtainMessage(1, response));
        }
    }

    /**
     * Invoked when Close_Image is tapped; with no listener set, the tap does nothing.
     */
    public interface CloseListener {
        void onClose();
    }

    public interface ShowListener{
    }

}
