/*
 * Shows one user's gift records in a paged list with pull-to-refresh and load-more. The user id
 * and sex come from the fragment arguments. The field page is shared: loadGifts resets it to 1 for
 * a refresh, the background task requests that page with size 20, and showResult uses it to choose
 * between replacing and appending rows, advancing it after a full page. At most one load task runs
 * at a time, and it is cancelled in onDestroy.
 */
package com.zallalin.yuliao.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.gift.ReceiveGiftActivity;
import com.zallalin.yuliao.api.GiftApi;
import com.zallalin.yuliao.model.Gift;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReceivedGiftFragment extends BaseFragment {
	private String userId, userSex;
	private ReceiveGiftActivity giftActivity;
	private View contentView;
	private TextView emptyText;
	private int page;
	private TwinklingRefreshLayout refreshLayout;
	private ListView listView;
	private ReceivedGiftAdapter adapter;
	private ReceivedGiftLoadTask loadTask;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_right_gift, container, false);
		Bundle bundle = getArguments();
		// The fragment must be given arguments; a null bundle throws here, and a missing key
		// leaves its field null.
		userId = bundle.getString("extra_user_id");
		userSex = bundle.getString("extra_user_sex");
		// The host must be ReceiveGiftActivity; it also serves as the adapter's context.
		giftActivity = (ReceiveGiftActivity) getActivity();
		initViews();

		return contentView;
	}

	private void initViews() {
		emptyText = (TextView) contentView.findViewById(R.id.No_Gift_Text);
		listView = (ListView) contentView.findViewById(R.id.List_View);
		adapter = new ReceivedGiftAdapter(giftActivity);
		listView.setAdapter(adapter);

		refreshLayout = (TwinklingRefreshLayout) contentView.findViewById(R.id.TwinklingRefreshLayout);
		setupRefreshLayout(refreshLayout);
		loadGifts(1);

		refreshLayout.setOnRefreshListener(refreshListener);
	}

	RefreshListenerAdapter refreshListener = new RefreshListenerAdapter() {
		@Override
		public void onRefresh(TwinklingRefreshLayout refreshLayout) {
			loadGifts(1);
		}

		@Override
		public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
			// Mode 2 leaves page unchanged; it already points at the next page because showResult
			// advanced it after the last full page.
			loadGifts(2);
		}
	};

	// mode 1 reloads from the first page, other modes load the next page
	private void loadGifts(int mode) {
		if (null != loadTask && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			// the running task ends only its own spinner, so the dropped request's one ends here
			if (mode == 1) {
				refreshLayout.finishRefreshing();
			} else {
				refreshLayout.finishLoadmore();
			}
			return;
		}
		if (mode == 1) {
			page = 1;
		}
		loadTask = new ReceivedGiftLoadTask();
		// Runs on the shared thread pool; the running-status check above keeps a second load from
		// starting while this one is in progress.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
		if (null != loadTask) {
			// A cancelled AsyncTask does not call onPostExecute, so no result is applied to the
			// destroyed view.
			loadTask.cancel(true);
		}
	}

	class ReceivedGiftLoadTask extends AsyncTask<Void, Void, List<Gift>> {

		@Override
        protected List<Gift> doInBackground(Void... params) {
			return queryGifts(params);
		}

		@Override
        protected void onPostExecute(List<Gift> result) {
			showResult(result);
		}

		protected List<Gift> queryGifts(Void... params) {
			// Page and page size go to the API as strings; page is read on the background thread
			// when the request is made.
			return GiftApi.getGiftRecordsPage(userId, "" + page, "20", userSex);
		}

		protected void showResult(List<Gift> result) {
			super.onPostExecute(result);
			// page is 1 only for a reload, because any full page moves it to 2 or beyond.
			if (page == 1) {
				refreshLayout.finishRefreshing();
				emptyText.setVisibility(View.GONE);
				if (result == null || result.size() == 0) {
					String text = "1".equals(userSex) ? "他还没有送出过礼物" : "她还没有收到过礼物~~";
					emptyText.setText(text);
					emptyText.setVisibility(View.VISIBLE);
				}
				adapter.replaceItems(result);
			} else {
				refreshLayout.finishLoadmore();
				adapter.appendItems(result);
			}
			// A page of 20 or more means more may follow: after a first page of 20, page becomes 2
			// and load-more is on; if the next request returns 7, those are appended, page stays 2
			// and load-more turns off.
			if (result != null && result.size() >= 20) {
				page++;
				refreshLayout.setEnableLoadmore(true);
			} else {
				refreshLayout.setEnableLoadmore(false);
			}
		}
	}

	private class ReceivedGiftAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<Gift> items;

		public ReceivedGiftAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			items = new ArrayList<>();
		}

		/**
		 * A null list clears the rows, so a failed reload leaves an empty list.
		 */
		public void replaceItems(List<Gift> items) {
			this.items.clear();
			if (null != items) {
				this.items.addAll(items);
			}
			notifyDataSetChanged();
		}

		public void appendItems(List<Gift> items) {
			// A null page leaves the rows as they are and skips the change notification.
			if (null != items) {
				this.items.addAll(items);
				notifyDataSetChanged();
			}
		}

		@Override
        public int getCount() {
			return null == items ? 0 : items.size();
		}

		@Override
        public Object getItem(int position) {
			return getItemAt(position);
		}

		public Gift getItemAt(int position) {
			return items.get(position);
		}

		@Override
        public long getItemId(int position) {
			return position;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (null == convertView) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.item_right_gift, null);
				holder.giftImage = (ImageView) convertView.findViewById(R.id.Gift_Image);
				holder.titleText = (TextView) convertView.findViewById(R.id.Title_Text);
				holder.yCoinText = (TextView) convertView.findViewById(R.id.yCoin_Text);
				holder.timeText = (TextView) convertView.findViewById(R.id.Time_Text);
				holder.headImage = (ImageView) convertView.findViewById(R.id.Head_Image);
				holder.nameText = (TextView) convertView.findViewById(R.id.Name_Text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Gift gift = getItemAt(position);
			ImageLoader.loadSmallImage(context, gift.imageUrl, holder.giftImage);
			holder.titleText.setText(gift.name);
			// Sex "0" shows the Y-coin amount; any other value shows the gold-coin amount.
			if ("0".equals(userSex)) {
				holder.yCoinText.setText("Y币: " + gift.yCoin);
			} else {
				holder.yCoinText.setText("金币: " + gift.goldCoin);
			}
			holder.timeText.setText(gift.createTime);

			ImageLoader.loadAvatarWithBorder(context, gift.userPic, holder.headImage);
			holder.nameText.setText(gift.userName);
			// The listener is set on every bind so a recycled row opens the page of the gift it
			// now shows, not the one it showed before.
			holder.headImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserInfoHelper.openUserPageByType(gift.userId, context, "");
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView giftImage;
			TextView titleText;
			TextView yCoinText;
			TextView timeText;
			ImageView headImage;
			TextView nameText;
		}
	}

}
