/*
 * Loads users from ApiService.getRecommendList, passing the page number as a string plus a second
 * argument of "2", and lists them in a ListView through the shared UserListAdapter. Loading
 * follows the same pattern as the grid tabs. A refresh resets pageIndex to 1, while a load-more
 * fetches whatever pageIndex the last full page left. At most one NewLoadTask runs at a time.
 * showResult either replaces or appends the adapter's users.
 */
package com.zallalin.yuliao.fragment.home.show;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.adapter.UserListAdapter;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.fragment.BaseFragment;
import com.zallalin.yuliao.model.UserInfo;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import java.util.List;

public class NewShowFragment extends BaseFragment {
    private View rootView;
    private TwinklingRefreshLayout refreshLayout;
    private ListView listView;
    private UserListAdapter adapter;
    private NewLoadTask loadTask;
    private int pageIndex = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fm_show_left3, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        loadPage(1);
    }

    private void initViews() {
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);
        listView = (ListView) rootView.findViewById(R.id.List_View);
        // The adapter receives its own string here, whereas the two grid tabs pass theirs straight
        // to UserInfoHelper.openUserPage from getView.
        adapter = new UserListAdapter(activity, "UserPageFromHomeNew");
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

    // loadType 1 reloads from the first page, 2 loads the next page
    private void loadPage(int loadType) {
        // Overlapping requests are dropped while a task is RUNNING, ending their own indicator.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (loadType == 1) {
                // Set on the main thread before the task exists, so the fetch below reads page 1.
                pageIndex = 1;
            }
            loadTask = new NewLoadTask(loadType);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (loadType == 1) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
    }

    class NewLoadTask extends AsyncTask<Void, Void, List<UserInfo>> {
        private int loadType;

        public NewLoadTask(int loadType) {
            this.loadType = loadType;
        }

        @Override
        protected List<UserInfo> doInBackground(Void... voids) {
            return fetchShows(voids);
        }

        protected List<UserInfo> fetchShows(Void... voids) {
            // pageIndex is read on the background thread and turned into a string, so page 3 is
            // sent as "3".
            return ApiService.getRecommendList(pageIndex + "", "2", activity);
        }

        @Override
        protected void onPostExecute(List<UserInfo> userList) {
            showResult(userList);
        }

        protected void showResult(List<UserInfo> userList) {
            super.onPostExecute(userList);
            // end the refresh or load-more indicator
            if (loadType == 1) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }

            // The full-page threshold here is 50, not the 48 of the hot grid. A first page of 50
            // users moves pageIndex to 2 and keeps load-more on, while 49, an empty list or null
            // ends paging.
            if (userList != null && userList.size() >= 50) {
                pageIndex += 1;
                refreshLayout.setEnableLoadmore(true);
                refreshLayout.setAutoLoadMore(true);
            } else {
                refreshLayout.setEnableLoadmore(false);
                refreshLayout.setAutoLoadMore(false);
            }

            if (loadType == 1) {
                // setUsers on refresh and appendUsers on load-more play the roles of replaceItems
                // and addItems in the grid adapters.
                adapter.setUsers(userList);
            } else {
                adapter.appendUsers(userList);
            }
        }
    }
}
