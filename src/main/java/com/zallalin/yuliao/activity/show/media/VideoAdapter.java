/*
 * Lists local videos, each with a thumbnail, a duration label and a selected marker, and tracks
 * which ones the user picks. setVideos replaces the whole list. Tapping a thumbnail either moves a
 * single pick through selectItem or flips that item's flag through toggleItem, depending on
 * setSelectMode. The flag lives on each VideoFileInfo and sets the marker's visibility on bind,
 * while selectedIndex records only the last selectItem pick, which getSelectedVideo returns.
 */
package com.zallalin.yuliao.activity.show.media;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.utils.TimeFormatter;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {
    private Context context;
    /**
     * False by default, so taps use single selection until setSelectMode(true) is called.
     */
    private boolean selectMode;
    /**
     * -1 means nothing has been picked; only selectItem changes it.
     */
    private int selectedIndex = -1;
    private ArrayList<VideoFileInfo> videos = new ArrayList<>();

    public VideoAdapter(Context context) {
        this.context = context;
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.item_ugc_video, null);
        return new VideoHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, final int position) {
        VideoFileInfo video = videos.get(position);
        holder.selectedView.setVisibility(video.isSelected() ? View.VISIBLE : View.GONE);
        // Duration is kept in milliseconds, and dividing by 1000 gives whole seconds, so 65,400 ms
        // becomes 65.
        holder.durationView.setText(TimeFormatter.formatHms(video.getDuration() / 1000L));
        Glide.with(context).load(Uri.fromFile(new File(video.getFilePath())))
                .into(holder.thumbView);
        // The listener is rebuilt on every bind so that it captures this binding's position, and
        // selectMode is read at tap time, not at bind time.
        holder.thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMode) {
                    toggleItem(position);
                } else {
                    selectItem(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Returns null until selectItem has run; toggles made in select mode do not change this
     * result.
     */
    public VideoFileInfo getSelectedVideo() {
        if (selectedIndex >= 0)
            return videos.get(selectedIndex);
        return null;
    }

    public void setVideos(ArrayList<VideoFileInfo> info) {
        // Copies the entries into the adapter's own list. An exception, such as a null argument
        // after clear, is printed and leaves the list empty, and the view is refreshed either way.
        try {
            videos.clear();
            videos.addAll(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }


    /**
     * The previous pick's flag is cleared before the new one is set, so that row loses its marker;
     * both rows are notified so each rebinds with its new flag.
     */
    public void selectItem(int position) {
        if (selectedIndex != -1) {
            videos.get(selectedIndex).setSelected(false);
        }
        notifyItemChanged(selectedIndex);
        videos.get(position).setSelected(true);
        notifyItemChanged(position);
        selectedIndex = position;
    }

    public void toggleItem(int position) {
        // Flips only this item's flag and leaves other items and selectedIndex as they are, so
        // several videos can be flagged at once.
        if (videos.get(position).isSelected()) {
            videos.get(position).setSelected(false);
        } else {
            videos.get(position).setSelected(true);
        }
        notifyItemChanged(position);
    }

    public class VideoHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbView;
        private final TextView durationView;
        private final ImageView selectedView;

        public VideoHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.iv_thumb);
            durationView = (TextView) itemView.findViewById(R.id.tv_duration);
            selectedView = (ImageView) itemView.findViewById(R.id.iv_selected);
        }
    }
}
