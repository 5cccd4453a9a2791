/*
 * Shows images in a grid with no selection control, each cell a square one third of the screen
 * width less 20dp. The cell size is computed once in the constructor and applied to every image as
 * it is bound, and images are loaded through ImageLoader with the activity as context. The image
 * list is held by reference.
 */
package com.zallalin.yuliao.picker.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.pic.ImageInfo;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.ImageLoader;

import java.util.List;

public class DisabledImageAdapter extends BaseAdapter {

	private Activity activity;

	private List<ImageInfo> images;

	private LayoutInflater inflater;

	private int itemSize;

	public DisabledImageAdapter(Activity context, List<ImageInfo> images) {
		this.images = images;
		// Integer division drops the remainder: a 1080 px wide screen with 20dp as 60 px gives
		// (1080 - 60) / 3 = 340 px cells.
		itemSize = (CommonUtil.getScreenWidth(context) - CommonUtil.dpToPx(
				context, 20.0F)) / 3;
		this.inflater = LayoutInflater.from(context);
		this.activity = context;
	}

	@Override
	public int getCount() {
		return images == null ? 0 : images.size();
	}

	@Override
	public Object getItem(int position) {
		return getPicture(position);
	}

	public ImageInfo getPicture(int position) {
		// Yields null for a null list, though getCount then reports 0.
		return images == null ? null : images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			DisabledImageHolder holder = new DisabledImageHolder();
			convertView = inflater.inflate(R.layout.sel_img_item_check_disable,
					null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		}
		DisabledImageHolder holder = (DisabledImageHolder) convertView.getTag();
		ImageInfo image = getPicture(position);
		// A null entry leaves the row as it was, so a recycled row keeps its old picture.
		if (image != null) {
			// New FrameLayout params on every bind, sized to itemSize both ways.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					itemSize, itemSize);
			holder.image.setLayoutParams(params);
			ImageLoader.loadNormalImage(activity, image.path, holder.image);
		}
		return convertView;
	}

	class DisabledImageHolder {
		private ImageView image;
	}
}
