/*
 * Shows a two-column grid of UserProfile entries from ShowApi.getShowList, with refresh and
 * load-more and a full page of 20. Three broadcast actions feed the same changeReceiver, and any
 * of them reloads from page 1. Loading runs through loadPage and RightLoadTask as in the user
 * tabs, sharing pageIndex and loadTask. The adapter also handles taps: it starts ShowPlayActivity
 * with the whole loaded list and the tapped position.
 */
package com.zallalin.yuliao.fragment.home.show;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.show.ShowPlayActivity;
import com.zallalin.yuliao.api.ShowApi;
import com.zallalin.yuliao.fragment.BaseFragment;
import com.zallalin.yuliao.model.UserProfile;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.ImageLoader;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShowListFragment extends BaseFragment {
    private View rootView;
    private TwinklingRefreshLayout refreshLayout;
    private GridView gridView;
    private RightShowAdapter adapter;
    private RightLoadTask loadTask;
    private BaseFragmentActivity hostActivity;

    private int pageIndex = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fm_show_right, container, false);
        // All three actions share one receiver. It is registered when the view is created and
        // unregistered in onDestroy.
        BroadcastUtils.registerReceiver(getActivity(), "action_user_delet_show", changeReceiver);
        BroadcastUtils.registerReceiver(getActivity(), "action_user_look_private_show", changeReceiver);
        BroadcastUtils.registerReceiver(getActivity(), "action_user_praise_show", changeReceiver);
        hostActivity = (BaseFragmentActivity) getActivity();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        loadPage(1);
    }

    @Override
    public void onDestroy() {
        BroadcastUtils.unregisterReceiver(getActivity(), changeReceiver);
        super.onDestroy();
    }

    private void initViews() {
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);
        gridView = (GridView) rootView.findViewById(R.id.shows_view);
        adapter = new RightShowAdapter(activity);
        gridView.setAdapter(adapter);
        // The adapter doubles as the click listener, so a click resolves against the same items
        // list getView draws from.
        gridView.setOnItemClickListener(adapter);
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
        // A request that arrives while a task is RUNNING does nothing. That includes a
        // broadcast-triggered reload, and no indicator is ended here.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (loadType == 1) {
                pageIndex = 1;
            }
            loadTask = new RightLoadTask(loadType);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every one of the three actions leads to the same full reload. The intent's contents
            // are not read.
            loadPage(1);
        }
    };

    class RightLoadTask extends AsyncTask<Void, Void, List<UserProfile>> {
        private int loadType;

        public RightLoadTask(int loadType) {
            this.loadType = loadType;
        }

        @Override
        protected List<UserProfile> doInBackground(Void... voids) {
            return fetchShows(voids);
        }

        protected List<UserProfile> fetchShows(Void... voids) {
            // Reads pageIndex on the pool thread after loadPage has set it.
            return ShowApi.getShowList(pageIndex);
        }

        @Override
        protected void onPostExecute(List<UserProfile> userList) {
            showResult(userList);
        }

        protected void showResult(List<UserProfile> userList) {
            super.onPostExecute(userList);
            // end the refresh or load-more indicator
            if (loadType == 1) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }

            // 20 entries make a full page. Example: a refresh returning 20 moves pageIndex to 2
            // and enables load-more; a following load-more returning 7 leaves it at 2 and disables
            // load-more.
            if (userList != null && userList.size() >= 20) {
                pageIndex += 1;
                refreshLayout.setEnableLoadmore(true);
                refreshLayout.setAutoLoadMore(true);
            } else {
                refreshLayout.setEnableLoadmore(false);
                refreshLayout.setAutoLoadMore(false);
            }

            if (loadType == 1) {
                // On refresh a null result clears the grid. On load-more addItems skips null and
                // keeps the loaded entries.
                adapter.replaceItems(userList);
            } else {
                adapter.addItems(userList);
            }
        }
    }

    class RightShowAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private Context context;
        private LayoutInflater inflater;
        private List<UserProfile> items;
        private int itemSize;
        private int spacing;

        public RightShowAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = new ArrayList<>();
            this.spacing = CommonUtil.dpToPx(context, 3.0F);
            int screenWidth = CommonUtil.getScreenWidth(context);
            // Only one gap, between the two columns, is subtracted. Example: if dpToPx returns 9
            // on a 1080-pixel screen, itemSize is (1080 - 9) / 2 = 535.
            this.itemSize = (screenWidth - spacing) / 2;
        }

        public void addItems(List<UserProfile> shows) {
            if (shows != null) {
                items.addAll(shows);
                notifyDataSetChanged();
            }
        }

        public void replaceItems(List<UserProfile> shows) {
            items.clear();
            if (shows != null) {
                items.addAll(shows);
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

        public UserProfile getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RightItemHolder holder = null;
            if (convertView == null || convertView.getTag() == null) {
                holder = new RightItemHolder();
                convertView = inflater.inflate(R.layout.fm_show_right_item, null);
                holder.container = convertView.findViewById(R.id.Show_Layout);
                holder.headImage = (ImageView) convertView.findViewById(R.id.Head_Image);
                holder.showImage = (ImageView) convertView.findViewById(R.id.Show_Image);
                holder.typeText = (TextView) convertView.findViewById(R.id.Show_Type_Text);
                holder.titleText = (TextView) convertView.findViewById(R.id.Show_Title_Text);
                holder.hotText = (TextView) convertView.findViewById(R.id.Show_Hot_Text);
                holder.unlockView = convertView.findViewById(R.id.Unlock_View);
                holder.container.getLayoutParams().width = itemSize;
                // Multiplying before dividing keeps the 500:372 ratio. With itemSize 535 the
                // height is 267500 / 372 = 719, whereas 535 / 372 * 500 would give 500.
                holder.container.getLayoutParams().height = itemSize * 500 / 372;
                convertView.setTag(holder);
            } else {
                holder = (RightItemHolder) convertView.getTag();
            }
            final UserProfile show = getItemAt(position);
            if (show != null) {
                // The fields are bound as they stand. The large picture comes from show.sex and
                // the avatar from show.province; the title, type and heat texts below come from
                // height, avatar and hobby.
                ImageLoader.loadNormalImage(context, show.sex, holder.showImage);
                ImageLoader.loadAvatar(context, show.province, holder.headImage);

                holder.titleText.setText(show.height);
                holder.typeText.setText(show.avatar);
                holder.hotText.setText("人气：" + show.hobby);

                // "1".equals also handles a null education by hiding the view. Both outcomes set
                // visibility because cells are recycled.
                holder.unlockView.setVisibility("1".equals(show.education) ? View.VISIBLE : View.GONE);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            intent.setClass(context, ShowPlayActivity.class);
            // items is the ArrayList built in the constructor, so the Serializable cast holds. The
            // activity receives every entry loaded so far along with the index of the tapped one.
            intent.putExtra("extra_user_show_list", (Serializable) this.items);
            intent.putExtra("extra_position", position);
            startActivity(intent);
        }

        class RightItemHolder {
            ImageView showImage;
            ImageView headImage;
            TextView typeText;
            TextView titleText;
            TextView hotText;
            View unlockView;
            View container;
        }
    }
}
