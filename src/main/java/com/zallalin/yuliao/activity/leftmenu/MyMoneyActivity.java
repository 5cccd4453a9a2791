/*
 * Shows the user's gold coin balance, a grid of coin packages and a choice of two payment types,
 * and starts a payment for the chosen package. onCreate reads the entry source, builds the views,
 * fills the grid from GoldConfig, selects pay type "1" by default and creates the PayManager with
 * a callback. The balance is fetched on a background thread on each resume and after a successful
 * payment, and is posted back to the UI through a Handler. Tapping a package marks it checked,
 * stores its money and id, and enables the pay button. The pay button disables itself while a
 * payment runs, and the callback enables it again.
 */
package com.zallalin.yuliao.activity.leftmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.activity.money.CoinDetailActivity;
import com.zallalin.yuliao.activity.money.CoinTaskActivity;
import com.zallalin.yuliao.activity.money.ShareActivity;
import com.zallalin.yuliao.config.GoldConfig;
import com.zallalin.yuliao.model.GoldItem;
import com.zallalin.yuliao.utils.PayManager;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMoneyActivity extends BaseFragmentActivity implements View.OnClickListener {

    private TextView yqText, balanceText;

    private ImageView alipayImg;
    private TextView alipayText;
    private ImageView wechatImg;
    private TextView wechatText;

    private TextView payText;

    /**
     * Entries from GoldConfig; the adapter copies these references into its own list, so the
     * checked flags set in selectItem land on the same GoldItem objects.
     */
    private List<GoldItem> priceList;

    private PriceAdapter priceAdapter;
    private GridView priceGrid;

    /**
     * Set only by PriceAdapter.selectItem and null until a package is tapped, which is what the
     * pay button's empty check tests.
     */
    private String selectedAmount;
    private String selectedGoodsId;
    /**
     * Holds "1" or "2"; every check compares against "1" with equals, so any other value takes the
     * second path (payWechat here, goldWx in the grid).
     */
    private String payType;
    /**
     * Taken from the launching intent and possibly null; trackPage sends it as an extra event only
     * when it is non-empty.
     */
    private String fromType;


    private PayManager payHelper;

    /**
     * PayManager reports the outcome here. Both branches make payText clickable again because
     * onClick disabled it before starting the payment.
     */
    private PayManager.PayCallback payCallback = new PayManager.PayCallback() {
        @Override
        public void onSuccess() {

            MobclickAgent.onEvent(getApplicationContext(), "GoldPageAddSuccess");

            payText.setClickable(true);
            showToast("充值成功");

            // The balance is refetched from the server, and the finish event is sent with
            // selectedAmount, which still holds the amount of the package that was just paid.
            refreshBalance();

            // Report finish payment
            reportPaymentFinish();
        }

        @Override
        public void onFailure() {
            payText.setClickable(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);

        fromType = getIntent().getStringExtra("extra_from_type");

        // initViews must run before loadPrices and selectPayType, because both use priceAdapter
        // and the pay-type views that it creates.
        initViews();

        loadPrices();
        selectPayType("1");

        payHelper = new PayManager(this, payCallback);

        trackPage();


    }


    private void trackPage() {


        MobclickAgent.onEvent(getApplicationContext(), "GoldPage");

        if (!TextUtils.isEmpty(fromType)) {
            MobclickAgent.onEvent(getApplicationContext(), fromType);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the balance is fetched
        // again whenever the screen comes back to the front.
        refreshBalance();


    }

    @Override
    protected void onDestroy() {

        // Releases the receiver that the PayManager constructor set up in onCreate.
        payHelper.unregisterReceiver();
        super.onDestroy();
    }

    private void initViews() {
        bindTitleLayout((TitleLayout) findViewById(R.id.title_layout));

        findViewById(R.id.newtask_layout).setOnClickListener(this);
        findViewById(R.id.yq_layout).setOnClickListener(this);
        findViewById(R.id.alipay_layout).setOnClickListener(this);
        findViewById(R.id.wechat_layout).setOnClickListener(this);

        yqText = (TextView) findViewById(R.id.yq_text);
        yqText.setText("+" + GoldConfig.taskInviteGold
                + "金币");

        balanceText = (TextView) findViewById(R.id.mymoney_text);

        alipayImg = (ImageView) findViewById(R.id.alipay_img);
        alipayText = (TextView) findViewById(R.id.alipay_text);
        wechatImg = (ImageView) findViewById(R.id.wechat_img);
        wechatText = (TextView) findViewById(R.id.wechat_text);

        payText = (TextView) findViewById(R.id.pay_text);
        payText.setOnClickListener(this);
        // Starts unclickable; onItemClick is what first enables it, once a package has been
        // chosen.
        payText.setClickable(false);

        priceGrid = (GridView) findViewById(R.id.prices_view);
        priceAdapter = new PriceAdapter(this);
        priceGrid.setAdapter(priceAdapter);
        priceGrid.setOnItemClickListener(priceAdapter);


    }

    @Override
    public void onRightClick() {
        openPage(CoinDetailActivity.class);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.newtask_layout) {
            openPage(CoinTaskActivity.class);
        } else if (v.getId() == R.id.yq_layout) {
            openPage(ShareActivity.class);
        } else if (v.getId() == R.id.alipay_layout) {
            selectPayType("1");
        } else if (v.getId() == R.id.wechat_layout) {
            selectPayType("2");
        } else if (v.getId() == R.id.pay_text) {

            // Guard for a press made before any package has been selected.
            if (TextUtils.isEmpty(selectedAmount)) {
                showToast("请选择充值金额");
            } else {

                MobclickAgent.onEvent(getApplicationContext(), "GoldPageAdd");

                // Blocks a second payment while one is pending; payCallback re-enables the button
                // on success or failure.
                payText.setClickable(false);
                if ("1".equals(payType)) {
                    payHelper.payAlipay(selectedGoodsId, selectedAmount);
                } else {
                    payHelper.payWechat(selectedGoodsId, selectedAmount);
                }
            }

        }
    }

    private void reportPaymentFinish() {
        Map<String, String> eventMaps = new HashMap<>();
        // Reads the user id from the shared UserInfoHelper.currentUser, so a user must be loaded
        // by the time the payment finishes.
        eventMaps.put("userid", UserInfoHelper.currentUser.userId);
        eventMaps.put("amount", selectedAmount);
        MobclickAgent.onEvent(this, "__finish_payment", eventMaps);
    }

    // "1" = Alipay, "2" = WeChat
    private void selectPayType(String payType) {
        this.payType = payType;
        if ("1".equals(this.payType)) {
            alipayImg.setImageResource(R.drawable.checkbox1_down);
            wechatImg.setImageResource(R.drawable.checkbox1);

            alipayText.setTextColor(Color.parseColor("#333333"));
            wechatText.setTextColor(Color.parseColor("#7F333333"));
        } else {
            alipayImg.setImageResource(R.drawable.checkbox1);
            wechatImg.setImageResource(R.drawable.checkbox1_down);

            alipayText.setTextColor(Color.parseColor("#7F333333"));
            wechatText.setTextColor(Color.parseColor("#333333"));
        }
        // Redraws the grid so getView switches each cell between goldZfb and goldWx for the new
        // pay type.
        priceAdapter.notifyDataSetChanged();
    }

    /**
     * Created on the main thread as a field initializer, so handleMessage runs on the UI thread.
     * Message 1 means the refreshed coin count is already in UserInfoHelper.currentUser.goldCoin.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                balanceText.setText(UserInfoHelper.currentUser.goldCoin);
            }
        }
    };

    private void refreshBalance() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the network call off the UI thread. Only result code 1000 updates the text;
                // any other code leaves the old balance on screen.
                if (UserInfoHelper.refreshUserCoins().getCode() == 1000) {
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    private void loadPrices() {
        priceList = GoldConfig.loadGoldItems(this);

        priceAdapter.setPrices(priceList);
    }

    /**
     * Serves as both the grid's adapter and its click listener. It reads the activity's payType
     * and writes selectedAmount, selectedGoodsId and payText.
     */
    class PriceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater;
        private Context context;
        private List<GoldItem> items;

        @Override
        public Object getItem(int position) {
            return getPrice(position);
        }

        public PriceAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.items = new ArrayList<GoldItem>();
        }

        /**
         * Replaces the contents of the adapter's own list; a null list leaves the grid with zero
         * items.
         */
        public void setPrices(List<GoldItem> priceList) {
            this.items.clear();
            if (null != priceList) {
                this.items.addAll(priceList);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public GoldItem getPrice(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled view is reused only when it already carries a ViewHolder tag; otherwise
            // the item layout is inflated and its children are cached.
            if (convertView == null || convertView.getTag() == null) {
                ViewHolder viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.activity_money_item, null);

                viewHolder.layout = convertView.findViewById(R.id.money_layout);
                viewHolder.goldText = (TextView) convertView.findViewById(R.id.gold_text);
                viewHolder.rmbText = (TextView) convertView.findViewById(R.id.rmb_text);

                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            GoldItem priceItem = getPrice(position);
            if (priceItem != null) {

                // Pay type "1" (Alipay) shows goldZfb and every other type shows goldWx.
                if ("1".equals(payType)) {
                    viewHolder.goldText.setText(priceItem.goldZfb);
                } else {
                    viewHolder.goldText.setText(priceItem.goldWx);
                }
                viewHolder.rmbText.setText("￥" + priceItem.money);

                // The checked package is drawn filled pink with white text and the money_type2
                // icon; every other package is drawn outlined with dark and pink text.
                if (priceItem.checked) {
                    viewHolder.layout.setBackgroundResource(R.drawable.bg_pink_12);
                    viewHolder.goldText.setTextColor(Color.parseColor("#FFFFFF"));
                    viewHolder.rmbText.setTextColor(Color.parseColor("#FFFFFF"));


                    Drawable drawable = getResources().getDrawable(
                            R.drawable.money_type2);
                    viewHolder.goldText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

                } else {
                    viewHolder.layout.setBackgroundResource(R.drawable.bg_trans_line_pink_12);
                    viewHolder.goldText.setTextColor(Color.parseColor("#333333"));
                    viewHolder.rmbText.setTextColor(Color.parseColor("#F47281"));

                    Drawable drawable = getResources().getDrawable(
                            R.drawable.money_type);
                    viewHolder.goldText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

                }
            }

            return convertView;
        }

        class ViewHolder {

            View layout;
            TextView goldText;
            TextView rmbText;
        }

        /**
         * Keeps exactly one package checked. For example, tapping position 2 of 4 unchecks items
         * 0, 1 and 3, checks item 2, and copies item 2's money and id into selectedAmount and
         * selectedGoodsId.
         */
        private void selectItem(int position) {

            for (int i = 0; i < items.size(); i++) {
                GoldItem item = getPrice(i);
                if (i == position) {
                    item.checked = true;

                    selectedAmount = item.money;
                    selectedGoodsId = item.id;

                } else {
                    item.checked = false;
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position,
                                long id) {
            selectItem(position);
            // Once a package is chosen, the pay button becomes clickable and switches to its
            // active background.
            payText.setClickable(true);
            payText.setBackgroundResource(R.drawable.bg_pink_6);
        }

    }

}
