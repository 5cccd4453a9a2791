/*
 * Shows invite-sharing earnings in a list: a header with share buttons, counters and claim buttons
 * sits above rows of invited users. ShareInfoTask fetches a Detail summary on the AsyncTask thread
 * pool, and on code 1000 applyShareInfo fills both the counters and the adapter. Pull-to-refresh
 * and a successful claim rerun the same load. Claiming calls receiveInviteCoins on a new thread
 * and reports through the handler, which quotes the claimable amount still shown in enableCoinText
 * before reloading. The coin unit is Y币 for userType "0" and 金币 for other users.
 */
package com.zallalin.yuliao.activity.money;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.model.Detail;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.ShareHelper;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends BaseFragmentActivity implements OnClickListener {

    private TitleLayout          titleLayout;
    private TwinklingRefreshLayout   refreshLayout;
    private ListView listView;
    private View headerView;

    private ShareAdapter adapter;
    private View firstDividerView, secondDividerView;
    private TextView shareCountText, coinText, enableCoinText;
    private TextView allCountText, allCoinText, noDataText;
    private TextView flagText1, flagText2,flagText3;

    /**
     * The last started load, kept so loadShareData can skip starting a second one while this one
     * is RUNNING.
     */
    private ShareInfoTask       shareTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        initViews();
    }

    private void initViews() {
        titleLayout = (TitleLayout) findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);

        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);
        // Only pull-down refresh is used; the whole list comes in one request with no paging.
        refreshLayout.setEnableLoadmore(false);
        
        listView = (ListView) findViewById(R.id.List_View);

        // Inflated without a parent and added through addHeaderView, so it scrolls with the list
        // and still shows when the list is empty; that is why noDataText lives inside it.
        headerView = LayoutInflater.from(this).inflate(
                R.layout.acitivity_share_top_view, null);

        headerView.findViewById(R.id.Share_WeChat_Circles).setOnClickListener(this);
        headerView.findViewById(R.id.Share_WeChat_Friends).setOnClickListener(this);

        firstDividerView = headerView.findViewById(R.id.View1);
        secondDividerView = headerView.findViewById(R.id.View2);

        shareCountText = (TextView) headerView.findViewById(R.id.Share_Count_Text);
        coinText = (TextView) headerView.findViewById(R.id.Coin_Text);
        enableCoinText = (TextView) headerView.findViewById(R.id.enable_coin_text);

        allCountText = (TextView) headerView.findViewById(R.id.All_Count_Text);
        allCoinText = (TextView) headerView.findViewById(R.id.All_Coin_Text);

        noDataText = (TextView) headerView.findViewById(R.id.No_Data_Text);

        flagText1 = (TextView) headerView.findViewById(R.id.flag_text1);
        flagText2 = (TextView) headerView.findViewById(R.id.flag_text2);
        flagText3 = (TextView) headerView.findViewById(R.id.flag_text3);

        headerView.findViewById(R.id.Receive_Text1).setOnClickListener(this);
        headerView.findViewById(R.id.Receive_Text2).setOnClickListener(this);
        headerView.findViewById(R.id.Tips_Image).setOnClickListener(this);

        // addHeaderView comes before setAdapter, because ListView before Android 4.4 rejects a
        // header added after an adapter is set.
        listView.addHeaderView(headerView);
        adapter = new ShareAdapter(this);
        listView.setAdapter(adapter);
        
        if ("0".equals(UserInfoHelper.currentUser.userType)) {
            flagText1.setText("Y币");
            flagText2.setText("Y币");
            flagText3.setText("Y币");
        } else {
            flagText1.setText("金币");
            flagText2.setText("金币");
            flagText3.setText("金币");
        }
        
        loadShareData();
        
        // Set after the first load has started. A pull during that load starts nothing new, and
        // the running load's finishRefreshing still ends the pull animation.
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    RefreshListenerAdapter             refreshListener = new RefreshListenerAdapter() {

                                        public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                                            loadShareData();
                                        }

                                    };


    /**
     * A new task is built each time because an AsyncTask instance runs only once.
     * executeOnExecutor puts it on the shared thread pool instead of the serial default executor.
     */
    private void loadShareData() {
        if (shareTask == null || shareTask.getStatus() != AsyncTask.Status.RUNNING) {
            shareTask = new ShareInfoTask();
            shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Fills the header from Detail by position, not by field name: content goes to shareCountText,
     * name and startTime to coinText and enableCoinText, and endTime and remark to the totals. A
     * content of "0" shows only the first divider and leaves the three per-share counters
     * unchanged. Any other value shows the second divider and updates them, and the totals are set
     * in both cases.
     */
    private void applyShareInfo(Detail detail) {
        // setUsers copies into the adapter's own list, so a null entries list just empties the
        // rows.
        adapter.setUsers(detail.entries);

        if (detail.entries != null && detail.entries.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }

        if ("0".equals(detail.content)) {
            firstDividerView.setVisibility(View.VISIBLE);
            secondDividerView.setVisibility(View.GONE);
        } else {
            firstDividerView.setVisibility(View.GONE);
            secondDividerView.setVisibility(View.VISIBLE);
            
            shareCountText.setText(detail.content);
            coinText.setText(detail.name);
            enableCoinText.setText(detail.startTime);
        }
        
        allCountText.setText(detail.endTime);
        allCoinText.setText(detail.remark);
    }

    @Override
    public void onRightClick() {
        super.onRightClick();

        MobclickAgent.onEvent(getApplicationContext(), "ShareTop");
        // The title-bar action shares with the same mode 1 as the moments button.
        ShareHelper.shareApp(this, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Share_WeChat_Circles:
                MobclickAgent.onEvent(getApplicationContext(), "ShareToWeChatMoments");
                ShareHelper.shareApp(this, 1);
                break;
            case R.id.Share_WeChat_Friends:
                MobclickAgent.onEvent(getApplicationContext(), "ShareToWeChatFriends");
                ShareHelper.shareApp(this, 0);
                break;
            // This claim button always shows the no-coins prompt; only Receive_Text2 can start a
            // claim.
            case R.id.Receive_Text1:
                DialogUtils.showPromptDialog(this, "提示", "当前没有可领取的金币", "确定", null);
                break;
            case R.id.Receive_Text2:
                // Decides from the displayed enableCoinText, last set from detail.startTime. Only
                // the exact text "0" blocks the claim, so any other text, such as "15", calls
                // receiveCoin.
                if ("0".equals(enableCoinText.getText().toString())) {
                    DialogUtils.showPromptDialog(this, "提示", "当前没有可领取的金币", "确定", null);
                } else {
                    receiveCoin();
                }
                break;
            case R.id.Tips_Image:
                showShareTipsDialog(this);
                break;
        }
    }

    /**
     * Builds a full-width, centered dialog with a transparent background, so the dialog_share_tips
     * layout draws its own frame. show() comes first because AlertDialog installs its own content
     * when first shown, and setContentView afterwards replaces it. The dialog closes from
     * Close_Image, a back press or an outside touch.
     */
    private AlertDialog showShareTipsDialog(Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        final Window window = dialog.getWindow();
        LayoutParams params = window.getAttributes();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(R.layout.dialog_share_tips);

        window.findViewById(R.id.Close_Image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * The claim is made through receiveInviteCoins. The result goes to the handler with code 1, and a
     * null response means the server could not be reached.
     */
    private void receiveCoin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = ApiService.receiveInviteCoins(ShareActivity.this);
                handler.sendMessage(handler.obtainMessage(1, response));
            }
        }).start();
    }

    /**
     * Runs on the UI thread, and code 1 is the claim result from receiveCoin. On 1000 the toast
     * quotes enableCoinText before loadShareData replaces it; a shown "15" gives 你已经成功领取了15Y币 for
     * userType "0". Any other code shows the server message.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                if (msg.obj != null) {
                    ApiResponse response = (ApiResponse) msg.obj;
                    if (response.getCode() == 1000) {
                        if ("0".equals(UserInfoHelper.currentUser.userType)) {
                            showToast("你已经成功领取了" + enableCoinText.getText().toString() + "Y币");
                        } else {
                            showToast("你已经成功领取了" + enableCoinText.getText().toString() + "金币");
                        }

                        loadShareData();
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
     * Backs the invited-user rows below the header, keeping its own list instead of the caller's.
     */
    private class ShareAdapter extends BaseAdapter {

        private Context     context;
        private LayoutInflater inflater;

        private List<UserInfo> users;

        private ShareAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            users = new ArrayList<UserInfo>();
        }

        public void setUsers(List<UserInfo> users) {
            this.users.clear();

            if (users != null) {
                this.users.addAll(users);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return getShareUser(position);
        }

        /**
         * Positions here exclude the header, because ListView wraps this adapter and shifts
         * positions before calling it.
         */
        public UserInfo getShareUser(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // The three views are inflated and looked up once per new row. Recycled rows reuse the
            // holder from their tag, so every field is rebound below.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.item_share_user, null);

                holder.headImage = (ImageView) convertView.findViewById(R.id.Head_Image);
                holder.nameText = (TextView) convertView.findViewById(R.id.Name_Text);
                holder.timeText = (TextView) convertView.findViewById(R.id.Time_Text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UserInfo user = getShareUser(position);

            ImageLoader.loadAvatar(context, user.avatar, holder.headImage);
            // Row text is the nickname followed by the fixed suffix 邀请成功; sendTime is shown as the
            // server sent it.
            holder.nameText.setText(user.nickname + " 邀请成功");
            holder.timeText.setText(user.sendTime);

            return convertView;
        }

        class ViewHolder {
            ImageView headImage;
            TextView nameText;
            TextView timeText;
        }

    }

    /**
     * Fetches the summary off the UI thread and delivers it on the UI thread; doInBackground and
     * onPostExecute only delegate to fetchShareInfo and handleShareInfo.
     */
    class ShareInfoTask extends AsyncTask<Void, Void, Detail> {

        @Override
        protected Detail doInBackground(Void... params) {
            return fetchShareInfo(params);
        }

        @Override
        protected void onPostExecute(Detail result) {
            handleShareInfo(result);
        }

        protected Detail fetchShareInfo(Void... params) {
            return ApiService.getEarningsSummary();
        }

        /**
         * Stops the pull animation for every result and applies the data only when the code is
         * 1000. On other codes the header and rows keep their previous contents.
         */
        protected void handleShareInfo(Detail value) {
            super.onPostExecute(value);

            refreshLayout.finishRefreshing();
            
            if (value.getCode() == 1000) {
                applyShareInfo(value);
            }
        }
    }

}
