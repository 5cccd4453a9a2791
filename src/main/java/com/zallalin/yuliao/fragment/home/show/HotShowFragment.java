/*
 * Shows a grid of users fetched page by page from ApiService.getHomeHotList, with pull-to-refresh
 * and load-more. The first page is requested once the host activity exists. Every later gesture
 * also goes through loadPage, which starts a HotLoadTask on the thread pool. The task fetches the
 * page named by pageIndex in the background. Back on the main thread it ends the indicator, moves
 * pageIndex on only after a full page, and then either replaces or extends the adapter's list.
 * pageIndex and loadTask are the state shared between the gesture handlers and the task.
 */
package com.zallalin.yuliao.fragment.home.show;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.fragment.BaseFragment;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.SexGradeSelfieView;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Three-column grid of users from ApiService.getHomeHotList, shown under the "活跃" tab, with the same
 * paging rules as the recommend grid.
 */
public class HotShowFragment extends BaseFragment {
    private View rootView;
    private TwinklingRefreshLayout refreshLayout;
    private GridView gridView;
    private HotShowAdapter adapter;
    private HotLoadTask loadTask;
    /**
     * 1-based number of the page the next task fetches. A refresh resets it to 1 and only
     * showResult advances it, so a load-more reuses the value left by the last full page.
     */
    private int pageIndex = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fm_show_left2, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up before the first load because the task's result is written straight
        // into refreshLayout and adapter.
        initViews();
        loadPage(1);
    }

    private void initViews() {
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);
        gridView = (GridView) rootView.findViewById(R.id.shows_view);
        adapter = new HotShowAdapter(activity);
        gridView.setAdapter(adapter);
    }


    RefreshListenerAdapter refreshListener = new RefreshListenerAdapter() {
        @Override
        public void onRefresh(TwinklingRefreshLayout refreshLayout) {
            loadPage(1);
        }

        @Override
        public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
            // Load-more leaves pageIndex untouched; the page it fetches was already advanced when
            // the previous full page arrived.
            loadPage(2);
        }
    };

    // loadType 1 reloads from the first page, 2 loads the next page
    private void loadPage(int loadType) {
        // Requests arriving while a load is running are dropped, so only one page fetch is ever in
        // flight; a dropped request's own indicator is ended at once.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            // The reset is made on the main thread before the task is created, so the background
            // fetch sees page 1.
            if (loadType == 1) {
                pageIndex = 1;
            }
            loadTask = new HotLoadTask(loadType);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (loadType == 1) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
    }

    class HotLoadTask extends AsyncTask<Void, Void, List<UserInfo>> {
        private int loadType;

        public HotLoadTask(int loadType) {
            this.loadType = loadType;
        }

        @Override
        protected List<UserInfo> doInBackground(Void... voids) {
            return fetchShows(voids);
        }

        protected List<UserInfo> fetchShows(Void... voids) {
            // Runs off the main thread and reads pageIndex as loadPage left it just before
            // execution.
            return ApiService.getHomeHotList(pageIndex);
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

            // 48 or more users counts as a full page, meaning more may follow. Example: a refresh
            // returning 48 users moves pageIndex from 1 to 2 and turns load-more on; a later
            // load-more returning 30 leaves pageIndex at 2 and turns load-more off. A null result
            // is handled like a short last page.
            if (userList != null && userList.size() >= 48) {
                pageIndex += 1;
                refreshLayout.setEnableLoadmore(true);
                refreshLayout.setAutoLoadMore(true);
            } else {
                refreshLayout.setEnableLoadmore(false);
                refreshLayout.setAutoLoadMore(false);
            }

            if (loadType == 1) {
                // A refresh swaps the whole list, so a null result empties the grid. On load-more,
                // addItems ignores null and keeps what is already shown.
                adapter.replaceItems(userList);
            } else {
                adapter.addItems(userList);
            }
        }
    }

    class HotShowAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<UserInfo> items;
        private int itemSize;
        private int spacing;

        public HotShowAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = new ArrayList<>();
            this.spacing = CommonUtil.dpToPx(context, 3.0F);
            int screenWidth = CommonUtil.getScreenWidth(context);
            // Three columns with four gaps (outer edges plus two between). Example: if dpToPx
            // returns 9 on a 1080-pixel-wide screen, itemSize is (1080 - 36) / 3 = 348. getView
            // uses it for both width and height, so cells are square.
            this.itemSize = (screenWidth - spacing * 4) / 3;
        }

        public void addItems(List<UserInfo> users) {
            if (users != null) {
                items.addAll(users);
                notifyDataSetChanged();
            }
        }

        public void replaceItems(List<UserInfo> users) {
            items.clear();
            if (users != null) {
                items.addAll(users);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public UserInfo getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HotItemHolder holder = null;
            // A recycled view without a holder tag is handled like no view and inflated afresh.
            // The square size is set only here at inflation, and reused cells keep it.
            if (convertView == null || convertView.getTag() == null) {
                holder = new HotItemHolder();
                convertView = inflater.inflate(R.layout.fm_show_left2_item, null);
                holder.container = convertView.findViewById(R.id.view_layout);
                holder.headImage = (ImageView) convertView.findViewById(R.id.head_img);
                holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
                holder.sexView = (SexGradeSelfieView) convertView.findViewById(R.id.sex_view);
                holder.container.getLayoutParams().width = itemSize;
                holder.container.getLayoutParams().height = itemSize;
                convertView.setTag(holder);
            } else {
                holder = (HotItemHolder) convertView.getTag();
            }
            final UserInfo user = getItemAt(position);
            if (user != null) {
                ImageLoader.loadNormalImage(context, user.avatar, holder.headImage);
                holder.nameText.setText(user.nickname);
                holder.sexView.setData(user);
                // The listener is set on every bind so it captures this position's user; otherwise
                // a recycled cell would open whoever it showed before. The grid passes its own
                // string to openUserPage, different from the recommend grid's.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserInfoHelper.openUserPage(user, context, "UserPageFromHomeHot");
                    }
                });
            }
            return convertView;
        }

        class HotItemHolder {
            View container;
            ImageView headImage;
            TextView nameText;
            SexGradeSelfieView sexView;
        }
    }
}
