/*
 * Shows the current user's level page in one of two styles chosen from the static user type:
 * member ("1") or charm (any other value). onCreate binds the views and applies the style before
 * starting a LoadVipTask. The task's result, on the main thread, either fills the level icons,
 * progress and action button through showVipInfo or shows the server message as a toast. The
 * action button opens a top-up screen or a selfie check depending on the type, and the charm style
 * also offers a tips dialog. vipType is read once at creation and drives every branch afterwards.
 */
package com.zallalin.yuliao.activity.info;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.leftmenu.MyMoneyActivity;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.model.GoldInfo;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;

public class VipCenterActivity extends BaseFragmentActivity implements View.OnClickListener {
    private TitleLayout titleLayout;
    private ImageView bgImage;
    private TextView vipText;
    private ImageView vipImage, vipImage1, vipImage2;
    private TextView updateText;
    private ProgressBar progressBar;
    private TextView distanceText;
    private View vipView1, vipView2;
    private TextView tipsText, explainText;

    /**
     * Title, style, icons and showVipInfo test for "1", while onClick tests for "0", so any third
     * value gets the charm visuals but the MyMoneyActivity button target and no tips dialog.
     */
    private String vipType;    // 1=会员，0=魅力

    private LoadVipTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty_center);

        vipType = UserInfoHelper.ChatConstants.userType;

        initViews();
        // Must follow initViews because it writes to the views that method binds.
        applyTypeStyle();

        loadTask = new LoadVipTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        if(loadTask != null){
            // cancel(true) keeps onPostExecute from running if the task is still pending, so
            // showResult does not touch views after destroy.
            loadTask.cancel(true);
        }
    }

    private void initViews(){
        titleLayout = findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);

        String title = "1".equals(vipType) ? "会员中心" : "魅力中心";
        titleLayout.setTitle(title);

        bgImage = findViewById(R.id.Bg_Image);
        vipText = findViewById(R.id.Vip_Text);
        vipImage = findViewById(R.id.Vip_Image);
        updateText = findViewById(R.id.Update_Text);
        vipImage1 = findViewById(R.id.Vip_Image1);
        vipImage2 = findViewById(R.id.Vip_Image2);
        progressBar = findViewById(R.id.Progress_Bar);
        distanceText = findViewById(R.id.Distance_Text);
        vipView1 = findViewById(R.id.Vip_View1);
        vipView2 = findViewById(R.id.Vip_View2);
        tipsText = findViewById(R.id.Tips_Text);
        explainText = findViewById(R.id.Explian_Text);

        tipsText.setOnClickListener(this);
        updateText.setOnClickListener(this);
    }

    private void applyTypeStyle(){
        if("1".equals(vipType)){
            // Only the styling is set here; the progress value, icons and button text wait for the
            // loaded data.
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_vip));
            bgImage.setImageResource(R.drawable.bg_vip_update);
            vipView1.setVisibility(View.VISIBLE);
            vipView2.setVisibility(View.GONE);
            tipsText.setVisibility(View.GONE);
        } else {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_beauty));
            bgImage.setImageResource(R.drawable.bg_beauty_update);
            vipView1.setVisibility(View.GONE);
            vipView2.setVisibility(View.VISIBLE);
            tipsText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The tips dialog opens only in charm mode; in member mode applyTypeStyle has already
        // hidden tipsText.
        if (id == R.id.Tips_Text) {
            if("0".equals(vipType)){
                showTipsDialog(this);
            }
        } else if (id == R.id.Update_Text) {
            if("0".equals(vipType)){
                openPage(SelfieCheckActivity.class);
            } else {
                openPage(MyMoneyActivity.class);
            }
        }
    }

    private class LoadVipTask extends AsyncTask<Void, Void, GoldInfo> {
        @Override
        protected GoldInfo doInBackground(Void... params) {
            return fetchVipInfo(params);
        }

        @Override
        protected void onPostExecute(GoldInfo result) {
            showResult(result);
        }

        protected GoldInfo fetchVipInfo(Void... params){
            // Runs on the background thread and passes the activity as the context.
            return ApiService.fetchGoldInfo(VipCenterActivity.this);
        }

        /**
         * goldInfo must be non-null, and code 1000 is the only value treated as success.
         */
        protected void showResult(final GoldInfo goldInfo){
            super.onPostExecute(goldInfo);

            if(goldInfo.getCode() == 1000){
                showVipInfo(goldInfo);
            } else {
                showToast(goldInfo.getMessage());
            }
        }
    }

    /**
     * First resets the shared views to the "has a level" state (dark 17sp label, level icon and
     * button shown, explanation hidden), then the branch for vipType overrides what differs, so a
     * repeated call does not keep an earlier override.
     */
    private void showVipInfo(GoldInfo goldInfo){
        vipText.setTextColor(Color.parseColor("#333333"));
        vipText.setTextSize(17);
        vipText.setText("VIP等级:");
        vipImage.setVisibility(View.VISIBLE);
        distanceText.setText(goldInfo.distance);
        updateText.setVisibility(View.VISIBLE);
        explainText.setVisibility(View.GONE);

        if("1".equals(vipType)){
            // Level "0" replaces the label with the not-VIP message and hides the level icon while
            // keeping its space (INVISIBLE).
            if("0".equals(goldInfo.vipLevel)){
                vipText.setText("您还不是VIP，无法享受VIP特权");
                vipText.setTextColor(Color.parseColor("#999999"));
                vipText.setTextSize(15);
                vipImage.setVisibility(View.INVISIBLE);
            }
            setLevelIcon(vipImage, goldInfo.vipLevel);
            setLevelIcon(vipImage1, goldInfo.vipLevel);
            // The next level is parsed as an integer, so vipLevel must be numeric; at level "8"
            // the next value "9" has no icon, and vipImage2 keeps whatever it showed before.
            setLevelIcon(vipImage2, "" + (Integer.parseInt(goldInfo.vipLevel) + 1));

            float value = Float.parseFloat(goldInfo.vipValue);
            float nextValue = Float.parseFloat(goldInfo.nextLevelValue);
            // The progress percent is truncated: value 30 with nextLevelValue 120 gives 30 / 120 *
            // 100 = 25.
            int progress = (int)(value/nextValue*100);
            progressBar.setProgress(progress);
            updateText.setBackgroundResource(R.drawable.bg_trans_line_yellow_5);
            updateText.setText("快速成长");
            // For non-members this replaces the "快速成长" text set just above.
            if("0".equals(goldInfo.vipLevel)){
                updateText.setText("成为VIP");
            }
        } else {
            if("0".equals(goldInfo.charmLevel)){
            }
            setLevelIcon(vipImage, goldInfo.charmLevel);
            setLevelIcon(vipImage1, goldInfo.charmLevel);
            // Same next-level rule as the member branch, using charmLevel instead.
            setLevelIcon(vipImage2, "" + (Integer.parseInt(goldInfo.charmLevel) + 1));

            float value = Float.parseFloat(goldInfo.charmValue);
            float nextValue = Float.parseFloat(goldInfo.nextLevelValue);
            int progress = (int)(value/nextValue*100);
            progressBar.setProgress(progress);

            // The explanation appears only when the server sent non-empty text; otherwise it stays
            // hidden from the reset above.
            if(!TextUtils.isEmpty(goldInfo.explain)){
                explainText.setVisibility(View.VISIBLE);
                explainText.setText(goldInfo.explain);
            }

            // In charm mode the button stays hidden unless needAuth is "1". In that case it
            // becomes a pink "去认证" button, the explanation is hidden again and the label switches
            // to the not-authenticated message.
            updateText.setVisibility(View.INVISIBLE);
            if("1".equals(goldInfo.needAuth)){
                updateText.setText("去认证");
                updateText.setTextColor(Color.parseColor("#F47281"));
                updateText.setBackgroundResource(R.drawable.bg_trans_line_pink_5);
                updateText.setVisibility(View.VISIBLE);
                explainText.setVisibility(View.INVISIBLE);
                vipText.setText("您还没有认证，无法继续提升等级");
                vipText.setTextColor(Color.parseColor("#999999"));
                vipText.setTextSize(15);
            }
        }
    }

    /**
     * The icon table is picked by vipType, not by the kind of level passed. Only the strings "0"
     * to "8" map to an icon; any other value, including null, leaves the ImageView unchanged.
     */
    private void setLevelIcon(ImageView imageView, String level){
        int[] vipIcons = new int[]{
                R.drawable.icon_v0_a,
                R.drawable.icon_v1_a,
                R.drawable.icon_v2_a,
                R.drawable.icon_v3_a,
                R.drawable.icon_v4_a,
                R.drawable.icon_v5_a,
                R.drawable.icon_v6_a,
                R.drawable.icon_v7_a,
                R.drawable.icon_v8_a
        };

        int[] beautyIcons = new int[]{
                R.drawable.icon_m0_a,
                R.drawable.icon_m1_a,
                R.drawable.icon_m2_a,
                R.drawable.icon_m3_a,
                R.drawable.icon_m4_a,
                R.drawable.icon_m5_a,
                R.drawable.icon_m6_a,
                R.drawable.icon_m7_a,
                R.drawable.icon_m8_a
        };
        if("1".equals(vipType)){
            if("0".equals(level)){
                imageView.setImageResource(vipIcons[0]);
            } else if("1".equals(level)){
                imageView.setImageResource(vipIcons[1]);
            } else if("2".equals(level)){
                imageView.setImageResource(vipIcons[2]);
            } else if("3".equals(level)){
                imageView.setImageResource(vipIcons[3]);
            } else if("4".equals(level)){
                imageView.setImageResource(vipIcons[4]);
            } else if("5".equals(level)){
                imageView.setImageResource(vipIcons[5]);
            } else if("6".equals(level)){
                imageView.setImageResource(vipIcons[6]);
            } else if("7".equals(level)){
                imageView.setImageResource(vipIcons[7]);
            } else if("8".equals(level)){
                imageView.setImageResource(vipIcons[8]);
            }
        } else {
            if("0".equals(level)){
                imageView.setImageResource(beautyIcons[0]);
            } else if("1".equals(level)){
                imageView.setImageResource(beautyIcons[1]);
            } else if("2".equals(level)){
                imageView.setImageResource(beautyIcons[2]);
            } else if("3".equals(level)){
                imageView.setImageResource(beautyIcons[3]);
            } else if("4".equals(level)){
                imageView.setImageResource(beautyIcons[4]);
            } else if("5".equals(level)){
                imageView.setImageResource(beautyIcons[5]);
            } else if("6".equals(level)){
                imageView.setImageResource(beautyIcons[6]);
            } else if("7".equals(level)){
                imageView.setImageResource(beautyIcons[7]);
            } else if("8".equals(level)){
                imageView.setImageResource(beautyIcons[8]);
            }
        }
    }

    private AlertDialog showTipsDialog(Context context) {
        // The dialog is shown before its window is changed because AlertDialog installs its own
        // layout when first shown; setting the content afterwards replaces that layout with
        // dialog_tips.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        Window window = dialog.getWindow();
        // 设置宽度
        WindowManager.LayoutParams lp = window.getAttributes();
        // A full-width, wrap-content window with a transparent background lets dialog_tips supply
        // the whole visible frame.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(R.layout.dialog_tips);
        // Only Cancel_View is wired; the back key and touches outside also dismiss the dialog
        // because of the two cancel settings above.
        window.findViewById(R.id.Cancel_View).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
