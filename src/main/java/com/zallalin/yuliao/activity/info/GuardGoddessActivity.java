/*
 * Shows a paged list of users fetched by ApiService.getSubscribeList for the user id passed in the
 * "extra_user_id" extra, with pull-to-refresh and load-more. The page field is shared between the
 * UI thread and the background task: loadPage resets it, doInBackground reads it to build the
 * request, and onPostExecute advances it after a full page. At most one LoadGuardTask runs at a
 * time, and the current one is cancelled when the activity is destroyed.
 */
package com.zallalin.yuliao.activity.info;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.adapter.UserListAdapter;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.view.TitleLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.util.List;

/**
 * 守护女神
 */
public class GuardGoddessActivity extends BaseFragmentActivity {
    private TwinklingRefreshLayout refreshLayout;
    private TitleLayout titleLayout;
    private TextView noDataText;
    private ListView listView;
    private UserListAdapter adapter;

    private String userId;
    private LoadGuardTask loadTask;
    /**
     * 1-based number of the page the next request fetches. It is reset to 1 on refresh and
     * incremented only after a full page of 20 arrives.
     */
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard_goddess);
        userId = getIntent().getStringExtra("extra_user_id");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) stops onPostExecute from running, so a late result does not update the
        // views of a destroyed activity.
        if(loadTask != null) loadTask.cancel(true);
    }

    private void initViews() {
        titleLayout = (TitleLayout) findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);
        noDataText = (TextView) findViewById(R.id.No_Data_Text);
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);
        listView = (ListView) findViewById(R.id.List_View);
        adapter = new UserListAdapter(this, "");
        listView.setAdapter(adapter);
        // The first page is requested before the listener is attached, so the initial load does
        // not depend on a user gesture.
        loadPage(1);
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Passing 1 restarts from the first page; any other value keeps the current page number, which
     * onPostExecute has already advanced. A call made while a load is still running is dropped,
     * not queued, and its refresh or load-more indicator is finished at once.
     */
    private void loadPage(int refresh) {
        if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            if(refresh == 1) refreshLayout.finishRefreshing(); else refreshLayout.finishLoadmore();
            return;
        }
        if(refresh == 1) page = 1;
        loadTask = new LoadGuardTask();
        // The thread-pool executor lets this load run without waiting behind other tasks on the
        // default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class LoadGuardTask extends AsyncTask<Void, Void, List<UserInfo>> {

        @Override
        protected List<UserInfo> doInBackground(Void... params) {
            // page is read when the task runs, so it holds the value loadPage or the previous
            // onPostExecute left.
            return ApiService.getSubscribeList(userId, "" + page);
        }

        @Override
        protected void onPostExecute(List<UserInfo> userInfoList) {
            super.onPostExecute(userInfoList);
            // page 1 means the result replaces the list, either on the first load or after a
            // refresh.
            if(page == 1) {
                refreshLayout.finishRefreshing();
                noDataText.setVisibility(View.GONE);
                if(userInfoList == null || userInfoList.size() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText("暂无守护女神~~");
                    adapter.setUsers(null);
                } else {
                    adapter.setUsers(userInfoList);
                }
            } else {
                refreshLayout.finishLoadmore();
                adapter.appendUsers(userInfoList);
            }
            // Example: page 1 returns 20 users, so page becomes 2 and load-more stays enabled.
            // Page 2 then returns 7, which are appended, load-more is turned off and page stays 2.
            if(userInfoList == null || userInfoList.size() < 20) {
                refreshLayout.setEnableLoadmore(false);
            } else {
                page ++;
                refreshLayout.setEnableLoadmore(true);
            }
        }
    }

    RefreshListenerAdapter refreshListener = new RefreshListenerAdapter() {

        @Override
        public void onRefresh(TwinklingRefreshLayout refreshLayout) {
            loadPage(1);
        }

        @Override
        public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
            // 2 only marks a load-more. The page actually requested is the current value of the
            // page field.
            loadPage(2);
        }
    };
}
