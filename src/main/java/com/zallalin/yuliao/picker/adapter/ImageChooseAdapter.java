/*
 * Shows images in a grid, each with a checkbox; a selection is the selected flag of an ImageInfo
 * in the shared list, so counts are found by scanning that list. A checkbox tap goes through
 * checkClickListener, which finds the item by the position tag, keeps the maxSelect limit and
 * reports the new count to the SelectionListener. Tapping an image opens an ImagePreviewDialog on
 * the same list, and selectionCallback refreshes the grid and recounts when the dialog reports a
 * check change.
 */
package com.zallalin.yuliao.picker.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.pic.ImageInfo;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.ImagePreviewDialog;

import java.util.List;

public class ImageChooseAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private Context context;

	private List<ImageInfo> images;

	private LayoutInflater inflater;

	private ImagePreviewDialog previewDialog;

	private int maxSelect;

	private int itemSize;

	private SelectionListener selectionListener;

	public void setSelectionListener(SelectionListener listener) {
		selectionListener = listener;
	}

	/**
	 * Passed to each preview dialog opened in onItemClick.
	 */
	private ImagePreviewDialog.PreviewListener selectionCallback = new ImagePreviewDialog.PreviewListener() {

		@Override
		public void onSubmit() {
			// The dialog's submit is passed on as onSelectionCleared.
			if (selectionListener != null) {
				selectionListener.onSelectionCleared();
			}
		}

		@Override
		public void onCheckChanged() {
			// Redraws the checkboxes, then counts the selected flags again from the list rather
			// than from the dialog.
			notifyDataSetChanged();
			int count = 0;
			for (ImageInfo image : images) {
				count = image.selected ? count + 1 : count;
			}
			if (selectionListener != null) {
				selectionListener.onSelectionCountChanged(count);
			}
		}

	};

	public ImageChooseAdapter(Context context, List<ImageInfo> images,
			int maxSelect) {
		inflater = LayoutInflater.from(context);
		this.maxSelect = maxSelect;
		this.context = context;
		this.images = images;

		// Same sizing as the disabled grid: (screen width - 20dp) / 3, rounded down.
		itemSize = (CommonUtil.getScreenWidth(context) - CommonUtil.dpToPx(
				context, 20.0F)) / 3;
	}

	@Override
	public int getCount() {
		return images == null ? 0 : images.size();
	}

	@Override
	public Object getItem(int position) {
		return getImage(position);
	}

	public ImageInfo getImage(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null || convertView.getTag() == null) {
			ImageHolder holder = new ImageHolder();
			convertView = inflater.inflate(R.layout.list_item_choose_image,
					null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.checkBox = (ImageView) convertView
					.findViewById(R.id.child_checkbox);
			convertView.setTag(holder);
		}

		ImageHolder holder = (ImageHolder) convertView.getTag();
		ImageInfo image = getImage(position);
		if (image != null) {
			ImageLoader.loadNormalImage(context, image.path, holder.image);

			// Changes the image's existing layout params in place rather than making new ones.
			ViewGroup.LayoutParams params = holder.image.getLayoutParams();
			params.height = itemSize;
			params.width = itemSize;

			holder.image.setLayoutParams(params);

			// The position on the tag lets the one shared listener find the item; each bind
			// updates it, so a recycled cell points at its new item.
			holder.checkBox.setTag(position);
			if (image.selected) {
				holder.checkBox.setImageResource(R.drawable.checkbox2_down);
			} else {
				holder.checkBox.setImageResource(R.drawable.checkbox2);
			}
			holder.checkBox.setOnClickListener(checkClickListener);
		}

		return convertView;
	}

	/**
	 * One listener shared by every checkbox.
	 */
	private View.OnClickListener checkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null) {
				int position = (Integer) tag;
				// Ignores a tag whose position is past the end of the current list.
				if (images != null && images.size() > position) {
					ImageInfo image = images.get(position);
					if (image.selected) {
						image.selected = false;

						int count = 0;
						for (ImageInfo item : images) {
							count = item.selected ? count + 1 : count;
						}

						if (selectionListener != null) {
							selectionListener.onSelectionCountChanged(count);
						}

					} else {
						int count = 0;
						for (ImageInfo item : images) {
							count = item.selected ? count + 1 : count;
						}

						// With maxSelect 9 and 9 selected, a toast shows and nothing changes. With
						// maxSelect 1 and one selected, all flags clear and the new image becomes
						// the only one, count 1. With maxSelect 0, every attempt gets the toast.
						if (count >= maxSelect) {

							if (maxSelect != 1) {
								Toast.makeText(context,
										"最多只能选择" + maxSelect + "张照片!",
										Toast.LENGTH_SHORT).show();
								return;
							} else {
								// single selection: replace the current choice
								for (ImageInfo item : images) {
									item.selected = false;
								}
								count = 0;
							}
						}

						count++;
						image.selected = true;

						if (selectionListener != null) {
							selectionListener.onSelectionCountChanged(count);
						}
					}

					// Refreshing the whole grid is needed because the single-pick case can uncheck
					// other cells.
					notifyDataSetChanged();
				}
			}

		}
	};

	class ImageHolder {
		ImageView image;
		ImageView checkBox;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A new dialog each tap; the context is cast, so it has to be an Activity.
		previewDialog = new ImagePreviewDialog((Activity) context);
		previewDialog.setListener(selectionCallback);
		previewDialog.show(images, position, maxSelect);
	}

	public interface SelectionListener {
		public void onSelectionCleared();

		public void onSelectionCountChanged(int count);
	}

}
