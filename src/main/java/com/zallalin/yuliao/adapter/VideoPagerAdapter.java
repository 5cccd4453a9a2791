/*
 * Pages through a list of media Photos in a ViewPager, looping without end when there are two or
 * more. Page positions are mapped back onto the list with a modulo. Each page view is either taken
 * from a small cache of removed views or inflated fresh. Each page shows the image named by
 * giftName; when giftPrice is "1", it also shows a play icon and opens the video screen on tap.
 */
package com.zallalin.yuliao.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.info.SelfVideoActivity;
import com.zallalin.yuliao.model.Photo;
import com.zallalin.yuliao.utils.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideoPagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<Photo> videos;
    /**
     * Holds the list size as of the last setVideos call; getCount and the modulo in
     * instantiateView both read it.
     */
    private int count;
    private class VideoViewHolder{
        ImageView image;
        ImageView playIcon;
    }

    public VideoPagerAdapter(Context context) {
        this.context = context;
        this.videos = new ArrayList<Photo>();
        this.inflater = LayoutInflater.from(this.context);
        this.recycledViews = new LinkedList<View>();
    }

    public void setVideos(List<Photo> videos) {
        this.videos.clear();

        if (videos != null && videos.size() > 0) {
            this.videos.addAll(videos);
        }

        this.count = this.videos == null ? 0 : this.videos.size();

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Two or more videos report Integer.MAX_VALUE pages so the pager can keep scrolling; one
        // video gives a single page and none gives zero.
        return count > 1 ? Integer.MAX_VALUE : count;
    }

    public Photo getVideo(int index) {
        return this.videos.get(index);
    }

    @Override
    public void destroyItem(ViewGroup container,int position,Object object) {
        if (container != null) {
            container.removeView((View) object);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-create every page after notifyDataSetChanged,
        // so data from setVideos shows even on pages already built.
        return POSITION_NONE;
    }


	/**
	 * View的缓存池。
	 */
	LinkedList<View> recycledViews;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateView(container, position);
    }

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * 回收资源
	 */
	@Override
	public void destroyItem(View container, int position, Object view) {


		//旧view直接回收
		if (recycledViews.size() > 0) {
			// The cache is emptied before the removed view is stored, so it holds at most one
			// view.
			recycledViews.clear();
		}

		((ViewGroup) container).removeView((View) view);
		if (view != null) {
			recycledViews.add((View) view);
		}
	}

	public View instantiateView(ViewGroup container, int position) {
		// Example: with three videos, page 7 maps to video 7 % 3 = 1.
		final  Photo video = this.getVideo(position%count);
		View view;
		VideoViewHolder viewHolder = null;
		if (recycledViews.size() == 0) { // 缓存池为空时创建一个View
			view = LayoutInflater.from(context).inflate(R.layout.item_user_image_video, null);
			viewHolder = new VideoViewHolder();
			viewHolder.image = (ImageView) view.findViewById(R.id.Image_View);
			viewHolder.playIcon = (ImageView) view.findViewById(R.id.Play_Image);
			view.setTag(viewHolder);
		} else { // 当缓冲池不为空时从缓冲池取出一个View
			// A reused view already carries the VideoViewHolder set in its tag when it was
			// inflated.
			view = recycledViews.removeFirst();
			viewHolder = (VideoViewHolder) view.getTag();
		}
		viewHolder.playIcon.setVisibility(View.GONE);
		ImageLoader.loadBigImage(this.context, video.giftName, viewHolder.image);

		// Reset before the check so a reused view does not keep the play icon from its previous
		// video.
		viewHolder.playIcon.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(video.giftPrice) && "1".equals(video.giftPrice)) {
			viewHolder.playIcon.setVisibility(View.VISIBLE);
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only pages whose giftPrice is "1" react to taps; they open SelfVideoActivity
				// with the image URL from giftName and the path from giftUnit.
				if (!TextUtils.isEmpty(video.giftPrice) && "1".equals(video.giftPrice)) {
					Intent intent = new Intent(context, SelfVideoActivity.class);
					intent.putExtra("extra_image_url", video.giftName);
					intent.putExtra("path", video.giftUnit);
					context.startActivity(intent);
				}
			}
		});
		container.addView(view);
		return view;
	}

}
