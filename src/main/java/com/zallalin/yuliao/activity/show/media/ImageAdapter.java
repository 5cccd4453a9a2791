/*
 * Shows local image files, given as path strings, as equally sized, centre-cropped thumbnails in a
 * RecyclerView. Paths arrive one at a time through addPath, which grows the list that getItemCount
 * and onBindViewHolder read. Each bound item loads its file through Glide.
 */
package com.zallalin.yuliao.activity.show.media;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zallalin.yuliao.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageHolder> {
    private final Context context;
    /**
     * Sole data source for the adapter; each entry is a file path that is turned into a file Uri
     * when its row is bound.
     */
    private ArrayList<String> paths = new ArrayList<>();

    public ImageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        // ten thumbnails fit across the screen width minus both margins
        int itemWidth = (context.getResources().getDisplayMetrics().widthPixels - padding * 2) / 10;
        int itemHeight = context.getResources().getDimensionPixelOffset(R.dimen.ugc_item_thumb_height);
        // The ImageView is the whole item view, which is why ImageHolder can cast its view
        // straight to ImageView.
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ImageHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        String path = paths.get(position);
        Glide.with(context).load(Uri.fromFile(new File(path))).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    public void addPath(int position, String path) {
        // The path always goes at the end of the list, and the position argument is used only for
        // the insert notification.
        paths.add(path);
        notifyItemInserted(position);
    }

    public class ImageHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public ImageHolder(View imageView) {
            super(imageView);
            this.imageView = (ImageView) imageView;
        }
    }
}
