/*
 * Shows recommended users two to a row, each cell with avatar, name, signature, an optional tag
 * and a SexGradeSelfieView. The first load and every gesture go through loadPage, which allows
 * only one RecommendLoadTask at a time. The task reads pageIndex off the main thread. Back on the
 * main thread it ends the matching indicator, decides from the page size whether more pages exist,
 * and fills the adapter. Tapping a cell opens that user's page through UserInfoHelper.
 */
package com.zallalin.yuliao.fragment.home.show;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
 * Grid of recommended users, loaded page by page from ApiService.getRecommendUserList with
 * pull-to-refresh and load-more.
 */
public class RecommendShowFragment extends BaseFragment {
    private View rootView;
    private TwinklingRefreshLayout refreshLayout;
    private GridView gridView;
    private RecommendShowAdapter adapter;
    private RecommendLoadTask loadTask;
    /**
     * Next page to request, starting at 1. A refresh resets it, and a full page advances it in
     * showResult.
     */
    private int pageIndex = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fm_show_left1, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The refresh layout and adapter must exist before loadPage, because the task writes its
        // result into both.
        initViews();
        loadPage(1);
    }

    private void initViews() {
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);
        gridView = (GridView) rootView.findViewById(R.id.shows_view);
        adapter = new RecommendShowAdapter(activity);
        gridView.setAdapter(adapter);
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
        // Only one load runs at a time; a refresh or load-more request that arrives while a task
        // is RUNNING is dropped, not queued, and its own indicator is ended at once.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (loadType == 1) {
                // Resetting before the task is created means the background fetch reads page 1 for
                // a refresh.
                pageIndex = 1;
            }
            loadTask = new RecommendLoadTask(loadType);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (loadType == 1) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
    }

    class RecommendLoadTask extends AsyncTask<Void, Void, List<UserInfo>> {
        private int loadType;

        public RecommendLoadTask(int loadType) {
            this.loadType = loadType;
        }

        @Override
        protected List<UserInfo> doInBackground(Void... voids) {
            return fetchShows(voids);
        }

        protected List<UserInfo> fetchShows(Void... voids) {
            // Runs on a pool thread and reads pageIndex as loadPage left it.
            return ApiService.getRecommendUserList(pageIndex);
        }

        @Override
        protected void onPostExecute(List<UserInfo> userList) {
            showResult(userList);
        }

        protected void showResult(List<UserInfo> userList) {
            // The indicator to end must match the gesture that started the load: finishRefreshing()
            // for refresh, finishLoadmore() for load-more.
            super.onPostExecute(userList);
            // end the refresh or load-more indicator
            if (loadType == 1) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }

            // 50 users is a full page. Example: a refresh returning 50 moves pageIndex from 1 to 2
            // and enables automatic load-more; if that next page returns 12, pageIndex stays 2 and
            // load-more is switched off. A null result from a failed fetch also switches it off.
            if (userList != null && userList.size() >= 50) {
                pageIndex += 1;
                refreshLayout.setEnableLoadmore(true);
                refreshLayout.setAutoLoadMore(true);
            } else {
                refreshLayout.setEnableLoadmore(false);
                refreshLayout.setAutoLoadMore(false);
            }

            if (loadType == 1) {
                // replaceItems clears first, so a refresh with a null result leaves an empty grid.
                // addItems does nothing with null, so a failed load-more keeps the current list.
                adapter.replaceItems(userList);
            } else {
                adapter.addItems(userList);
            }
        }
    }

    class RecommendShowAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<UserInfo> items;
        private int itemSize;
        private int spacing;

        public RecommendShowAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = new ArrayList<>();
            this.spacing = CommonUtil.dpToPx(context, 5.0F);
            int screenWidth = CommonUtil.getScreenWidth(context);
            // Two columns with three gaps. Example: if dpToPx returns 15 on a 1080-pixel screen,
            // itemSize is (1080 - 45) / 2 = 517 after integer division, and the leftover pixel is
            // dropped.
            this.itemSize = (screenWidth - spacing * 3) / 2;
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
            ItemHolder holder = null;
            // Untagged or missing views are inflated fresh. Only a freshly inflated cell has its
            // container sized, so recycled cells keep the size set then.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ItemHolder();
                convertView = inflater.inflate(R.layout.fm_show_left1_item, null);
                holder.container = convertView.findViewById(R.id.tj_layout);
                holder.headImage = (ImageView) convertView.findViewById(R.id.head_img);
                holder.tagText = (TextView) convertView.findViewById(R.id.tag_text);
                holder.signText = (TextView) convertView.findViewById(R.id.sign_text);
                holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
                holder.sexView = (SexGradeSelfieView) convertView.findViewById(R.id.sex_view);
                holder.container.getLayoutParams().width = itemSize;
                // Width and height both use itemSize, keeping the avatar area square.
                holder.container.getLayoutParams().height = itemSize;
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            final UserInfo user = getItemAt(position);
            if (user != null) {
                ImageLoader.loadNormalImage(context, user.avatar, holder.headImage);
                holder.nameText.setText(user.nickname);
                holder.signText.setText(user.signature);
                holder.sexView.setData(user);
                // TextUtils.isEmpty covers both null and "" here. Both branches set visibility
                // because a recycled cell may still carry the previous user's state.
                if (TextUtils.isEmpty(user.tag)) {
                    holder.tagText.setVisibility(View.GONE);
                } else {
                    holder.tagText.setVisibility(View.VISIBLE);
                    holder.tagText.setText(user.tag);
                }
                // Rebound on every call so the click opens the user now at this position, not the
                // one the recycled cell showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserInfoHelper.openUserPage(user, context, "UserPageFromHomeTuiJian");
                    }
                });
            }
            return convertView;
        }

        class ItemHolder {
            View container;
            ImageView headImage;
            TextView nameText;
            TextView signText;
            TextView tagText;
            SexGradeSelfieView sexView;
        }
    }
}
