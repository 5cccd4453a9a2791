/*
 * Shows the current user's coin balance and a paged, pull-to-refresh list of coin records, with
 * labels, record types and the action button chosen by the user's type. Each resume starts two
 * background loads. LoadRecordsTask fetches one page for the shared pageIndex and recordType, then
 * either replaces or extends CoinAdapter's list. LoadInfoTask fetches the withdrawal info that
 * gates the withdraw path. Picking an entry in the sort popup changes sortType and recordType,
 * cancels any running load and reloads from page 1.
 */
package com.zallalin.yuliao.activity.money;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.bank.BindBankActivity;
import com.zallalin.yuliao.activity.bank.DrawMoneyActivity;
import com.zallalin.yuliao.activity.info.SelfieCheckActivity;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.api.IncomeApi;
import com.zallalin.yuliao.model.Contact;
import com.zallalin.yuliao.model.GoldItem;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class CoinDetailActivity extends BaseFragmentActivity implements View.OnClickListener {


    // "1" shows gold coins, anything else shows Y coins
    private String userType;
    private TextView balanceText;
    private TextView coinText;
    private TextView tipsText;
    private TextView sortText;
    private TextView drawText;
    private TextView detailText;
    private TwinklingRefreshLayout refreshLayout;
    private ListView listView;
    private View noDataView;
    private TextView noText;

    private CoinAdapter adapter;

    /**
     * Next page to request. A refresh resets it to 1, and onPostExecute moves it forward after
     * each full page. The background step reads it when the task runs, not when the task is
     * created.
     */
    private int pageIndex = 1;
    /**
     * Last records task started; loadRecords checks it to avoid overlapping loads, and onDestroy
     * cancels it.
     */
    private LoadRecordsTask loadRecordsTask;

    private SortPopupWindow sortPopup;
    // index (1..3) of the selected entry in the sort popup
    private int sortType = 1;
    // record type sent to the server for the selected sort entry
    private String recordType;

    /**
     * Kept so verifyListener can dismiss the dialog it belongs to.
     */
    private AlertDialog verifyDialog;

    private LoadInfoTask loadInfoTask;

    /**
     * Set only when the info call returns code 1000. While it is null, the withdraw button does
     * nothing for users whose type is not "1".
     */
    private Contact withdrawInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_detail);
        // Read once here; several other places read currentUser.userType again at each use.
        userType = UserInfoHelper.currentUser.userType;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both loads run on every resume, so coming back from another page reloads the list from
        // page 1 and refreshes the balance text.
        loadRecords(1);
        loadCoinInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the records task is cancelled here. A cancelled AsyncTask calls onCancelled instead
        // of onPostExecute, so its result no longer touches the views.
        if (loadRecordsTask != null)
            loadRecordsTask.cancel(true);
    }

    private void initViews() {
        bindTitleLayout((TitleLayout) findViewById(R.id.Title_Layout));

        balanceText = (TextView) findViewById(R.id.Banlance_Text);
        coinText = (TextView) findViewById(R.id.Coin_Text);
        sortText = (TextView) findViewById(R.id.Sort_Text);
        tipsText = (TextView) findViewById(R.id.Tips_Text);
        drawText = (TextView) findViewById(R.id.Draw_Text);
        detailText = (TextView) findViewById(R.id.Detail_Text);

        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);
        // Pull-down and pull-up go through refreshListener into loadRecords.
        refreshLayout.setOnRefreshListener(refreshListener);
        listView = (ListView) findViewById(R.id.ListView);

        // The type passed here decides which GoldItem field getView shows as the amount.
        adapter = new CoinAdapter(this, UserInfoHelper.currentUser.userType);
        listView.setAdapter(adapter);

        noDataView = findViewById(R.id.No_Data_View);
        noText = (TextView) findViewById(R.id.No_Text);

        sortText.setOnClickListener(this);
        drawText.setOnClickListener(this);

        // Type "0" shows yCoin, and every other type, including "1", shows goldCoin; LoadInfoTask
        // repeats the same choice after a successful load.
        if ("0".equals(UserInfoHelper.currentUser.userType)) {
            coinText.setText(UserInfoHelper.currentUser.yCoin);
        } else {
            coinText.setText(UserInfoHelper.currentUser.goldCoin);
        }

        setLabelTexts();

        // Matches sort entry 1 in sortItemListener, so the first load lists the record type that
        // the popup highlights when sortType is 1.
        if ("1".equals(userType)) {
            recordType = "2";
        } else {
            recordType = "1";
        }
    }

    private void setLabelTexts() {
        if ("1".equals(userType)) {
            balanceText.setText("余额  (金币)");
            tipsText.setText("金币用于与女性用户的互动");
            drawText.setText("充值金币>");

            sortText.setText("消耗");

            detailText.setText("金币明细");
        } else {
            balanceText.setText("我的  (Y币)");

            tipsText.setText("多与男性用户互动会产生Y币");
            drawText.setText("去提现>");

            sortText.setText("赚取");

            detailText.setText("Y币明细");
        }
    }

    /**
     * Pull-down passes 1, which resets to page 1; pull-up passes 2, which continues at the current
     * pageIndex.
     */
    RefreshListenerAdapter refreshListener = new RefreshListenerAdapter() {
        @Override
        public void onRefresh(TwinklingRefreshLayout refreshLayout) {
            loadRecords(1);
        }

        @Override
        public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
            loadRecords(2);
        }
    };

    public void loadRecords(int type) {
        // A new load starts only when no records task is running. A refresh made during a load is
        // dropped, not queued; a sort change cancels the running load first.
        if (loadRecordsTask == null || loadRecordsTask.getStatus() != AsyncTask.Status.RUNNING) {
            // Any type other than 1 keeps pageIndex, so load-more asks for the page already
            // advanced by the last full result.
            if (type == 1) {
                pageIndex = 1;
            }
            loadRecordsTask = new LoadRecordsTask();
            loadRecordsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    class LoadRecordsTask extends AsyncTask<Void, Void, List<GoldItem>> {

        @Override
        protected List<GoldItem> doInBackground(Void... params) {
            // The page number is sent as a string, together with the current record type and user
            // type.
            return IncomeApi.getIncomeRecords("" + pageIndex, recordType, UserInfoHelper.currentUser.userType);
        }

        @Override
        protected void onPostExecute(List<GoldItem> goldItems) {
            super.onPostExecute(goldItems);

            // Page 1 marks a fresh load that replaces the list; any higher page is a load-more.
            if (pageIndex == 1) {
                // Only a first-page load finishes the pull-to-refresh state. Later pages finish
                // the load-more state in the else branch below instead.
                refreshLayout.finishRefreshing();
                // An empty or null first page hides the list and shows the no-data view in its
                // place.
                if (goldItems == null || goldItems.size() == 0) {
                    refreshLayout.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                    noText.setText("暂无记录");
                } else {
                    refreshLayout.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                    adapter.replaceRecords(goldItems);
                }
            } else {
                refreshLayout.finishLoadmore();
                // appendRecords ignores null, so a failed later page leaves the shown records in
                // place.
                adapter.appendRecords(goldItems);
            }

            // a full page means more records may follow
            if (goldItems != null && goldItems.size() >= 20) {
                // Example: page 1 returns 20 items, so pageIndex becomes 2 and load-more is
                // enabled. If page 2 then returns 7, load-more is disabled and pageIndex stays 2.
                pageIndex++;
                refreshLayout.setEnableLoadmore(true);
            } else {
                refreshLayout.setEnableLoadmore(false);
            }
        }
    }

    /**
     * Keeps its own ArrayList and copies incoming elements into it, so a later list passed in
     * never takes the place of the one the ListView reads.
     */
    private class CoinAdapter extends BaseAdapter {

        private Context context;
        private List<GoldItem> records;
        private LayoutInflater inflater;
        private String userType;

        public CoinAdapter(Context context, String userType) {
            this.context = context;
            this.records = new ArrayList<GoldItem>();
            this.inflater = LayoutInflater.from(context);
            this.userType = userType;
        }

        public void replaceRecords(List<GoldItem> records) {
            this.records.clear();
            if (records != null) {
                this.records.addAll(records);
            }
            notifyDataSetChanged();
        }

        public void appendRecords(List<GoldItem> records) {
            if (records != null) {
                this.records.addAll(records);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return records == null ? 0 : records.size();
        }

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        public GoldItem getRecord(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled rows reuse the holder stored in the tag, which skips repeated findViewById
            // calls.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_coin_detail, null);
                holder.titleText = (TextView) view.findViewById(R.id.Title_Text);
                holder.timeText = (TextView) view.findViewById(R.id.Time_Text);
                holder.coinText = (TextView) view.findViewById(R.id.Coin_Text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            GoldItem goldItem = getRecord(i);

            String title = "";

            // Tag codes 0 to 7 and 9 each map to a fixed label, and codes 4 and 7 take a different
            // label when the current user type is "0". Any other tag, including 8 or null, falls
            // to the last branch.
            String typeStr = goldItem.tag;
            if ("0".equals(typeStr)) {
                typeStr = "聊天";
            } else if ("1".equals(typeStr)) {
                typeStr = "视频";
            } else if ("2".equals(typeStr)) {
                typeStr = "礼物";
            } else if ("3".equals(typeStr)) {
                typeStr = "任务";
            } else if ("4".equals(typeStr)) {
                typeStr = "充值";
                if ("0".equals(UserInfoHelper.currentUser.userType)) {
                    typeStr = "提现";
                }
            } else if ("5".equals(typeStr)) {
                typeStr = "私照";
            } else if ("6".equals(typeStr)) {
                typeStr = "守护";
            } else if ("7".equals(typeStr)) {
                typeStr = "大厅消息";
                if ("0".equals(UserInfoHelper.currentUser.userType)) {
                    typeStr = "活动奖励";
                }
            } else if ("9".equals(typeStr)) {
                typeStr = "私密秀";
            } else {
                typeStr = "其他";
            }
            // The row title is the label followed by the description, while the time row shows
            // goldItem.title.
            title = typeStr + " " + goldItem.description;

            holder.titleText.setText(title);
            holder.timeText.setText(goldItem.title);

            // Only badge "0" gives a plus sign; any other value, null included, shows a minus.
            String prefix = "-";
            if ("0".equals(goldItem.badge)) {
                prefix = "+";
            }


            // The adapter's type chooses the amount field: icon for type "0", subtitle for every
            // other type.
            if ("0".equals(userType)) {
                holder.coinText.setText(prefix + goldItem.icon);
            } else {
                holder.coinText.setText(prefix + goldItem.subtitle);
            }
            return view;
        }

        class ViewHolder {
            TextView titleText;
            TextView timeText;
            TextView coinText;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.Sort_Text) {
            // A fresh popup is built and shown on each click, and it is kept so sortItemListener
            // can dismiss it.
            sortPopup = new SortPopupWindow(this, sortText, userType, sortItemListener, sortType);
        } else if (id == R.id.Draw_Text) {
            // For type "1" this button only closes the page and does not open a recharge screen.
            if ("1".equals(userType)) {
                finish();
            } else if (withdrawInfo != null) {
                // isAuth "0" blocks withdrawal and offers the selfie verification page
                // instead.
                if ("0".equals(UserInfoHelper.currentUser.isAuth)) {
                    // Both buttons share verifyListener, which tells them apart by view id.
                    verifyDialog = DialogUtils.showDoubleButtonDialog(this, true,
                            verifyListener, verifyListener,
                            "提示", "提现功能目前仅支持认证用户",
                            "取消", "去认证");
                } else {
                    // Phone "1" on the withdrawal info opens the withdraw page with that info as
                    // an extra; any other value opens bank binding.
                    if (withdrawInfo != null && "1".equals(withdrawInfo.phone)) {
                        Intent intent = new Intent();
                        intent.setClass(this, DrawMoneyActivity.class);
                        intent.putExtra("extra_bank_obj", withdrawInfo);
                        startActivity(intent);
                    } else {
                        openPage(BindBankActivity.class);
                    }
                }
            }

        }
    }

    View.OnClickListener verifyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Either button closes the dialog, and only the right button goes on to the selfie
            // page.
            verifyDialog.dismiss();
            if (v.getId() == R.id.right_btn) {
                openPage(SelfieCheckActivity.class);
            }
        }
    };

    private void loadCoinInfo() {
        // Uses the same guard as loadRecords, so a resume during a running info load starts no
        // second one.
        if (loadInfoTask == null || loadInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadInfoTask = new LoadInfoTask();
            loadInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    class LoadInfoTask extends AsyncTask<Void, Void, Contact> {

        @Override
        protected Contact doInBackground(Void... params) {
            return ApiService.getWithdrawInfo(CoinDetailActivity.this);
        }

        @Override
        protected void onPostExecute(Contact info) {
            super.onPostExecute(info);
            // Any other code leaves withdrawInfo as it was from an earlier load. The balance is
            // re-read from the cached current user, not from info.
            if (info.getCode() == 1000) {
                withdrawInfo = info;
                if ("0".equals(UserInfoHelper.currentUser.userType)) {
                    coinText.setText(UserInfoHelper.currentUser.yCoin);
                } else {
                    coinText.setText(UserInfoHelper.currentUser.goldCoin);
                }
            }
        }
    }

    /**
     * Shows itself at the end of its constructor, so creating one is enough to display it.
     */
    private class SortPopupWindow extends PopupWindow {

        private View contentView;

        public SortPopupWindow(Activity context, View anchor, String userType, View.OnClickListener itemListener, int sortType) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.dialog_coin_sort_history, null);
            setContentView(contentView);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            // Outside touch together with a background drawable lets a tap outside the popup
            // dismiss it.
            setTouchable(true);
            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView text1 = (TextView) contentView.findViewById(R.id.text1);
            TextView text2 = (TextView) contentView.findViewById(R.id.text2);
            TextView text3 = (TextView) contentView.findViewById(R.id.text3);

            if ("1".equals(userType)) {
                text1.setText("消耗");
                text2.setText("充值");
                text3.setText("奖励");
            } else {
                text1.setText("赚取");
                text2.setText("提现");
                text3.setText("奖励");
            }

            // All three entries are greyed first and then only the selected one is highlighted;
            // any sortType other than 1 or 2 highlights the third.
            text1.setTextColor(Color.parseColor("#999999"));
            text2.setTextColor(Color.parseColor("#999999"));
            text3.setTextColor(Color.parseColor("#999999"));
            if (sortType == 1) {
                text1.setTextColor(Color.parseColor("#F47281"));
            } else if (sortType == 2) {
                text2.setTextColor(Color.parseColor("#F47281"));
            } else {
                text3.setTextColor(Color.parseColor("#F47281"));
            }
            text1.setOnClickListener(itemListener);
            text2.setOnClickListener(itemListener);
            text3.setOnClickListener(itemListener);

            // Offsets of -40 dp and -10 dp are converted to pixels and shift the popup left of and
            // up from the anchor.
            showAsDropDown(anchor, CommonUtil.dpToPx(context, -40.0F), CommonUtil.dpToPx(context, -10.0F));
        }
    }

    View.OnClickListener sortItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing the field drops this popup; the next click on the sort text builds a new
            // one.
            sortPopup.dismiss();
            sortPopup = null;
            // Stays empty if the clicked id matches none of the three entries, which blanks the
            // sort label.
            String typeStr = "";
            int id = view.getId();
            if (id == R.id.text1) {
                sortType = 1;
                // For type "1" the entries map to record types "2", "1", "3", and for other types
                // to "1", "2", "3". The third entry is "3" for both.
                if ("1".equals(userType)) {
                    typeStr = "消耗";
                    recordType = "2";
                } else {
                    typeStr = "赚取";
                    recordType = "1";
                }
            } else if (id == R.id.text2) {
                sortType = 2;
                if ("1".equals(userType)) {
                    typeStr = "充值";
                    recordType = "1";
                } else {
                    typeStr = "提现";
                    recordType = "2";
                }
            } else if (id == R.id.text3) {
                sortType = 3;
                if ("1".equals(userType)) {
                    typeStr = "奖励";
                    recordType = "3";
                } else {
                    typeStr = "奖励";
                    recordType = "3";
                }
            }
            sortText.setText(typeStr);

            // Reloading from page 1 replaces the list with records of the new type. A load still
            // running is for the old type, so it is cancelled first and its spinners are ended
            // here, since its onPostExecute no longer runs.
            if (loadRecordsTask != null && loadRecordsTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadRecordsTask.cancel(false);
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
                // getStatus() stays RUNNING after cancel until the background step returns, so
                // clearing the field is what lets loadRecords below start at once.
                loadRecordsTask = null;
            }
            loadRecords(1);
        }
    };
}
