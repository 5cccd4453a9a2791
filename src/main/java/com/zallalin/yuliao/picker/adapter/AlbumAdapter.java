/*
 * Lists photo albums as rows that show the first image as a cover and the bucket name with its
 * count, and also serves as the list's item click handler. configure sets the image type and pick
 * limit used by later clicks. A click opens UserImageChooseActivity with that limit, or
 * ChooseSinglePicActivity for types "5" and "4"; both are started for result with request code 1
 * from the context, which therefore has to be an Activity. The album list is kept by reference and
 * not copied.
 */
package com.zallalin.yuliao.picker.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.image.ChooseSinglePicActivity;
import com.zallalin.yuliao.image.UserImageChooseActivity;
import com.zallalin.yuliao.pic.AlbumInfo;
import com.zallalin.yuliao.utils.ImageLoader;

import java.io.Serializable;
import java.util.List;

public class AlbumAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private Context context;

	private List<AlbumInfo> albums;

	private LayoutInflater inflater;

	private String imageType;

	/**
	 * Pick limit passed to the multi-pick screen until configure changes it.
	 */
	private int maxCount = 9;

	/**
	 * Call before clicks happen; without it imageType stays null, matches neither "5" nor "4" and
	 * so takes the multi-pick branch.
	 */
	public void configure(String type, int maxCount) {
		imageType = type;
		this.maxCount = maxCount;
	}

	public AlbumAdapter(Context context, List<AlbumInfo> albums) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.albums = albums;
	}

	@Override
	public int getCount() {
		return albums == null ? 0 : albums.size();
	}

	@Override
	public Object getItem(int position) {
		return getAlbum(position);
	}

	public AlbumInfo getAlbum(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is assumed to already carry an AlbumHolder tag.
		if (convertView == null) {
			AlbumHolder holder = new AlbumHolder();
			convertView = inflater.inflate(R.layout.sel_img2_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		}

		AlbumHolder holder = (AlbumHolder) convertView.getTag();
		AlbumInfo album = getAlbum(position);
		if (album != null) {
			// For example, bucket "Camera" with count 12 shows "Camera (12)".
			holder.name.setText(album.bucketName + " (" + album.count + ")");
			if (album.images != null && album.images.size() > 0) {
				String path = album.images.get(0).path;
				ImageLoader.loadNormalImage(context, path, holder.image);
			} else {
				// Clears the cover so a recycled row does not keep another album's image.
				holder.image.setImageBitmap(null);
			}
		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (albums != null && albums.size() > 0) {
			AlbumInfo album = albums.get(position);
			if (album != null) {
				if(!"5".equals(imageType) && !"4".equals(imageType)){
					Intent intent = new Intent();
					intent.setClass(context, UserImageChooseActivity.class);
					intent.putExtra("extra_image_type", imageType);
					intent.putExtra("extra_image_count", maxCount);
					// The image list is cast to Serializable for the extra, so its runtime list
					// class has to be serializable or the cast throws.
					intent.putExtra("extra_image_list", (Serializable) album.images);
					((Activity) context).startActivityForResult(intent, 1);
				}
				else {
					Intent intent = new Intent(context, ChooseSinglePicActivity.class);
					intent.putExtra("extra_image_type", imageType);
					intent.putExtra("extra_image_list", (Serializable) album.images);
					((Activity) context).startActivityForResult(intent, 1);
				}
			}
		}
	}

	class AlbumHolder {
		ImageView image;
		TextView name;
	}

}
