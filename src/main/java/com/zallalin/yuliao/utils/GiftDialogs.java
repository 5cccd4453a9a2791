/*
 * Builds the gift-giving screens. A bottom dialog pages the gifts ten at a time in five-column
 * grids, a popup picks how many to send, and a centred dialog confirms the gift and posts a gift
 * chat message. A tap on a grid item flows from GiftGridAdapter to GiftPagerAdapter, which clears
 * a highlight left on another page, and then to the dialog. The dialog stores the gift in the
 * static selectedGift field and switches the give button to its active background.
 * showGiftSuccessDialog reads that same static field, so it depends on a gift having been picked
 * in showGiftDialog first. refreshGiftCache makes a network call on a new thread and returns the
 * response through a Handler message.
 */
package com.zallalin.yuliao.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.leftmenu.MyMoneyActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.GiftApi;
import com.zallalin.yuliao.model.Gift;
import com.zallalin.yuliao.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GiftDialogs {

    /**
     * Fired by the pager adapter after a grid tap has been applied, with the tapped Gift object
     * itself.
     */
    public interface OnGiftSelectedListener {
        void onGiftSelected(Gift gift);
    }

    /**
     * Receives the chosen gift and the integer parsed from the count label when the give button is
     * pressed.
     */
    public interface OnGiftSendListener {
        void onGiftSend(Gift gift, int count);
    }

    /**
     * Builds and shows the gift sheet and returns the shown dialog. The listener is called only
     * when a gift has been selected. The context must be a BaseFragmentActivity, because the count
     * popup casts it to that type.
     */
    public static AlertDialog showGiftDialog(final Context context, List<Gift> gifts, final OnGiftSendListener
            listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown before its window is configured, so the AlertDialog has already
        // installed its own layout; setContentView below then replaces it with the gift layout.
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        window.setContentView(R.layout.dialog_show_gift);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        ViewPager viewPager = (ViewPager) window.findViewById(R.id.View_Pager);

        GiftPagerAdapter adapter = new GiftPagerAdapter(context);
        viewPager.setAdapter(adapter);

        TextView goldCoinText = (TextView) window.findViewById(R.id.Gold_Coin_Text);
        goldCoinText.setText(UserInfoHelper.currentUser.goldCoin);

        final TextView countText = (TextView) window.findViewById(R.id.Count_Text);
        LinearLayout pointLayout = (LinearLayout) window.findViewById(R.id.Point_Layout);
        final TextView giveText = (TextView) window.findViewById(R.id.Give_Text);
        giveText.setClickable(false);
        // The give button starts with the dimmed background and only gets the active one after a
        // gift is tapped.
        giveText.setBackgroundResource(R.drawable.bg_pink2_8);

        adapter.setGifts(gifts);
        adapter.setListener(new OnGiftSelectedListener() {
            @Override
            public void onGiftSelected(Gift gift) {
                // Kept in the static field so both the give handler and showGiftSuccessDialog can
                // read the last tapped gift.
                selectedGift = gift;
                giveText.setClickable(true);
                giveText.setBackgroundResource(R.drawable.bg_pink_8);
            }
        });

        giveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed on every tap. The send callback runs only when there is
                // a listener and a gift has been chosen.
                dialog.dismiss();
                if (listener != null && selectedGift != null) {
                    // countText holds either the layout's initial text or the last count picked in
                    // GiftCountPopup, and it must parse as a decimal integer.
                    listener.onGiftSend(selectedGift, Integer.parseInt(countText.getText().toString()));
                }
            }
        });

        View chongzhiText = window.findViewById(R.id.Chongzhi_Text);
        // A rechargeState of "1" hides the recharge link. Tapping it opens the money screen,
        // tagged as coming from the gift page, for any state except "0".
        if ("1".equals(UserInfoHelper.currentUser.rechargeState)) {
            chongzhiText.setVisibility(View.INVISIBLE);
        }
        chongzhiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (!"0".equals(UserInfoHelper.currentUser.rechargeState)) {
                    Intent intent = new Intent();
                    intent.setClass(context, MyMoneyActivity.class);
                    intent.putExtra("extra_from_type", "GoldPageFromGift");

                    context.startActivity(intent);
                }

            }
        });

        // Null is treated as an empty list, so pageCount becomes 0 and no dots are built. The
        // pager adapter already copes with null on its own.
        if (gifts == null) {
            gifts = new ArrayList<Gift>();
        }
        // Uses the same formula as GiftPagerAdapter.getCount so there is one dot per page. For
        // example, 23 gifts give ceil(2.3) = 3 pages.
        final int pageCount = (int) Math.ceil(gifts.size() / 10.0);
        final List<ImageView> pointViews = new ArrayList<ImageView>();
        // Dots are hidden only for zero or one gift. With 2 to 10 gifts there is a single page,
        // and a single dot is shown.
        if (gifts.size() <= 1) {
            pointLayout.setVisibility(View.GONE);
        } else {
            pointLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < pageCount; i++) {
                ImageView imageView = new ImageView(context);
                // The first dot starts with the current-page icon because the pager opens on page
                // 0.
                if (i == 0) {
                    imageView.setImageBitmap(BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.icon_point2));
                } else {
                    imageView.setImageBitmap(BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.icon_point1));
                }
                LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams
                        (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                margin.leftMargin = 10; // 设置左间距
                margin.rightMargin = 10;// 设置右间距
                imageView.setLayoutParams(margin);
                pointLayout.addView(imageView);
                pointViews.add(imageView);
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Redraws every dot on each page change. The selected page gets icon_point2 and
                // all others get icon_point1, while the same 10px side margins are applied again.
                for (int j = 0; j < pageCount; j++) {
                    if (position == j) {
                        LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(new ViewGroup
                                .LayoutParams
                                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        margin.leftMargin = 10; // 设置左间距
                        margin.rightMargin = 10;// 设置右间距
                        pointViews.get(j).setImageBitmap(BitmapFactory.decodeResource(
                                context.getResources(), R.drawable.icon_point2));
                        pointViews.get(j).setLayoutParams(margin);
                    } else {
                        LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(new ViewGroup
                                .LayoutParams
                                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        margin.leftMargin = 10; // 设置左间距
                        margin.rightMargin = 10;// 设置右间距
                        pointViews.get(j).setImageBitmap(BitmapFactory.decodeResource(
                                context.getResources(), R.drawable.icon_point1));
                        pointViews.get(j).setLayoutParams(margin);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        final View countView = window.findViewById(R.id.Count_View);
        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup shows itself from its constructor. The count it reports is written
                // into countText, which the give handler later parses.
                new GiftCountPopup((BaseFragmentActivity) context,
                        countView, new GiftCountPopup.OnCountSelectedListener() {
                    @Override
                    public void onCountSelected(int count) {
                        countText.setText("" + count);
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Shared by every gift dialog. Each gift tap overwrites it, and opening a new dialog does not
     * reset it.
     */
    public static Gift selectedGift;
    public static List<Gift> gifts;

    /**
     * Each pager page is a new five-column GridView holding up to ten gifts. The adapter keeps its
     * own list, but that list holds the caller's Gift objects, so the selected flags are shared by
     * all pages.
     */
    static class GiftPagerAdapter extends PagerAdapter {

        private Context context;
        private List<Gift> gifts;
        private OnGiftSelectedListener listener;

        public void setListener(OnGiftSelectedListener listener) {
            this.listener = listener;
        }

        public GiftPagerAdapter(Context context) {
            this.context = context;
            this.gifts = new ArrayList<Gift>();
        }

        /**
         * Resets selected to "0" on the Gift objects passed in, which are the caller's own
         * instances, so a newly filled pager starts with nothing highlighted.
         */
        public void setGifts(List<Gift> gifts) {
            this.gifts.clear();
            if (gifts != null) {
                for (int i = 0; i < gifts.size(); i++) {
                    Gift gift = gifts.get(i);
                    gift.selected = "0";
                    this.gifts.add(gift);
                }
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Gives 0 pages for 0 gifts and 1 page for 1 to 10 gifts. For example, 11 gifts give 2
            // pages.
            return (int) Math.ceil(gifts.size() / 10.0);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (container != null) {
                container.removeView((View) object);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every live page.
         * That is how a highlight cleared on another page gets redrawn.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * The page at position p takes indices 10p through 10p+9 that exist. For example, with 23
         * gifts, position 2 gets indices 20–22 and its grid shows three items.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GridView gridView = new GridView(context);
            gridView.setNumColumns(5);
            gridView.setHorizontalSpacing(CommonUtil.dpToPx(context, 5f));
            final GiftGridAdapter adapter = new GiftGridAdapter(context);
            gridView.setAdapter(adapter);
            List<Gift> tempList = new ArrayList<Gift>();
            for (int i = position * 10; i < (position + 1) * 10; i++) {
                if (i < gifts.size()) {
                    tempList.add(gifts.get(i));
                }
            }
            adapter.setGifts(tempList);
            gridView.setOnItemClickListener(adapter);

            // By the time this runs, the grid adapter has already marked the tapped gift "1" and
            // the rest of its own page "0".
            adapter.setListener(new OnGiftSelectedListener() {
                @Override
                public void onGiftSelected(Gift gift) {
                    // Clear the selection left on another page
                    Gift old = null;
                    // The scan stops at the first other gift still marked "1". The page adapter is
                    // refreshed only when such a gift was found, which rebuilds the pages.
                    for (Gift item : gifts) {
                        if ("1".equals(item.selected) && !item.id.equals(gift.id)) {
                            old = item;
                            break;
                        }
                    }
                    if (old != null) {
                        old.selected = "0";
                        notifyDataSetChanged();
                    }
                    if (listener != null) {
                        listener.onGiftSelected(gift);
                    }
                }
            });
            // The GridView is both added and returned, so isViewFromObject can match the page view
            // to its key by identity.
            container.addView(gridView);
            return gridView;
        }
    }

    /**
     * Binds one page of gifts and also handles its item clicks, so selection changes start here.
     */
    static class GiftGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private Context context;
        private LayoutInflater inflater;
        private List<Gift> gifts;
        private int itemWidth;
        private int horizontalSpacing;
        private OnGiftSelectedListener listener;

        public void setListener(OnGiftSelectedListener listener) {
            this.listener = listener;
        }

        public void setGifts(List<Gift> gifts) {
            this.gifts.clear();
            if (gifts != null) {
                this.gifts.addAll(gifts);
            }
            this.notifyDataSetChanged();
        }

        public GiftGridAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            this.gifts = new ArrayList<Gift>();
            itemWidth = CommonUtil.getScreenWidth(this.context);
            horizontalSpacing = CommonUtil.dpToPx(context, 5f);
        }

        @Override
        public int getCount() {
            // gifts is created in the constructor and is only ever cleared and refilled, so the
            // count is the list size.
            return gifts == null ? 0 : gifts.size();
        }

        @Override
        public Object getItem(int i) {
            return getGift(i);
        }

        public Gift getGift(int i) {
            return gifts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            GiftViewHolder holder;
            // A new row view is inflated only when there is no recycled view. Recycled views reuse
            // the holder stored in their tag.
            if (view == null) {
                holder = new GiftViewHolder();
                view = inflater.inflate(R.layout.item_gift, null);
                holder.itemView = (LinearLayout) view.findViewById(R.id.Item_View);
                holder.imageView = (ImageView) view.findViewById(R.id.Image_View);
                holder.nameText = (TextView) view.findViewById(R.id.Name_Text);
                holder.priceText = (TextView) view.findViewById(R.id.Gold_Coin_Text);
                view.setTag(holder);
            } else {
                holder = (GiftViewHolder) view.getTag();
            }

            Gift gift = getGift(i);
            ImageLoader.loadSmallImage(context, gift.imageUrl, holder.imageView);
            holder.nameText.setText(gift.name);
            holder.priceText.setText(gift.goldCoin);

            // Any selected value that is not empty and not "0" counts as selected and gets the
            // pink outline. All other values get a white background.
            if (!TextUtils.isEmpty(gift.selected) && !"0".equals(gift.selected)) {
                holder.itemView.setBackgroundResource(R.drawable.bg_trans_line_pink_8);
            } else {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Gift gift = getGift(i);
            // Marks selected by comparing ids on this page only, so gift.id must not be null.
            // Gifts on other pages are handled by the pager's listener.
            for (int m = 0; m < gifts.size(); m++) {
                if (gift.id.equals(gifts.get(m).id)) {
                    gifts.get(m).selected = "1";
                } else {
                    gifts.get(m).selected = "0";
                }
            }
            // Redraws this grid at once so the tapped item shows its outline before the listener
            // runs.
            notifyDataSetChanged();

            if (listener != null) {
                listener.onGiftSelected(getGift(i));
            }
        }

        class GiftViewHolder {

            LinearLayout itemView;

            ImageView imageView;

            TextView nameText;

            TextView priceText;

        }
    }

    /**
     * Preset-count picker. The constructor shows the popup at once. Each option dismisses it and
     * reports a fixed count to the listener, which may be null.
     */
    public static class GiftCountPopup extends PopupWindow {

        private View contentView;

        public interface OnCountSelectedListener {

            void onCountSelected(int count);

        }

        public GiftCountPopup(final Activity context, View parent, final OnCountSelectedListener listener) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.dialog_gift_count, null);
            setContentView(contentView);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            setTouchable(true);
            setFocusable(true);
            setOutsideTouchable(true);
            // The transparent background drawable is set alongside outside-touchable and focusable
            // so that a tap outside the popup dismisses it.
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Placed 80dp in from the right edge and 24dp down from the top of the window that
            // parent belongs to.
            showAtLocation(parent, Gravity.RIGHT | Gravity.TOP, CommonUtil.dpToPx(context, 80), CommonUtil
                    .dpToPx(context, 24));

            contentView.findViewById(R.id.View1314).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (listener != null) {
                        listener.onCountSelected(1314);
                    }
                }
            });

            contentView.findViewById(R.id.View520).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (listener != null) {
                        listener.onCountSelected(520);
                    }
                }
            });

            contentView.findViewById(R.id.View188).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (listener != null) {
                        listener.onCountSelected(188);
                    }
                }
            });

            contentView.findViewById(R.id.View66).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (listener != null) {
                        listener.onCountSelected(66);
                    }
                }
            });

            contentView.findViewById(R.id.View30).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (listener != null) {
                        listener.onCountSelected(30);
                    }
                }
            });

            contentView.findViewById(R.id.View10).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (listener != null) {
                        listener.onCountSelected(10);
                    }
                }
            });

            contentView.findViewById(R.id.View1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (listener != null) {
                        listener.onCountSelected(1);
                    }
                }
            });
        }
    }

    /**
     * Shows a centred receipt with the gift image, name and total cost, then sends the gift chat
     * message. gift.goldCoin must be a numeric string, or Long.parseLong throws before the message
     * is sent.
     */
    public static AlertDialog showGiftSuccessDialog(final Context context, final Gift gift, int count, UserInfo
            userInfo, String result) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
        window.setContentView(R.layout.dialog_give_gift_success);

        ImageView imageView = (ImageView) window.findViewById(R.id.Image_View);
        ImageLoader.loadSmallImage(context, gift.imageUrl, imageView);

        TextView nameText = (TextView) window.findViewById(R.id.Name_Text);
        TextView priceText = (TextView) window.findViewById(R.id.price_text);

        // gift.goldCoin must be a decimal integer string. For example, price "20" with count 520
        // gives 10400, shown as "-10400金币"; the long avoids int overflow for large counts.
        long price = Long.parseLong(gift.goldCoin) * count;

        nameText.setText(gift.name);
        priceText.setText("-" + price + "金币");

        // Stays "0" if result is not valid JSON. Otherwise it takes the earnycoin field, with "0"
        // as the default.
        String earnCoin = "0";

        try {
            JSONObject object = new JSONObject(result);
            earnCoin = CommonUtil.optString(object, "earnycoin", "0");
        } catch (Exception e) {
        }

        // The chat payload comes from the static selectedGift and not the gift parameter, as
        // "imageUrl,name,count", for example "…,Rose,520", followed by the total price and
        // earnCoin as strings.
        ChatHelper.sendGiftMessage(context, userInfo, selectedGift.imageUrl + "," + selectedGift.name + "," + count,
                "" + price, earnCoin);

        return dialog;
    }

    /**
     * Each call starts a new thread. The ApiResponse is delivered as the message object with the
     * given what code, and when the handler is null the request still runs but nothing is
     * delivered.
     */
    public static void refreshGiftCache(final Handler handler, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = GiftApi.refreshGiftCache();
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(what, response));
                }
            }
        }).start();
    }
}
