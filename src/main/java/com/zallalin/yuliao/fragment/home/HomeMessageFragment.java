package com.zallalin.yuliao.fragment.home;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.activity.leftmenu.ReadMeActivity;
import com.zallalin.yuliao.fragment.BaseFragment;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.emoji.EmojiHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.util.DateUtils;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HomeMessageFragment extends BaseFragment {
    private LoadConversationsTask loadTask;
    private HomeActivity homeActivity;
    private ConversationAdapter adapter;
    private View emptyView;
    private AlertDialog dialog;

    private TwinklingRefreshLayout refreshLayout;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_home_tab2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        homeActivity = (HomeActivity) getActivity();
        initViews();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                reload();
            } else if (msg.what == 1) {
                if (UserInfoHelper.currentUser != null && EMClient.getInstance().chatManager().getUnreadMessageCount() > 0) {
                    homeActivity.updateMsgCount(true);
                } else {
                    homeActivity.updateMsgCount(false);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        handler.sendEmptyMessageDelayed(0, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initViews() {
        emptyView = rootView.findViewById(R.id.nodata_text);

        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setEnableLoadmore(false);

        listView = (ListView) rootView.findViewById(R.id.msg_list);
        adapter = new ConversationAdapter(activity);
        listView.setAdapter(adapter);
    }

    RefreshListenerAdapter refreshListener = new RefreshListenerAdapter() {
        @Override
        public void onRefresh(TwinklingRefreshLayout refreshLayout) {
            reload();
        }

        @Override
        public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
            reload();
        }
    };

    public void showClearUnreadDialog() {
        dismissDialog();
        dialog = DialogUtils.showDoubleButtonDialog(homeActivity, true, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                EMClient.getInstance().chatManager().markAllConversationsAsRead();
                handler.sendEmptyMessageDelayed(0, 300);
            }
        }, "提示", "是否忽略所有未读消息", "取消", "确定");
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    public void reload() {
        if (homeActivity != null) {
            EMClient.getInstance().groupManager().loadAllGroups();
            EMClient.getInstance().chatManager().loadAllConversations();
            loadConversations(1);
        }
    }

    private void loadConversations(int mode) {
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadTask = new LoadConversationsTask(mode);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    class LoadConversationsTask extends AsyncTask<Void, Void, Map<String, EMConversation>> {
        private int mode; // 1 = refresh, 2 = load more

        public LoadConversationsTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected Map<String, EMConversation> doInBackground(Void... params) {
            if (UserInfoHelper.currentUser == null) {
                return null;
            } else {
                return EMClient.getInstance().chatManager().getAllConversations();
            }
        }

        @Override
        protected void onPostExecute(Map<String, EMConversation> result) {
            super.onPostExecute(result);

            if (mode == 1) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }

            if ((result != null && result.size() != 0) || mode != 1) {
                emptyView.setVisibility(View.GONE);
                if (result != null) {
                    List<EMConversation> list = new ArrayList<>();
                    for (String key : result.keySet()) {
                        EMConversation conversation = result.get(key);

                        if (conversation != null && conversation.getLastMessage() != null &&
                                !conversation.getLastMessage().getChatType().equals(EMMessage.ChatType.ChatRoom)) {
                            list.add(conversation);
                        }
                    }
                    Collections.sort(list, new ConversationTimeComparator());

                    for (int i = 0; i < list.size(); i++) {
                        EMConversation conversation = list.get(i);
                        String ctype;
                        ctype = conversation.getLastMessage().getStringAttribute("ctype", "");

                        // 删除非法消息
                        // from the end, so a removal shifts only messages already looked at
                        for (int j = conversation.getAllMessages().size() - 1; j >= 0; j--) {
                            EMMessage msg = conversation.getAllMessages().get(j);

                            ctype = msg.getStringAttribute("ctype", "");
                            if ("illegal".equals(ctype)) {
                                conversation.markMessageAsRead(msg.getMsgId());
                                if (!msg.getFrom().equals(UserInfoHelper.currentUser.userId)) {
                                    conversation.removeMessage(msg.getMsgId());
                                }
                            }
                        }
                    }
                    if (mode == 1) {
                        adapter.setConversations(list);
                    } else {
                        adapter.appendConversations(list);
                    }
                }
                handler.sendEmptyMessageDelayed(1, 500);
            } else {
                adapter.setConversations(null);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    class ConversationAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<EMConversation> conversations;

        @Override
        public Object getItem(int position) {
            return getConversation(position);
        }

        public ConversationAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            conversations = new ArrayList<>();
        }

        public void appendConversations(List<EMConversation> list) {
            if (list != null) {
                conversations.addAll(list);
                notifyDataSetChanged();
            }
        }

        public void setConversations(List<EMConversation> list) {
            conversations.clear();
            if (list != null) {
                conversations.addAll(list);
            }
            notifyDataSetChanged();
        }

        public void removeConversation(EMConversation conversation) {
            if (conversations.contains(conversation)) {
                conversations.remove(conversation);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return conversations.size();
        }

        public EMConversation getConversation(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;

            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_msg, null);

                holder.avatarLayout = (RelativeLayout) view.findViewById(R.id.msg_layout);
                holder.avatar = (ImageView) view.findViewById(R.id.userhead_img);
                holder.nameText = (TextView) view.findViewById(R.id.username_text);
                holder.timeText = (TextView) view.findViewById(R.id.time_text);
                holder.contentText = (TextView) view.findViewById(R.id.content_text);
                holder.countLayout = (FrameLayout) view.findViewById(R.id.count_layout);
                holder.countText = (TextView) view.findViewById(R.id.count_text);
                holder.countImage = (ImageView) view.findViewById(R.id.count_img);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final EMConversation conversation = getConversation(position);
            if (conversation == null || UserInfoHelper.currentUser == null) {
                return view;
            }
            if (conversation.getAllMsgCount() == 0) {
                view = new View(context);
                view.setVisibility(View.GONE);
                return view;
            }
            final EMMessage lastMessage = conversation.getLastMessage();
            if (lastMessage == null) {
                return view;
            }
            EMMessageBody body = lastMessage.getBody();
            String ctype = lastMessage.getStringAttribute("ctype", "");

            if (conversation.getAllMsgCount() == 0) {
                view = new View(context);
                view.setVisibility(View.GONE);
                return view;
            }
            int unreadMsgCount = conversation.getUnreadMsgCount();
            if (unreadMsgCount > 0) {
                holder.countLayout.setVisibility(View.VISIBLE);
                if (unreadMsgCount > 99) {
                    holder.countImage.setImageResource(R.drawable.msg_count_bg2);
                    holder.countText.setText("99+");
                } else {
                    holder.countImage.setImageResource(R.drawable.msg_count_bg);
                    holder.countText.setText(String.valueOf(unreadMsgCount));
                }
            } else {
                holder.countLayout.setVisibility(View.GONE);
            }

            String showTxt = "";
            if (body instanceof EMTextMessageBody) {
                showTxt = ((EMTextMessageBody) body).getMessage();
                if ("video".equals(ctype)) {
                    showTxt = "[视频聊天]";
                }
            } else if (body instanceof EMImageMessageBody) {
                showTxt = "[图片]";
            }
            SpannableStringBuilder builder = EmojiHelper.toEmojiSpannable(showTxt, context);

            holder.timeText.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
            holder.contentText.setText(builder);

            String userName = lastMessage.getUserName();
            String msgFrom = lastMessage.getFrom();
            String nameFrom = lastMessage.getStringAttribute("username_from", "");
            String picFrom = lastMessage.getStringAttribute("userpic_from", "");
            String nameTo = lastMessage.getStringAttribute("username_to", "");
            String picTo = lastMessage.getStringAttribute("userpic_to", "");
            if (userName.equals("admin")) { // 系统消息
                holder.nameText.setText("系统消息");
                holder.avatar.setImageResource(R.drawable.msg_head_sys2);
            } else if (userName.equals("admin1")) { // 系统消息
                holder.nameText.setText("谁看过我");
                holder.avatar.setImageResource(R.drawable.msg_head_sys3);
            } else {
                if (userName.equals(msgFrom)) {
                    holder.nameText.setText(nameFrom);
                    ImageLoader.loadAvatarWithBorder(context, picFrom, holder.avatar);
                } else {
                    holder.nameText.setText(nameTo);
                    ImageLoader.loadAvatarWithBorder(context, picTo, holder.avatar);
                }
            }

            holder.avatarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userName.equals("admin")) {
                        UserInfoHelper.openSysMsg(context, userName);
                    } else if (userName.equals("admin1")) {
                        conversation.markAllMessagesAsRead();
                        if ("1".equals(UserInfoHelper.currentUser.readMeFlag)) {
                            openActivity(ReadMeActivity.class);
                        }
                    } else if (userName.equals(msgFrom)) {
                        UserInfoHelper.openMsgChatBasic(context, userName, nameFrom, picFrom);
                    } else {
                        UserInfoHelper.openMsgChatBasic(context, userName, nameTo, picTo);
                    }
                }
            });

            holder.avatarLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    dismissDialog();
                    dialog = DialogUtils.showDoubleButtonDialog(context, true, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                            EMClient.getInstance().chatManager().deleteConversation(lastMessage.getUserName(), true);
                            removeConversation(conversation);
                        }
                    }, "提示", "是否删除此消息", "取消", "确定");

                    return true;
                }
            });

            return view;
        }

        class ViewHolder {
            RelativeLayout avatarLayout;
            ImageView avatar;
            TextView nameText, timeText, contentText;
            FrameLayout countLayout;
            ImageView countImage;
            TextView countText;
        }
    }

    class ConversationTimeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }
            EMMessage lmsg = ((EMConversation) lhs).getLastMessage();
            EMMessage rmsg = ((EMConversation) rhs).getLastMessage();
            if (lmsg == null || rmsg == null) {
                return 0;
            }
            if (lmsg.getMsgTime() > rmsg.getMsgTime()) {
                return -1;
            } else if (lmsg.getMsgTime() < rmsg.getMsgTime()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
