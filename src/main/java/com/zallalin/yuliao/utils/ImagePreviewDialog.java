/*
 * Shows a full-screen dialog that pages through a list of ImageInfo items, lets the user toggle
 * each item's selected flag up to a limit, and offers a submit action once at least one item is
 * selected. show() inflates the layout, binds the pager adapter and wires the listeners. onClick
 * handles the back, submit and check taps, and updateCheckedCount and updateSubmitState keep the
 * count badge and submit button in step with the selected flags. Each PhotoView page is given
 * toggleHandler, which flips the title and bottom bars. The fields items, currentPosition and
 * maxSelect are shared by show, the page listener and onClick, so show must run before any tap is
 * handled.
 */
package com.zallalin.yuliao.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.pic.ImageInfo;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;

/**
 * Full-screen image preview dialog with a paged viewer, a per-image check toggle, and a submit
 * button. It mutates the selected flag of the ImageInfo objects it is given, so the caller sees the
 * selection changes directly.
 */
public class ImagePreviewDialog implements View.OnClickListener {

    /**
     * handler that toggles the title and bottom bars
     */
    Handler toggleHandler = new Handler() {
        // Only what == 2 is acted on, and 2 is the code createPage hands to each PhotoView along
        // with this handler.
        public void handleMessage(Message msg) {

            if (msg.what == 2) {

                // Pending messages are cleared first, so any toggles already queued behind this
                // one are dropped and a burst collapses into a single visibility flip.
                removeCallbacksAndMessages(null);

                if (titleBar != null) {
                    // Each bar flips between VISIBLE and GONE on its own; the null checks cover a
                    // message handled before show has bound the views.
                    titleBar.setVisibility(titleBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
                if (bottomBar != null) {
                    bottomBar.setVisibility(bottomBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }
        }
    };

    /**
     * constructor
     *
     * @param activity activity object
     */
    public ImagePreviewDialog(Activity activity) {
        // The activity serves as the dialog's context, the inflater source, the Toast context and
        // the image loader's context.
        this.activity = activity;
    }

    /**
     * set preview listener
     *
     * @param listener preview listener
     */
    public void setListener(PreviewListener listener) {
        // The listener is optional; onClick checks it for null before each callback.
        this.listener = listener;
    }

    /**
     * show image preview dialog
     */
    public AlertDialog show(List<ImageInfo> items, int currentPosition, int maxSelect) {
        // Only one preview can be open per helper. A second call to show dismisses the first
        // before the fields are overwritten.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // get dialog
        dialog = new AlertDialog.Builder(activity).create();
        // Cancel and touch-outside both close the dialog without any listener callback.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The window is resized after show(), and MATCH_PARENT in both directions replaces the
        // default dialog size so the preview fills the screen.
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams params = mWindow.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        mWindow.setAttributes(params);
        mWindow.setGravity(Gravity.CENTER);

        // save data
        this.items = items;
        // The caller's list is kept by reference, so onClick changes the selected flags on the
        // caller's own ImageInfo objects.
        this.currentPosition = currentPosition;
        this.maxSelect = maxSelect;

        // get inflate view
        View layout = LayoutInflater.from(activity).inflate(R.layout.view_image_preview_layout, null);
        titleBar = layout.findViewById(R.id.RelativeLayout_Title);
        bottomBar = layout.findViewById(R.id.RelativeLayout_Bottom);
        backButton = layout.findViewById(R.id.ImageView_Back);
        viewPager = (HackyViewPager) layout.findViewById(R.id.ViewPager);
        submitLayout = layout.findViewById(R.id.RelativeLayout_Submit);
        pageIndexText = (TextView) layout.findViewById(R.id.TextView_Page);
        countText = (TextView) layout.findViewById(R.id.TextView_Count);
        submitText = (TextView) layout.findViewById(R.id.TextView_Submit);
        checkImage = (ImageView) layout.findViewById(R.id.ImageView_Check);
        // set adapter
        adapter = new PreviewPagerAdapter();
        // setItems copies the elements into the adapter's own list, so the page count is fixed
        // here even if the caller's list later changes; the ImageInfo objects themselves are
        // shared.
        adapter.setItems(this.items);
        viewPager.setAdapter(adapter);

        // update label
        updateCheckedCount(this.items);
        // The label is 1-based: with currentPosition 2 and five items it reads 3/5.
        pageIndexText.setText((currentPosition + 1) + "/" + adapter.getCount());

        // set listener
        checkImage.setOnClickListener(ImagePreviewDialog.this);
        backButton.setOnClickListener(this);
        // Keeps currentPosition in step with the visible page and redraws the check icon from that
        // item's flag, so a check tap always acts on the page being shown.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                ImagePreviewDialog.this.currentPosition = page;
                pageIndexText.setText((page + 1) + "/" + adapter.getCount());
                if (ImagePreviewDialog.this.items != null
                        && ImagePreviewDialog.this.items.size() > ImagePreviewDialog.this.currentPosition) {
                    ImageInfo info = ImagePreviewDialog.this.items.get(ImagePreviewDialog.this.currentPosition);
                    checkImage.setImageResource(info.selected ? R.drawable.checkbox2_down
                            : R.drawable.checkbox2);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mWindow.setContentView(layout);
        // Selecting page 0, which is already the pager's current item, raises no page-selected
        // event, so the block below sets the check icon by hand for that case.
        viewPager.setCurrentItem(currentPosition);
        if (currentPosition == 0 && this.items != null && this.items.size() > currentPosition) {
            ImageInfo info = this.items.get(currentPosition);
            checkImage.setImageResource(info.selected ? R.drawable.checkbox2_down : R.drawable.checkbox2);
        }
        // This is the same instance held in the dialog field, which onClick dismisses and clears.
        return dialog;
    }

    /**
     * update checked photos count
     *
     * @param items checked items
     */
    private void updateCheckedCount(List<ImageInfo> items) {
        // Counts flags across the whole list, not just the current page; for example, three of
        // eight selected gives 3, which enables submit.
        int checkCount = 0;
        for (ImageInfo image : items) {
            if (image.selected) {
                checkCount++;
            }
        }
        updateSubmitState(checkCount);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Three views route here: back, check, and submit, which only while updateSubmitState has
        // set its listener.
        int id = v.getId();
        if (id == R.id.ImageView_Back) {
            // Queued bar toggles are dropped before closing, so none is handled after the preview
            // is gone.
            toggleHandler.removeCallbacksAndMessages(null);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                // Clearing the field makes a repeated tap find no dialog and do nothing.
                dialog = null;
            }
        } else if (id == R.id.RelativeLayout_Submit) {
            // Submit closes the dialog before notifying the listener, so onSubmit runs with the
            // preview already gone.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            if (listener != null) {
                listener.onSubmit();
            }
        } else if (id == R.id.ImageView_Check) {
            // The bounds check skips the tap when currentPosition lies past the end of the list.
            if (items != null && items.size() > currentPosition) {
                int checkedCount = 0;
                ImageInfo info = items.get(currentPosition);
                // Unchecking never runs into the limit: the flag is cleared first and the
                // remaining flags are counted, so 3 selected becomes 2.
                if (info.selected) {
                    // set current info unchecked
                    info.selected = false;
                    for (ImageInfo item : items) {
                        if (item.selected) {
                            checkedCount++;
                        }
                    }

                    updateSubmitState(checkedCount);
                } else {
                    // get checked photos count
                    for (ImageInfo item : items) {
                        if (item.selected) {
                            checkedCount++;
                        }
                    }
                    // check limit
                    if (checkedCount >= maxSelect) {
                        // single choice
                        if (maxSelect == 1) {
                            // Reached only when the limit is met and maxSelect is 1. Every flag is
                            // cleared so the selection moves to this item, and the count restarts
                            // at 0 so the badge below reads 1.
                            for (ImageInfo item : items) {
                                item.selected = false;
                            }
                            checkedCount = 0;
                        } else {
                            // With a larger limit the tap is refused; for example, maxSelect 3
                            // with 3 selected ends here. A maxSelect of 0 or less ends here on
                            // every selection attempt, since any count meets it.
                            Toast.makeText(activity, "最多只能选择" + maxSelect + "张照片!", Toast.LENGTH_SHORT).show();
                            // Returning skips the icon redraw and the listener, so refused taps
                            // leave no trace.
                            return;
                        }
                    }
                    // The badge gets count plus one before the flag is set, because the loop above
                    // ran while this item was still unselected.
                    updateSubmitState(checkedCount + 1);
                    info.selected = true;
                }
                // Both branches redraw the icon from the final flag, and the listener hears of
                // every accepted change.
                checkImage.setImageResource(info.selected ? R.drawable.checkbox2_down : R.drawable.checkbox2);
                if (listener != null) {
                    listener.onCheckChanged();
                }
            }
        }
    }

    /**
     * set image checked count
     *
     * @param count count of checked photos
     */
    private void updateSubmitState(int count) {
        // A positive count shows the number, gives the submit text full color and makes the submit
        // area clickable. Zero hides the badge, uses the same hue with reduced alpha and removes
        // the click listener, so submit cannot fire with nothing selected.
        if (count > 0) {
            countText.setText(count + "");
            countText.setVisibility(View.VISIBLE);
            submitText.setTextColor(Color.parseColor("#F47281"));
            submitLayout.setOnClickListener(this);
        } else {
            countText.setText("0");
            countText.setVisibility(View.GONE);
            submitText.setTextColor(Color.parseColor("#77F47281"));
            submitLayout.setOnClickListener(null);
        }
    }

    /**
     * Builds one PhotoView per page on demand from its own copy of the list and removes it when
     * the pager lets it go; each page view also serves as its own key.
     */
    class PreviewPagerAdapter extends PagerAdapter {

        /**
         * image items
         */
        private List<ImageInfo> items;

        /**
         * constructor
         */
        public PreviewPagerAdapter() {
            items = new ArrayList<ImageInfo>();
        }

        /*
         * (non-Javadoc)
         * @see
         * android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup,
         * int)
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        /**
         * set data
         *
         * @param list image items
         */
        public void setItems(List<ImageInfo> list) {
            // Clearing before adding makes repeated calls replace the list rather than append to
            // it, and notifyDataSetChanged tells the pager that the count changed.
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.view.PagerAdapter#getCount()
         */
        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * create page
         *
         * @param container parent layout
         * @param position position index
         * @return page view
         */
        public View createPage(ViewGroup container, int position) {
            // Each page gets toggleHandler and code 2, the value handleMessage checks for.
            PhotoView view = new PhotoView(toggleHandler, 2, container.getContext());
            ImageInfo info = items.get(position);
            // An item with a null or empty path gets a blank page but still keeps its position, so
            // page numbers stay aligned with the list.
            if (info != null && !TextUtils.isEmpty(info.path)) {
                ImageLoader.loadBigImage(activity, info.path, view);
            }
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        /*
         * (non-Javadoc)
         * @see
         * android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup,
         * int, java.lang.Object)
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view that instantiateItem returned, so it can be removed directly.
            container.removeView((View) object);
        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View,
         * java.lang.Object)
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    // common variables
    private Activity activity;
    private HackyViewPager viewPager;
    /**
     * preview listener
     */
    private PreviewListener listener;

    // view variables
    private View titleBar;
    private View bottomBar;
    private View backButton;
    private TextView pageIndexText;
    private TextView submitText;
    private TextView countText;
    private ImageView checkImage;
    private View submitLayout;
    private PreviewPagerAdapter adapter;

    // logic variables
    private List<ImageInfo> items;
    /**
     * This is the list index the check button acts on, and the page listener rewrites it on every
     * page change.
     */
    private int currentPosition;
    /**
     * This is the selection limit enforced in onClick; 1 makes picking a new item replace the old
     * one.
     */
    private int maxSelect;

    /**
     * preview dialog
     */
    private AlertDialog dialog;

    /**
     * the listener of preview dialog
     */
    public interface PreviewListener {
        /**
         * be called when submit button was clicked
         *
         */
        void onSubmit();

        /**
         * be called when checked image status changed
         */
        void onCheckChanged();
    }
}
