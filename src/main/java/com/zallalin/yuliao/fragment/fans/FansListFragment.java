package com.zallalin.yuliao.fragment.fans;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.adapter.UserListAdapter;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.fragment.BaseFragment;
import com.zallalin.yuliao.model.UserInfo;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import java.util.List;

public class FansListFragment extends BaseFragment {
    private String userType;
    private String userId;
    private UserListAdapter adapter;

    private int page = 1;
    private LoadFansTask loadTask;
    private TextView emptyView;

    private TwinklingRefreshLayout refreshLayout;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_fans_fm, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = this.getArguments();
        userType = bundle.getString("extra_type");
        userId = bundle.getString("extra_userid");

        initViews();
        loadPage(1);
    }

    private void initViews() {
        emptyView = (TextView) getView().findViewById(R.id.nodata_text);

        refreshLayout = (TwinklingRefreshLayout) getView().findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);

        listView = (ListView) getView().findViewById(R.id.fans_list);
        adapter = new UserListAdapter(activity, "");
        listView.setAdapter(adapter);
    }

    RefreshListenerAdapter refreshListener = new RefreshListenerAdapter() {
        @Override
        public void onRefresh(TwinklingRefreshLayout refreshLayout) {
            loadPage(1);
        }

        @Override
        public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
            loadPage(2);
        }
    };

    private void loadPage(int mode) {
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (mode == 1) {
                page = 1;
            }
            loadTask = new LoadFansTask(mode);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    class LoadFansTask extends AsyncTask<Void, Void, List<UserInfo>> {
        private int mode; // 1 = refresh, 2 = load more

        public LoadFansTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected List<UserInfo> doInBackground(Void... params) {
            return ApiService.getFollowList(userType, userId, page);
        }

        @Override
        protected void onPostExecute(List<UserInfo> result) {
            super.onPostExecute(result);
            if (mode == 1) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }

            if ((result != null && result.size() != 0) || mode != 1) {
                emptyView.setVisibility(View.GONE);
                if (result != null && result.size() >= 20) {
                    page++;
                    refreshLayout.setEnableLoadmore(true);
                } else {
                    refreshLayout.setEnableLoadmore(false);
                }
                if (mode == 1) {
                    adapter.setUsers(result);
                } else {
                    adapter.appendUsers(result);
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                if ("0".equals(userType)) {
                    emptyView.setText("你还没有关注任何人~");
                } else {
                    emptyView.setText("还没有人关注你~");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
