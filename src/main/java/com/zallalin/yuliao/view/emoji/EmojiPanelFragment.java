/*
 * Builds a grid from the list returned by EmojiHelper.getEmojiList, with one extra cell at the
 * end. Both the adapter and the click handler test position < emojis.size(), so the cells they
 * draw and the actions they fire stay aligned: lower positions are emojis and the last one is
 * delete. The list is fetched once, when the view is created. Clicks go to the listener set
 * through setOnEmojiActionListener and are ignored while none is set.
 */
package com.zallalin.yuliao.view.emoji;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zallalin.yuliao.R;

import java.util.List;

/**
 * 表情面板: EmojiHelper 的表情网格, 最后一格是删除键
 */
public class EmojiPanelFragment extends Fragment {

	public interface OnEmojiActionListener {
		void onEmojiSelected(EmojiItem item);

		void onDelete();
	}

	private OnEmojiActionListener listener;

	public void setOnEmojiActionListener(OnEmojiActionListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_emoji_panel, container, false);
		final List<EmojiItem> emojis = EmojiHelper.getEmojiList();
		GridView grid = (GridView) view.findViewById(R.id.emoji_grid);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// With 20 emojis there are 21 cells, and index 20 is the delete key.
				return emojis.size() + 1;
			}

			@Override
			public Object getItem(int position) {
				// The delete cell has no item, so getItem returns null for it.
				return position < emojis.size() ? emojis.get(position) : null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused, but its image is always reset below, so it never keeps
				// a previous cell's picture.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_emoji, parent, false);
				}
				ImageView image = (ImageView) convertView.findViewById(R.id.emoji_image);
				image.setImageResource(position < emojis.size() ? emojis.get(position).getResId() : R.drawable.emoji_delete);
				return convertView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The listener is read at click time, so it may be set after the view has been
				// created.
				if (listener == null) {
					return;
				}
				if (position < emojis.size()) {
					listener.onEmojiSelected(emojis.get(position));
				} else {
					listener.onDelete();
				}
			}
		});
		return view;
	}
}
