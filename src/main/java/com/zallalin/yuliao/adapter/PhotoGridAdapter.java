/*
 * Backs a grid of up to five photos and handles taps on it. The source type passed to the
 * constructor decides whether an add cell goes first: only the MINE type gets one. getView builds
 * a fresh cell for each call, sized so five fit across. onItemClick either opens the
 * private-photos screen from the add cell or opens a viewer over the real photos, starting at the
 * tapped one.
 */
package com.zallalin.yuliao.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.info.MyPrivatePhotosActivity;
import com.zallalin.yuliao.model.Photo;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.PrivatePhotoViewer;
import com.zallalin.yuliao.utils.UserInfoHelper;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Context context;

    private LayoutInflater inflater;

    private List<Photo> items;

    /**
     * Kept so it can be passed to the photo viewer when a real photo is tapped.
     */
    private String sourceType;

    private boolean showAddButton;

    private int screenWidth;
    private int spacing;

    public PhotoGridAdapter(Context context, String type) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = new ArrayList<Photo>();
        this.sourceType = type;
        // Calls equals on type, so the constructor needs a non-null type.
        this.showAddButton = type.equals(UserInfoHelper.ChatConstants.MINE);

        screenWidth = CommonUtil.getScreenWidth(this.context);
        spacing =  CommonUtil.dpToPx(this.context, 5.0F);
    }

    public void setItems(List<Photo> items) {
        this.items.clear();

        if (items != null) {
            // Only the first five photos are kept; a null list leaves none.
            for (int n=0; n<items.size() && n<5; n++) {
                this.items.add(items.get(n));
            }
        }

        // The add cell is a blank Photo marked sendable; sendable is what every later step checks
        // to tell it apart from a real photo.
        if (this.showAddButton && this.items.size() < 5) {
            Photo photoItem = new Photo();
            photoItem.sendable = true;
            // Inserted at index 0, so when the add cell is present, each real photo's grid
            // position is one higher than its index in the input list.
            this.items.add(0, photoItem);
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getPhoto(position);
    }

    public Photo getPhoto(int index) {
        return this.items.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Photo item = this.getPhoto(position);
        String photo = item.giftName;
        boolean isAddButton = item.sendable;

        // A new cell is built on every call and convertView is not reused, so nothing from an
        // earlier row carries over.
        LinearLayout item_view = new LinearLayout(context);
        ImageView photoImage = new ImageView(context);
        photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (!isAddButton){
            // A giftIcon of "0" switches to the rounded placeholder loader; any other value,
            // including null, loads the image normally.
            if ("0".equals(item.giftIcon)) {
                ImageLoader.loadRoundedPlaceholder(context, photo, photoImage);
            } else {
                ImageLoader.loadNormalImage(context, photo, photoImage);
            }
        } else {
            photoImage.setImageResource(R.drawable.icon_add_photo);
        }

        // Adding the image to the LinearLayout first gives it LinearLayout.LayoutParams, which the
        // cast below relies on.
        item_view.addView(photoImage);

        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) photoImage.getLayoutParams();
        // Five cells share the width left after nine spacings. With a 1080 px screen and 15 px
        // spacing, each cell is (1080 - 135) / 5 = 189 px square.
        imageParams.width = (screenWidth - spacing * 9)/5;
        imageParams.height = (screenWidth - spacing * 9)/5;

        return item_view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Photo item = this.getPhoto(position);
        if (item.sendable) {
            Intent intent = new Intent();
            intent.setClass(this.context, MyPrivatePhotosActivity.class);
            intent.putExtra("img_open", true);
            this.context.startActivity(intent);
        } else {
            PrivatePhotoViewer viewer = new PrivatePhotoViewer(this.context);
            // Example: with items [add, A, B], a tap on position 2 gives photos [A, B] and index
            // 1, because the add cell is filtered out before the index is found.
            List<Photo> photos = getUploadedPhotos();
            int index = indexOfPhoto(photos, item.giftName);
            viewer.showPhotos(photos, index, this.sourceType, false, null);
        }
    }

    private List<Photo> getUploadedPhotos() {
        List<Photo> photos = new ArrayList<Photo>();
        for (int n=0; n<this.items.size(); n++) {
            Photo photo = this.items.get(n);
            if (!photo.sendable) {
                photos.add(photo);
            }
        }
        return photos;
    }

    /**
     * Matches by giftName, which must be non-null on each photo scanned. The first match wins, and
     * no match or an empty list returns 0, so the viewer opens at the first photo.
     */
    private int indexOfPhoto(List<Photo> photos, String photoUrl) {
        if (photos != null && photos.size() > 0) {
            for (int n=0; n<photos.size(); n++) {
                if (photos.get(n).giftName.equals(photoUrl)) {
                    return n;
                }
            }
        }

        return 0;
    }
}
