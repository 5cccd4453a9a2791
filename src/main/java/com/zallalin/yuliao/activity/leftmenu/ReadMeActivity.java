/*
 * Lists the users who have viewed the current user, page by page, with pull-to-refresh and
 * load-more. Each load runs a LoadTask that fetches the current page in the background and hands
 * the Section to showResult on the UI thread. The page field is state shared between the listener
 * and the task. Refresh resets it to 1, and showResult advances it only when a full page of 20
 * arrives, so load-more asks for the next page. For page 1, the response's subtitle and items
 * decide whether the screen shows the list, an empty view, or an add-gold prompt with a count.
 */
package com.zallalin.yuliao.activity.leftmenu;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.adapter.UserListAdapter;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.model.Section;
import com.zallalin.yuliao.view.TitleLayout;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

public class ReadMeActivity extends BaseFragmentActivity implements View.OnClickListener {

    private View addGoldLayout, noDataLayout;
    private TwinklingRefreshLayout refreshLayout;
    private ListView listView;
    private UserListAdapter adapter;

    private View notRechargeView;
    private TextView countText;
    private TextView rechargeText;

    /**
     * One-based; this is the page the next LoadTask will request.
     */
    private int page = 1;
    /**
     * Only the most recent task is kept, and onDestroy cancels that one.
     */
    private LoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_me);

        initViews();

        MobclickAgent.onEvent(getApplicationContext(), "SeeMePage");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    private void initViews() {
        bindTitleLayout((TitleLayout) findViewById(R.id.Title_Layout));

        noDataLayout = findViewById(R.id.nodata_layout);
        addGoldLayout = findViewById(R.id.addgold_layout);

        notRechargeView = findViewById(R.id.Not_Chongzhi_View);
        countText = (TextView) findViewById(R.id.Count_Text);

        rechargeText = (TextView) findViewById(R.id.Chongzhi_Text);
        rechargeText.setOnClickListener(this);

        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);

        listView = (ListView) findViewById(R.id.List_View);
        adapter = new UserListAdapter(this, "UserPageFromSeeMePage");
        listView.setAdapter(adapter);

        // The first page is loaded here, before the refresh listener is attached.
        loadTask = new LoadTask();
        loadTask.execute();

        refreshLayout.setOnRefreshListener(refreshListener);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.Chongzhi_Text) {
            openPage(MyMoneyActivity.class);
        }
    }

    /**
     * onRefresh is pull-to-refresh and restarts from page 1; onLoadMore loads more using the
     * current page value.
     */
    RefreshListenerAdapter refreshListener = new RefreshListenerAdapter() {

        @Override
        public void onRefresh(TwinklingRefreshLayout refreshLayout) {
            page = 1;
            loadTask = new LoadTask();
            loadTask.execute();
        }

        @Override
        public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
            loadTask = new LoadTask();
            loadTask.execute();
        }
    };

    private void showResult(Section mData) {

        // Ends the animation that matches the request: refreshing for page 1, load-more for any
        // later page.
        if (page == 1) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }

        if (page == 1) {
            // When subtitle is exactly "0", the list is hidden and the prompt with the add-gold
            // layout is shown, with title inserted as the count. Any other subtitle, including
            // null, shows the list if it has items.
            if (!"0".equals(mData.subtitle)) {

                if (mData.items != null
                        && mData.items.size() > 0) {

                    notRechargeView.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);

                    adapter.setUsers(mData.items);
                } else {

                    notRechargeView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.VISIBLE);
                    addGoldLayout.setVisibility(View.GONE);
                }
            } else {

                notRechargeView.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.VISIBLE);
                addGoldLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);

                countText.setText("过去有" + mData.title + "个美女来看过你");
            }
        } else {
            // Later pages are added to the end of the rows already shown, rather than replacing
            // them.
            adapter.appendUsers(mData.items);
        }

        // a full page of 20 means more may follow
        if (mData.items != null && mData.items.size() >= 20) {
            // For example, if page 1 returns 20 items, page becomes 2 and load-more is enabled. If
            // it returns 13, page stays at 1 and load-more is turned off.
            page++;
            refreshLayout.setEnableLoadmore(true);
        } else {
            refreshLayout.setEnableLoadmore(false);
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, so showResult can
     * touch the views directly.
     */
    class LoadTask extends AsyncTask<Void, Void, Section> {

        @Override
        protected Section doInBackground(Void... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(Section mData) {
            handleResult(mData);
        }

        protected Section fetchPage(Void... params) {
            // Reads page when the worker runs and sends it to the API as a string.
            return ApiService.fetchReadList("" + page);
        }

        protected void handleResult(Section mData) {
            super.onPostExecute(mData);

            // Only code 1000 is treated as success; any other code shows the server's message as a
            // toast.
            if (mData.getCode() == 1000) {
                showResult(mData);
            } else {
                // The refresh or load-more animation still ends on a failure.
                if (page == 1) {
                    refreshLayout.finishRefreshing();
                } else {
                    refreshLayout.finishLoadmore();
                }
                showToast(mData.getMessage());
            }
        }

    }
}
