/*
 * Shows a user's gift records as a four-column grid of images with counts, loaded once when the
 * view is created, with no paging or refresh. User id and sex come from the fragment arguments;
 * one background task fetches the records, and its result either fills the grid or shows an empty
 * message. The task is cancelled in onDestroy.
 */
package com.zallalin.yuliao.fragment;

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
import com.zallalin.yuliao.activity.gift.ReceiveGiftActivity;
import com.zallalin.yuliao.api.GiftApi;
import com.zallalin.yuliao.model.Gift;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SentGiftFragment extends BaseFragment {
	private String userId, userSex;
	private ReceiveGiftActivity giftActivity;
	private View contentView;
	private TextView emptyText;
	private GridView gridView;
	private SentGiftAdapter adapter;
	private SentGiftLoadTask loadTask;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_left_gift, container, false);
		Bundle bundle = getArguments();
		userId = bundle.getString("extra_user_id");
		userSex = bundle.getString("extra_user_sex");
		giftActivity = (ReceiveGiftActivity) getActivity();
		initViews();

		return contentView;
	}

	private void initViews() {
		gridView = (GridView) contentView.findViewById(R.id.Grid_View);
		adapter = new SentGiftAdapter(giftActivity);
		gridView.setAdapter(adapter);
		emptyText = (TextView) contentView.findViewById(R.id.No_Gift_Text);

		loadTask = new SentGiftLoadTask();
		// Starts the single load on AsyncTask's default executor; the task reads userId and
		// userSex, which onCreateView sets before calling initViews.
		loadTask.execute();
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
		if (null != loadTask) {
			loadTask.cancel(true);
		}
	}

	class SentGiftLoadTask extends AsyncTask<Void, Void, List<Gift>> {

		@Override
        protected List<Gift> doInBackground(Void... params) {
			return queryGifts(params);
		}

		@Override
        protected void onPostExecute(List<Gift> result) {
			showResult(result);
		}

		protected List<Gift> queryGifts(Void... params) {
			return GiftApi.getGiftRecords(userId, userSex);
		}

		protected void showResult(List<Gift> result) {
			super.onPostExecute(result);
			emptyText.setVisibility(View.GONE);
			if (result == null || result.size() == 0) {
				String text = "1".equals(userSex) ? "他还没有送出过礼物" : "她还没有收到过礼物~~";
				emptyText.setText(text);
				emptyText.setVisibility(View.VISIBLE);
				// A null or empty result returns before touching the adapter, so the grid keeps
				// the rows it had, which after this single load is none.
				return;
			}
			adapter.replaceItems(result);
		}
	}

	private class SentGiftAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private int spacing;
		private int screenWidth;
		private List<Gift> items;

		public SentGiftAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			items = new ArrayList<>();
			// Screen width and a 5dp gap converted to pixels are read once here and used by
			// getView to size every cell.
			screenWidth = CommonUtil.getScreenWidth(this.context);
			spacing = CommonUtil.dpToPx(this.context, 5.0F);
		}

		public void replaceItems(List<Gift> items) {
			this.items.clear();
			if (null != items) {
				this.items.addAll(items);
			}
			notifyDataSetChanged();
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

				convertView = inflater.inflate(R.layout.item_left_gift, null);
				holder.giftImage = (ImageView) convertView.findViewById(R.id.Gift_Image);
				holder.countText = (TextView) convertView.findViewById(R.id.Count_Text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Gift gift = getItemAt(position);
			ImageLoader.loadSmallImage(context, gift.imageUrl, holder.giftImage);
			holder.countText.setText("X" + gift.amount);

			// four items per row
			android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.giftImage.getLayoutParams();
			// Nine gaps are taken off the screen width and the rest split four ways into a square:
			// at 1080 px wide with a 15 px gap this is (1080 - 135) / 4 = 236 after integer
			// division. The cast requires the image's parent to be a LinearLayout.
			params.width = (screenWidth - 9 * spacing) / 4;
			params.height = (screenWidth - 9 * spacing) / 4;

			return convertView;
		}

		class ViewHolder {

			ImageView giftImage;
			TextView countText;
		}
	}

}
