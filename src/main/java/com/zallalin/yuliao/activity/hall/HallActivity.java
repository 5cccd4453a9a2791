/*
 * Runs a live chat-room hall screen. It joins the room and registers a broadcast receiver in
 * onCreate, and undoes both in onDestroy. Older history arrives in pages through LoadMessagesTask
 * and is added to the top of the list. Each broadcast reads the conversation's last message,
 * builds a UserInfo from it and routes it by its msg_type attribute: "0" to the list, "1" to the
 * pinned pager, "2" to the barrage and "3" to the join banner. One shared Handler runs the delayed
 * UI steps and the send results. Tapping an avatar loads that user in the background and then
 * shows a profile dialog.
 */
package com.zallalin.yuliao.activity.hall;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.api.MessageApi;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.ChatHelper;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.AutoScrollViewPager;
import com.zallalin.yuliao.view.BarrageView;
import com.zallalin.yuliao.view.MyTwinklingRefreshLayout;
import com.zallalin.yuliao.view.SexGradeSelfieView;
import com.zallalin.yuliao.view.SexView;
import com.zallalin.yuliao.view.TitleLayout;
import com.zallalin.yuliao.view.emoji.ChatMsgLayout2;
import com.zallalin.yuliao.view.emoji.EmojiHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is also the click listener for the jump-to-bottom image and the send listener of
 * the chat input layout.
 */
public class HallActivity extends BaseFragmentActivity implements View.OnClickListener, ChatMsgLayout2.OnSendListener {

    private MyTwinklingRefreshLayout refreshLayout;
    /**
     * Holds one dot per pager item, in the same order as pagerAdapter.getItems().
     * showPointIndicators rebuilds it and updatePointIndicator reads it by index.
     */
    private List<ImageView> pointImages = new ArrayList<>();
    private ListView listView;
    private View emptyView;
    private HallListAdapter listAdapter;
    private AutoScrollViewPager viewPager;
    private LinearLayout pointLayout;
    private HallPagerAdapter pagerAdapter;
    private BarrageView barrageView;
    /**
     * Next history page to request, starting at 1. It advances only after a full page of 50 or
     * more messages arrives.
     */
    private int page = 1;
    private ChatMsgLayout2 chatLayout;
    private View contentView;
    private View topView;
    private View joinView;
    private ImageView joinHeadImage;
    private TextView joinNameText;
    private ImageView toBottomImage;

    /**
     * Kept so that loadMessages can tell whether a fetch is already running.
     */
    private LoadMessagesTask loadTask;
    private LoadUserTask loadUserTask;
    /**
     * Fetched lazily by ensureConversation and then reused for every incoming broadcast.
     */
    private EMConversation conversation;

    /**
     * Set in LoadUserTask.onPreExecute and dismissed in its showUser.
     */
    private AlertDialog loadingDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hall);
        // Joins the room and registers the receiver before any message can arrive. onDestroy
        // leaves the room and unregisters the receiver in the reverse order.
        ChatHelper.joinChatRoom(this);
        BroadcastUtils.register(this, "com.yuliao.get_chatroom_msg", chatReceiver);

        initViews();
        // Starts the first history fetch (page 1) as soon as the views exist.
        loadMessages();

        MobclickAgent.onEvent(getApplicationContext(), "RoomPage");
    }

    protected void onDestroy() {
        barrageView.stop();
        ChatHelper.leaveChatRoom();
        BroadcastUtils.unregister(this, chatReceiver);
        super.onDestroy();
    }

    public void onBackPressed() {
        // Finishes only when handleBackPress returns true; otherwise this method takes no further
        // action.
        if (chatLayout.handleBackPress()) {
            finish();
        }
    }

    @Override
    public void goBack() {
        finish();
    }

    public void finish() {
        super.finish();
        // Drops any pending banner-hide (1) and bottom-button check (2) so they don't run against
        // a screen that is closing.
        handler.removeMessages(1);
        handler.removeMessages(2);
        overridePendingTransition(0, R.anim.trans_out_to_bottom);
    }

    private void initViews() {

        refreshLayout = (MyTwinklingRefreshLayout) findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);
        // History is pulled through the top refresh gesture only, so load-more at the bottom is
        // turned off.
        refreshLayout.setEnableLoadmore(false);

        emptyView = findViewById(R.id.empty_view);
        bindTitleLayout((TitleLayout) findViewById(R.id.Title_Layout));
        topView = findViewById(R.id.Top_View);
        viewPager = (AutoScrollViewPager) findViewById(R.id.View_Pager);
        pointLayout = (LinearLayout) findViewById(R.id.Point_Layout);
        barrageView = (BarrageView) findViewById(R.id.barrageview);
        listView = (ListView) findViewById(R.id.List_View);
        joinView = findViewById(R.id.Join_View);
        joinHeadImage = (ImageView) findViewById(R.id.Join_Image1);
        joinNameText = (TextView) findViewById(R.id.Join_Text1);
        toBottomImage = (ImageView) findViewById(R.id.To_Bottom_Image);
        toBottomImage.setOnClickListener(this);
        // The jump-to-bottom image starts hidden. The delayed check on message 2 shows it again
        // after the user scrolls away from the end.
        toBottomImage.setVisibility(View.INVISIBLE);

        pagerAdapter = new HallPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        listAdapter = new HallListAdapter(this);
        listView.setAdapter(listAdapter);

        contentView = findViewById(R.id.contentView);
        chatLayout = (ChatMsgLayout2) findViewById(R.id.Chat_Layout);
        chatLayout.setContentView(contentView);
        chatLayout.setOnClickSendListener(this);
        // Pinned messages rotate every 5000 ms once auto-scroll is started in handleNewMessage.
        viewPager.setInterval(5000);
        barrageView.setOnUserClickListener(new BarrageView.OnUserClickListener() {
            public void onUserClick(String userId) {
                openUser(userId);
            }
        });

        // On each touch the input panels are closed and the bottom-button check is debounced. An
        // earlier pending check is removed so that only one runs, 300 ms after the latest touch.
        refreshLayout.setOnTouche(new MyTwinklingRefreshLayout.TouchCallback() {
            public void onTouch() {
                chatLayout.resetPanels();
                handler.removeMessages(2);
                handler.sendEmptyMessageDelayed(2, 300);
            }
        });

        initPageListener();
    }

    private void initPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps the dot highlight in step with the page now showing.
                updatePointIndicator(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void openUser(String userId) {
        // The current user opens their own page directly. Anyone else is fetched first, and the
        // profile dialog is shown only after the fetch succeeds.
        if (userId.equals(UserInfoHelper.currentUser.userId)) {
            UserInfoHelper.openUserPageByType(userId, this, "UserPageFromRoomPage");
        } else {
            chatLayout.resetPanels();
            loadUserTask = new LoadUserTask(userId);
            loadUserTask.execute();
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.To_Bottom_Image) {
            // Scrolls to the last row, index getCount() - 1, and hides the button straight away
            // rather than waiting for the next touch check.
            listView.smoothScrollToPosition(listAdapter.getCount() - 1);
            toBottomImage.setVisibility(View.INVISIBLE);
        }
    }

    private void loadMessages() {
        // Starts a new fetch only when none is running, so repeated pull-to-refresh gestures don't
        // request the same page twice. The fetch runs on the shared thread pool executor.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadTask = new LoadMessagesTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void ensureConversation() {
        if (conversation == null) {
            // The conversation is looked up by ApiUrls.appKey. If the lookup returns null, it is
            // retried on the next call.
            conversation = EMClient.getInstance().chatManager()
                    .getConversation(ApiUrls.appKey);
        }
    }

    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast is handled by reading only the conversation's latest message.
            handleNewMessage();
        }
    };

    RefreshListenerAdapter refreshListener = new RefreshListenerAdapter() {
        @Override
        public void onRefresh(TwinklingRefreshLayout refreshLayout) {
            loadMessages();
        }

        @Override
        public void onLoadMore(TwinklingRefreshLayout twinklingRefreshLayout) {
        }
    };

    /**
     * Turns the latest room message into a UserInfo and sends it to one of four places by type. A
     * missing msg_type counts as "0", a normal list message. Any type other than "0" to "3" builds
     * the UserInfo but shows nothing.
     */
    private void handleNewMessage() {
        ensureConversation();
        if (conversation == null) {
            return;
        }
        EMMessage msg = conversation.getLastMessage();
        String type = msg.getStringAttribute("msg_type", "0");
        EMMessageBody body = msg.getBody();
        String message = "";
        // Only text bodies give content. Any other body type leaves the message text empty.
        if (body instanceof EMTextMessageBody) {
            message = ((EMTextMessageBody) body).getMessage();
        }
        String time = CommonUtil.formatTime(new Date(msg.getMsgTime()));
        String headUrl = msg.getStringAttribute("userpic_from", "");
        String name = msg.getStringAttribute("username_from", "");
        String moreStr = msg.getStringAttribute("msg_user_more", "");
        // msg_user_more is a comma-separated list in the order userId, age, sex, grade, vip,
        // signFlag. For example, "42,25,0,3,0,1" gives userId "42", age "25", sex "0", grade "3",
        // vip "0" and signFlag "1". Fields that are missing keep the defaults below, so sex falls
        // back to "1".
        String[] mores = moreStr.split(",");
        String signFlag = "0";
        String vip = "0";
        String grade = "0";
        String sex = "1";
        String age = "";
        String userId = "";
        // Only indexes 0 to 5 are read. Any extra fields after the sixth are ignored.
        for (int i = 0; i < mores.length; i++) {
            if (i == 0) {
                userId = mores[i];
            }

            if (i == 1) {
                age = mores[i];
            }

            if (i == 2) {
                sex = mores[i];
            }

            if (i == 3) {
                grade = mores[i];
            }

            if (i == 4) {
                vip = mores[i];
            }

            if (i == 5) {
                signFlag = mores[i];
            }
        }

        UserInfo userInfo = new UserInfo();
        userInfo.content = message;
        userInfo.avatar = headUrl;
        userInfo.nickname = name;
        userInfo.userId = userId;
        userInfo.age = age;
        userInfo.sex = sex;
        userInfo.gradeLevel = grade;
        userInfo.vipLevel = vip;
        userInfo.signFlag = signFlag;
        userInfo.sendTime = time;

        if ("0".equals(type)) {
            listAdapter.addItem(userInfo);
            // Scrolls to getCount(), one past the index of the newly appended row, so the list
            // moves to its end.
            listView.smoothScrollToPosition(listAdapter.getCount());
        } else if ("2".equals(type)) {
            barrageView.setMsgData(userInfo);
        } else if ("1".equals(type)) {
            // Before the first pinned item is added, the top area's layout height is set to 80 dp.
            if (pagerAdapter.getCount() == 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topView.getLayoutParams();
                params.height = CommonUtil.dpToPx(this, 80.0f);
            }
            pagerAdapter.addItem(userInfo);
            // The dots, the jump to the newest page and auto-scroll are used only once two or more
            // items can rotate. With a single item, no dot row is built.
            if (pagerAdapter.getCount() > 1) {
                showPointIndicators();
                viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
                viewPager.startAutoScroll();
            }
        } else if ("3".equals(type)) {
            showJoinBanner(userInfo);

        }
    }

    private void showJoinBanner(UserInfo userInfo) {
        // The user's own join is not announced.
        if (!userInfo.userId.equals(UserInfoHelper.currentUser.userId)) {
            joinView.setVisibility(View.VISIBLE);
            ImageLoader.loadAvatar(HallActivity.this, userInfo.avatar, joinHeadImage);
            joinNameText.setText(userInfo.nickname + "进来了");

            // Clearing the pending hide first restarts the 3000 ms timer, so a quick second join
            // stays visible for its full 3 seconds.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 3000);
        }
    }

    /**
     * Rebuilds the dot row from scratch, one image per pager item. The first dot uses the
     * highlighted icon and the rest use the plain one, each with 10 px side margins.
     */
    private void showPointIndicators() {
        List<UserInfo> userInfos = pagerAdapter.getItems();

        pointLayout.setVisibility(View.VISIBLE);
        pointImages.clear();
        pointLayout.removeAllViews();

        for (int i = 0; i < userInfos.size(); i++) {
            ImageView imageView = new ImageView(this);
            if (i == 0) {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_msg_top2));
            } else {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_msg_top1));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params.leftMargin = 10;
            params.rightMargin = 10;
            imageView.setLayoutParams(params);
            pointLayout.addView(imageView);
            pointImages.add(imageView);
        }
    }

    /**
     * Wraps the page position by the item count before comparing. For example, with 3 items a
     * position of 4 highlights dot 1. Every dot's icon and layout params are reset on each call.
     */
    public void updatePointIndicator(int index) {
        List<UserInfo> userInfos = pagerAdapter.getItems();
        if (userInfos.size() > 0) {
            index = index % userInfos.size();
        }

        for (int i = 0; i < userInfos.size(); i++) {
            if (index == i) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                params.leftMargin = 10;
                params.rightMargin = 10;
                pointImages.get(i).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_msg_top2));
                pointImages.get(i).setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                params.leftMargin = 10;
                params.rightMargin = 10;
                pointImages.get(i).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_msg_top1));
                pointImages.get(i).setLayoutParams(params);
            }
        }
    }

    @Override
    public void onSend(String msg, int type) {
        // Empty input is ignored. Otherwise the input is cleared before sending, and the handler
        // is passed along so the send result can come back to it.
        if (!TextUtils.isEmpty(msg)) {
            chatLayout.clearInput();
            ChatHelper.sendChatRoomTextChecked(this, msg, type + "", handler);
        }
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Code 1001 carries an ApiResponse. A null response means the server could not be
            // reached. Code 2003 opens the recharge dialog. Any other code except 1000 shows the
            // server's message, and 1000 shows nothing.
            if (msg.what == 1001) {
                if (msg.obj != null) {
                    ApiResponse apiResponse = (ApiResponse) msg.obj;
                    if (apiResponse.getCode() == 2003) {
                        DialogUtils.showRechargeDialog(HallActivity.this,
                                "金币余额不足，消息发送失败，请充值后再试",
                                "GoldPageFromRoom");
                    } else if (apiResponse.getCode() != 1000) {
                        showToast(apiResponse.getMessage());
                    }
                } else {
                    showToast("连接服务器失败");
                }
            } else if (msg.what == 1) {
                joinView.setVisibility(View.GONE);
            } else if (msg.what == 2) {
                // The button is hidden when the last visible row is within two of the end. For
                // example, with 20 rows, a last visible position of 18 gives 21 > 20 and hides it,
                // while 17 gives 20 > 20, which is false, and shows it.
                if (listView.getLastVisiblePosition() + 3 > listAdapter.getCount()) {
                    toBottomImage.setVisibility(View.INVISIBLE);
                } else {
                    toBottomImage.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Fetches the current history page off the UI thread and prepends it in onPostExecute on the
     * UI thread.
     */
    class LoadMessagesTask extends AsyncTask<Void, Void, List<UserInfo>> {

        protected List<UserInfo> doInBackground(Void... params) {
            return fetchMessages(params);
        }

        protected void onPostExecute(List<UserInfo> userInfos) {
            showMessages(userInfos);
        }

        protected List<UserInfo> fetchMessages(Void... voids) {
            return MessageApi.getHallMessages("" + page);
        }

        protected void showMessages(final List<UserInfo> userInfos) {
            super.onPostExecute(userInfos);

            // The refresh spinner is stopped even when the fetch returns null or empty. In that
            // case page and the refresh-enabled state stay as they were.
            refreshLayout.finishRefreshing();
            if (userInfos != null && userInfos.size() > 0) {
                // History is older than what is already shown, so it is inserted above the
                // existing rows.
                listAdapter.addItemsAtTop(userInfos);
                if (page == 1) {
                    // Selecting position n, the number of rows just added, moves the view to the
                    // row right after the inserted block. For later pages, that row is the one
                    // that was at the top before the insert.
                    listView.setSelection(userInfos.size());
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(userInfos.size());
                        }
                    }, 0);
                }

                // A page of 50 or more is taken to mean more history exists, so the next pull asks
                // for page + 1. A shorter page turns refresh off.
                if (userInfos.size() >= 50) {
                    page++;
                    refreshLayout.setEnableRefresh(true);
                } else {
                    refreshLayout.setEnableRefresh(false);
                }
            }
        }
    }

    /**
     * Loads one user's profile in the background, showing a "please wait" dialog while it runs,
     * then opens the profile dialog on success.
     */
    class LoadUserTask extends AsyncTask<Void, Void, UserInfo> {

        private String userId;
        private AlertDialog dialog;

        protected UserInfo doInBackground(Void... params) {
            return fetchUser(params);
        }

        protected void onPostExecute(UserInfo userInfo) {
            showUser(userInfo);
        }

        public LoadUserTask(String userId) {
            this.userId = userId;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = DialogUtils.showTextDialog(HallActivity.this, "请稍候...");
        }

        protected UserInfo fetchUser(Void... voids) {
            return ApiService.getUserInfo(userId);
        }

        protected void showUser(UserInfo userInfo) {
            super.onPostExecute(userInfo);

            loadingDialog.dismiss();
            // The profile dialog appears only when the response code is 1000. Otherwise the
            // loading dialog just closes.
            if (userInfo.getCode() == 1000) {
                dialog = DialogUtils.showUserProfileDialog(HallActivity.this, userInfo, new DialogUtils.UserActionListener() {
                    public void onAction(View v, UserInfo userInfo) {
                        int id = v.getId();
                        // Any action closes the dialog. Only the View3 action goes on to open a
                        // private chat with that user.
                        dialog.dismiss();
                        if (id == R.id.View3) {
                            UserInfoHelper.openMsgChat(HallActivity.this, userInfo);
                        }
                    }
                });
            }
        }
    }

    /**
     * Backs the message list, oldest first. History pages are added at the front and live messages
     * at the end.
     */
    class HallListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<UserInfo> items;

        public Object getItem(int i) {
            return itemAt(i);
        }

        public HallListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            items = new ArrayList<>();
        }

        /**
         * A null or empty page is ignored without refreshing the list.
         */
        public void addItemsAtTop(List<UserInfo> list) {
            if (list != null && list.size() > 0) {
                items.addAll(0, list);
                notifyDataSetChanged();
            }
        }

        /**
         * The list is refreshed even when item is null.
         */
        public void addItem(UserInfo item) {
            if (item != null) {
                items.add(item);
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return items.size();
        }

        public UserInfo itemAt(int i) {
            return items.get(i);
        }

        /**
         * The row id is just the row position.
         */
        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder holder = null;

            // A new row view is inflated only when there is no recycled view to reuse. A recycled
            // row gets its ViewHolder back from the view's tag.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_hall_content, null);
                holder.headImage = (ImageView) view.findViewById(R.id.Head_Image);
                holder.nameText = (TextView) view.findViewById(R.id.Name_Text);
                holder.sexView = (SexGradeSelfieView) view.findViewById(R.id.Sex_View);
                holder.contentText = (TextView) view.findViewById(R.id.Content_Text);
                holder.typeImage = (ImageView) view.findViewById(R.id.Type_Image);
                holder.timeText = (TextView) view.findViewById(R.id.Time_Text);
                holder.signImage = (ImageView) view.findViewById(R.id.Sign_Image);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final UserInfo item = itemAt(i);

            ImageLoader.loadAvatar(context, item.avatar, holder.headImage);

            holder.nameText.setText(item.nickname);
            holder.sexView.setData(item);
            holder.sexView.hideSelfieImage();
            SpannableStringBuilder span = EmojiHelper.toEmojiSpannable(item.content, context);
            holder.contentText.setText(span);
            holder.headImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openUser(item.userId);
                }
            });

            holder.typeImage.setVisibility(View.GONE);
            holder.nameText.setText(item.nickname);
            // The color is reset to gray first because rows are recycled. When sex is "0", a
            // non-"0" grade gives #FF7E68. For any other sex, a non-"0" vip gives #FFB742. For
            // example, sex "1" with vip "2" shows #FFB742.
            holder.nameText.setTextColor(Color.parseColor("#999999"));
            if ("0".equals(item.sex)) {
                if (!"0".equals(item.gradeLevel)) {
                    holder.nameText.setTextColor(Color.parseColor("#FF7E68"));
                }
            } else {
                if (!"0".equals(item.vipLevel)) {
                    holder.nameText.setTextColor(Color.parseColor("#FFB742"));
                }
            }

            // The sign badge is hidden first and shown only for signFlag "1", so a recycled row
            // doesn't keep the previous item's badge.
            holder.signImage.setVisibility(View.GONE);
            if ("1".equals(item.signFlag)) {
                holder.signImage.setVisibility(View.VISIBLE);
            }
            holder.timeText.setText(item.sendTime);
            return view;
        }

        class ViewHolder {
            ImageView headImage;
            TextView nameText;
            SexGradeSelfieView sexView;
            TextView contentText;
            ImageView typeImage;
            TextView timeText;
            ImageView signImage;
        }
    }

    /**
     * Backs the pinned-message pager with a list of at most 8 items, newest last.
     */
    class HallPagerAdapter extends PagerAdapter {
        private List<UserInfo> items;
        private Context context;
        private LayoutInflater mLayoutInflater;

        public HallPagerAdapter(Context context) {
            this.context = context;
            this.items = new ArrayList<>();
            mLayoutInflater = LayoutInflater.from(this.context);
        }

        public List<UserInfo> getItems() {
            return this.items;
        }

        public void addItem(UserInfo item) {
            if (item != null) {
                items.add(item);
                // Adding a 9th item drops the oldest, so the list never holds more than 8.
                if (items.size() > 8) {
                    items.remove(0);
                }
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return items.size();
        }

        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and rebuild every page on each
            // notifyDataSetChanged. This keeps pages bound to the right item after addItem shifts
            // the list.
            return POSITION_NONE;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            if (container != null) {
                container.removeView((View) object);
            }
        }

        /**
         * Each page's key object is its view, which is why isViewFromObject compares by identity
         * and destroyItem removes that same view.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        private View bindPage(View view, int position) {
            ImageView headImage;
            TextView content;
            TextView nameText;
            SexView sex;
            TextView sendTime;
            ImageView signImage;

            headImage = (ImageView) view
                    .findViewById(R.id.Head_Image);
            nameText = (TextView) view.findViewById(R.id.Name_Text);
            sex = (SexView) view.findViewById(R.id.Sex_View);
            content = (TextView) view
                    .findViewById(R.id.Content_Text);
            sendTime = (TextView) view
                    .findViewById(R.id.Time_Text);
            signImage = (ImageView) view.findViewById(R.id.Sign_Image);

            final UserInfo userInfo = items.get(position);

            nameText.setText(userInfo.nickname);
            ImageLoader.loadAvatar(context, userInfo.avatar, headImage);
            sex.setSexWithAge(userInfo);
            content.setText(EmojiHelper.toEmojiSpannable(userInfo.content, context));

            nameText.setText(userInfo.nickname);
            // Uses the same gray, grade and vip color rules as the list rows. This makes a pinned
            // message look like its list entry.
            nameText.setTextColor(Color.parseColor("#999999"));
            if ("0".equals(userInfo.sex)) {
                if (!"0".equals(userInfo.gradeLevel)) {
                    nameText.setTextColor(Color.parseColor("#FF7E68"));
                }
            } else {
                if (!"0".equals(userInfo.vipLevel)) {
                    nameText.setTextColor(Color.parseColor("#FFB742"));
                }
            }

            signImage.setVisibility(View.GONE);
            if ("1".equals(userInfo.signFlag)) {
                signImage.setVisibility(View.VISIBLE);
            }

            headImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openUser(userInfo.userId);
                }
            });
            sendTime.setText(userInfo.sendTime);

            return view;
        }

        public View createPage(ViewGroup container, int position) {
            // A fresh page view is inflated for every position because nothing is recycled here.
            // It is bound, added to the container and returned as the page key.
            View view = mLayoutInflater.inflate(R.layout.item_hall_content2, null);
            container.addView(bindPage(view, position));
            return view;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
