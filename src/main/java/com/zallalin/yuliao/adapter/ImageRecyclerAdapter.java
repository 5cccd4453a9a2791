/*
 * Shows up to five user photos in a RecyclerView row, followed by an "add" cell when fewer than
 * five are present. setImages fills the list and appends the add cell. onCreateViewHolder inflates
 * a cell and caches its child views. onBindViewHolder sizes each cell from the screen width, then
 * shows either the add icon or the photo loaded from its giftName. Taps are reported through
 * OnImageClickListener, with a flag that tells whether the add cell was hit.
 */
package com.zallalin.yuliao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.model.Photo;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ImageRecyclerAdapter extends RecyclerView.Adapter {

    private Context context;

    private LayoutInflater inflater;

    private List<Photo> images;
    /**
     * Screen width minus 15 dp of padding on each side, computed once in the constructor; every
     * cell's size and left margin is a fixed fraction of it.
     */
    private int itemSize;

    private OnImageClickListener clickListener;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        this.bindViewHolder((ImageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createImageViewHolder(parent, viewType);
    }

    public void setClickListener(OnImageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnImageClickListener {
        /**
         * isAddGiftButton is the tapped Photo's sendable flag, so true means the add cell was
         * tapped; position is the adapter position of the tapped cell.
         */
        void onImageClick(boolean isAddGiftButton, int position);
    }

    public ImageRecyclerAdapter(Context context) {
        this.context = context;
        this.images = new ArrayList<Photo>();
        this.inflater = LayoutInflater.from(context);

        itemSize = CommonUtil.getScreenWidth(context);
        itemSize  -= CommonUtil.dpToPx(context, 15.0F) * 2;;

    }

    public void setImages(List<Photo> images) {
        this.images.clear();

        if (images != null) {
            // Copies at most the first five photos; a null argument leaves the list empty.
            for(int i = 0; i < 5 && i < images.size(); i++){
                this.images.add(images.get(i));
            }
        }

        // Example: three photos give four cells with the add cell last, while seven photos are cut
        // to five and get no add cell. An empty or null input yields only the add cell.
        if (this.images.size() < 5) {
            Photo photo = new Photo();
            photo.sendable = true;
            this.images.add(photo);
        }

        this.notifyDataSetChanged();
    }

    public Photo getImage(int index) {
        return this.images.get(index);
    }

    @Override
    public int getItemCount() {

        return this.images == null ? 0 : this.images.size();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public LinearLayout container;

        public ImageViewHolder(View v) {
            super(v);

        }
    }
    public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType) {

        View convertView = inflater.inflate(R.layout.item_user_image, null);
        ImageViewHolder viewHolder = new ImageViewHolder(convertView);

        viewHolder.image = (ImageView) convertView.findViewById(R.id.User_Image);
        viewHolder.container = (LinearLayout) convertView.findViewById(R.id.Linear_Layout);

        return viewHolder;
    }

    public void bindViewHolder(ImageViewHolder holder, final int position) {

        Photo item = this.getImage(position);
        String imageUrl = item.giftName;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.image.getLayoutParams();
        // With itemSize at 1000 px, each cell is 145 px square and every cell but the first gets a
        // 29 px left margin, so five cells span 5 × 145 + 4 × 29 = 841 px.
        layoutParams.width = (int)(itemSize * 0.145);
        layoutParams.height = (int)(itemSize * 0.145);
        layoutParams.setMargins((int)(itemSize * 0.029) * (position == 0 ? 0 : 1), 0, 0, 0);
        holder.image.setLayoutParams(layoutParams);

        // The add cell is a blank Photo flagged sendable, so it gets the bundled icon stretched to
        // fill the cell instead of a network load.
        if (this.getImage(position).sendable) {
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.image.setImageResource(R.drawable.icon_add_image);
        }else {
            ImageLoader.loadNormalImage(context, imageUrl,holder.image);
        }

        // The listener is reattached on each bind, and the Photo is looked up again at tap time,
        // so it reflects whatever item is at this index when the tap happens.
        holder.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Photo item = getImage(position);

                if (clickListener != null) {
                    clickListener.onImageClick(item.sendable, position);
                }
            }
        });
    }
}
