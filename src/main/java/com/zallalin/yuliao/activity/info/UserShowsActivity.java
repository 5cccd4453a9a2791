/*
 * Shows one user's shows (user id from the "extra_userid" extra) in a two-column grid with
 * pull-to-refresh and load-more, requested page by page through ApiService.getUserFeed. Refresh
 * pulls, load-more pulls and three broadcast actions all go through loadShows, which starts a
 * LoadShowsTask only when none is running. The task reads the shared page counter on the
 * background thread. On the main thread it then finishes the matching pull indicator, advances
 * page when a full page of 20 arrived, and either replaces or appends the adapter's list. Tapping
 * a cell hands the whole loaded list and the tapped position to ShowPlayActivity.
 */
package com.zallalin.yuliao.activity.info;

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
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.model.UserProfile;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.view.TitleLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserShowsActivity extends BaseFragmentActivity {
    private TwinklingRefreshLayout refreshLayout;
    private GridView showsGrid;
    private ShowsAdapter adapter;

    private String userId;

    /**
     * Next page to request; reset to 1 on refresh and advanced only after a full page arrives, so
     * load-more always asks for the page after the last full one.
     */
    private int page = 1;

    /**
     * Most recent task, kept so loadShows can tell whether a load is running and onDestroy can
     * cancel it.
     */
    private LoadShowsTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_shows);

        this.userId = getIntent().getStringExtra("extra_userid");
        // All three actions share one receiver, and each of them causes a full refresh from page
        // 1.
        BroadcastUtils.registerReceiver(this, "action_user_delet_show", refreshReceiver);
        BroadcastUtils.registerReceiver(this, "action_user_look_private_show", refreshReceiver);
        BroadcastUtils.registerReceiver(this, "action_user_praise_show", refreshReceiver);

        initViews();
        // The initial load uses refresh mode so the list is replaced and the page reset; initViews
        // must run first because the task's result touches refreshLayout and adapter.
        loadShows(1);
    }


    private void initViews(){
        bindTitleLayout((TitleLayout)findViewById(R.id.title_layout));

        // 刷新布局
        refreshLayout = findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);

        showsGrid = findViewById(R.id.shows_view);
        adapter = new ShowsAdapter(this);
        showsGrid.setAdapter(adapter);
        showsGrid.setOnItemClickListener(adapter);
    }

    /**
     * A value of 1 means refresh; any other value means load-more.
     */
    private void loadShows(int refresh){
        // Only one load runs at a time: a refresh or load-more requested while a task is RUNNING
        // is dropped, not queued, and the pull indicator for the dropped request is finished here.
        if(loadTask == null ||
                loadTask.getStatus() != AsyncTask.Status.RUNNING){
            // Page is reset before the task starts because fetchShows reads the field instead of
            // taking it as an argument.
            if(refresh == 1){
                page = 1;
            }
            loadTask = new LoadShowsTask(refresh);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if(refresh == 1){
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
    }

    RefreshListenerAdapter refreshListener = new RefreshListenerAdapter() {
        @Override
        public void onRefresh(TwinklingRefreshLayout refreshLayout) {
            loadShows(1);
        }

        @Override
        public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
            loadShows(2);
        }
    };

    /**
     * Triggered by the delete, private-view and praise broadcasts registered in onCreate; it goes
     * through loadShows, so it is dropped while a load is running.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadShows(1);
        }
    };

    @Override
    public void onDestroy(){
        BroadcastUtils.unregisterReceiver(this, refreshReceiver);
        if(loadTask != null){
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a late result
            // does not reach the views of the destroyed activity.
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    class LoadShowsTask extends AsyncTask<Void, Void, List<UserProfile>> {

        /**
         * Chooses both which pull indicator to finish and whether the result replaces (1) or
         * extends (any other value) the list.
         */
        private int mode;  // 1=刷新, 2=加载更多

        public LoadShowsTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected List<UserProfile> doInBackground(Void... params) {
            return fetchShows(params);
        }

        @Override
        protected void onPostExecute(List<UserProfile> result) {
            showResult(result);
        }

        /**
         * Runs on the background thread and reads page at that moment.
         */
        protected List<UserProfile> fetchShows(Void... params) {
            return ApiService.getUserFeed(userId, page);
        }

        protected void showResult(List<UserProfile> showList) {
            super.onPostExecute(showList);

            if(mode == 1){
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }

            // a full page means more may follow
            if (showList != null && showList.size()>=20) {
                // Example: a first refresh returning 20 items moves page from 1 to 2, so the next
                // load-more fetches page 2; a reply of 12 items or null leaves page alone and
                // disables load-more.
                page++;
                refreshLayout.setEnableLoadmore(true);
            }else {
                refreshLayout.setEnableLoadmore(false);
            }

            // A null result in refresh mode empties the grid, while in load-more mode it leaves
            // the existing items untouched.
            if(mode == 1){
                // 刷新
                adapter.replaceShows(showList);
            } else {
                // 加载更多
                adapter.appendShows(showList);
            }
        }
    }

    class ShowsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
        private Context context;
        private LayoutInflater inflater;
        private List<UserProfile> shows;
        private int spacing;
        private int itemWidth;

        public ShowsAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.shows = new ArrayList<UserProfile>();

            // Each cell is half of the screen width minus one spacing; e.g. on a 1080 px screen
            // with a 9 px spacing, (1080 - 9) / 2 = 535 px by integer division.
            spacing = CommonUtil.dpToPx(context, 3.0F);
            itemWidth = (CommonUtil.getScreenWidth(context)-spacing)/2;
        }

        public void appendShows(List<UserProfile> showList){
            if(showList != null) {
                shows.addAll(showList);
                notifyDataSetChanged();
            }
        }

        /**
         * Clears even when showList is null, so a failed refresh shows an empty grid.
         */
        public void replaceShows(List<UserProfile> showList){
            shows.clear();
            if(showList != null) {
                shows.addAll(showList);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return shows.size();
        }

        @Override
        public Object getItem(int position) {
            return getShow(position);
        }

        public UserProfile getShow(int position){
            return shows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShowHolder holder;
            // A recycled view without a holder tag is treated like a new one and inflated again.
            if(convertView==null   || convertView.getTag() == null){
                holder = new ShowHolder();
                convertView = inflater.inflate(R.layout.activity_user_shows_item, null);
                holder.layout = convertView.findViewById(R.id.Show_Layout);
                holder.image = convertView.findViewById(R.id.Show_Image);
                holder.typeText = convertView.findViewById(R.id.Show_Type_Text);
                holder.titleText = convertView.findViewById(R.id.Show_Title_Text);
                holder.hotText = convertView.findViewById(R.id.Show_Hot_Text);
                holder.unlockView = convertView.findViewById(R.id.Unlock_View);
                holder.layout.getLayoutParams().width = itemWidth;
                // Fixed 372:500 aspect ratio; with itemWidth 535 the height is 535 * 500 / 372 =
                // 719 by integer division.
                holder.layout.getLayoutParams().height = itemWidth*500/372;
                convertView.setTag(holder);
            }else{
                holder = (ShowHolder)convertView.getTag();
            }

            UserProfile show = getShow(position);
            if(show != null){
                // Image source comes from sex, the title from height, the type label from avatar
                // and the popularity label from hobby.
                ImageLoader.loadImage(context, show.sex, holder.image);
                holder.titleText.setText(show.height);
                holder.typeText.setText(show.avatar);
                holder.hotText.setText("人气：" + show.hobby);
                // The unlock marker is shown only when education is exactly "1"; null or any other
                // value hides it.
                holder.unlockView.setVisibility("1".equals(show.education) ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            intent.setClass(this.context, ShowPlayActivity.class);
            // shows is always the ArrayList built in the constructor, so the cast holds; the next
            // screen gets the whole loaded list plus the index into it, not just the tapped item.
            intent.putExtra("extra_user_show_list", (Serializable)shows);
            intent.putExtra("extra_position", position);
            this.context.startActivity(intent);
        }


        class ShowHolder{
            View layout;
            ImageView image;
            TextView typeText;
            TextView titleText;
            TextView hotText;
            View unlockView;
        }
    }
}
