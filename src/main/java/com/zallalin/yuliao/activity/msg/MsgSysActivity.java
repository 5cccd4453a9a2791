/*
 * Shows the stored messages of one chat conversation, whose id comes from the "userid" extra, in a
 * pull-to-refresh list, and lets the user claim a red packet from it. onCreate sets up the
 * conversation, the views and the first page, then registers two receivers: the new-message
 * broadcast reloads all messages, and the binding broadcast caches the WeChat nickname. Pull-down
 * prepends up to 20 older messages and reports the count to resultHandler as what 0. A claim needs
 * a cached nickname; it runs ConfigApi.claimRedPacket on a worker thread and posts the ApiResponse
 * back as what 1, with notRequesting blocking overlapping requests.
 */
package com.zallalin.yuliao.activity.msg;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ConfigApi;
import com.zallalin.yuliao.chat.adapter.MessageAdapter;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.ShareHelper;
import com.zallalin.yuliao.utils.ThirdPartyLogin;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.TitleLayout;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import java.util.List;

/**
 * Implements MessageAdapter.OnHongbaoListener so the adapter can call onHongbaoClick, which starts
 * the claim flow.
 */
public class MsgSysActivity extends BaseFragmentActivity implements MessageAdapter.OnHongbaoListener {
    private TwinklingRefreshLayout refreshLayout;
    private ListView messageList;
    private MessageAdapter adapter;

    /**
     * Looked up by chatUserId in initConversation; loadMessages, refreshMessages and onPause check
     * it for null before use.
     */
    private EMConversation conversation;

    private String chatUserId;

    /**
     * Holds whichever dialog was shown last, either the bind prompt from onHongbaoClick or a
     * claim-result dialog; both are closed through this field before the next one replaces it.
     */
    private AlertDialog dialog;

    /**
     * Progress dialog shown while a claim request runs; the what-1 branch of resultHandler
     * dismisses it.
     */
    private AlertDialog loadingDialog;

    private ThirdPartyLogin thirdPartyLogin;

    /**
     * True while no claim request is running: submitRequest clears it and the what-1 branch sets
     * it back, so taps during a request start no second thread.
     */
    private boolean notRequesting = true;

    /**
     * Load-more is switched off in initViews, so only the pull-down refresh does work, prepending
     * older history.
     */
    RefreshListenerAdapter refreshListener = new RefreshListenerAdapter() {
        @Override
        public void onLoadMore(TwinklingRefreshLayout layout) {

        }

        @Override
        public void onRefresh(TwinklingRefreshLayout layout) {
            loadMoreMessages();
        }
    };

    /**
     * Reloads the whole in-memory message list on each new-message broadcast, keeping the scroll
     * position.
     */
    private BroadcastReceiver newMsgReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshMessages();
        }

    };

    // 微信账号已经绑定通知
    BroadcastReceiver nicknameReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // With the nickname cached, the next onHongbaoClick goes straight to submitRequest
                // instead of the bind prompt.
                UserInfoHelper.currentUser.wechatNickname = intent.getStringExtra("nickname");
            }
        }
    };

    /**
     * Runs on the main thread. What 0 carries the number of rows just prepended; selecting that
     * index keeps the former top message in view, e.g. after 20 older messages arrive the old
     * first row is at index 20. What 1 carries the claim ApiResponse, or null when none was
     * obtained.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                int index = (Integer) msg.obj;
                messageList.setSelection(index);
                refreshLayout.finishRefreshing();
            }else if(msg.what == 1){
                // Both dialogs are closed before a result dialog is shown, because the result is
                // stored in the same dialog field.
                if (loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                notRequesting = true;
                if (msg.obj != null){
                    ApiResponse resultObj = (ApiResponse)msg.obj;
                    // Code 1000 shows result dialog kind "3" with a button that closes it and
                    // opens the share chooser; 2003 and 2004 show kinds "2" and "1", the latter
                    // with the response info; any other code shows the response message as a
                    // toast.
                    if (resultObj.getCode() == 1000){
                        dialog = DialogUtils.showRedPacketDialog(MsgSysActivity.this, "3", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                ShareHelper.showShareChooser(MsgSysActivity.this);
                            }
                        });
                    }else if(resultObj.getCode() == 2003){
                        dialog = DialogUtils.showRedPacketDialog(MsgSysActivity.this, "2", "", null);
                    }else if(resultObj.getCode() == 2004){
                        dialog = DialogUtils.showRedPacketDialog(MsgSysActivity.this, "1", resultObj.getInfo(), null);
                    }else{
                        showToast(resultObj.getMessage());
                    }
                }else{
                    // A null response is reported as a failure to connect to the server.
                    showToast("连接服务器失败");
                }
            }
        }
    };

    /**
     * Shared by both buttons of the bind prompt: either one closes the dialog, and only the right
     * button starts WeChat binding.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(dialog!=null){
                dialog.dismiss();
            }
            if (v.getId() == R.id.right_btn) {
                thirdPartyLogin.bindWechat();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msgmore_sys);
        // Order matters: initConversation sets conversation and thirdPartyLogin before initViews
        // and loadMessages use them, and the receivers are registered only once the adapter
        // exists.
        initConversation();
        initViews();
        loadMessages();
        BroadcastUtils.registerReceiver(this, "com.yuliao.get.newmsgs", newMsgReceiver);
        BroadcastUtils.registerReceiver(this, "com.yuliao.account_weixin_bind", nicknameReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (conversation != null) {
            // Messages are marked read each time the screen leaves the foreground, not only on
            // exit.
            conversation.markAllMessagesAsRead();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastUtils.unregisterReceiver(this, newMsgReceiver);
        thirdPartyLogin.unregisterWechatReceiver();
        BroadcastUtils.unregisterReceiver(this, nicknameReceiver);
    }

    private void initConversation() {
        thirdPartyLogin = new ThirdPartyLogin(this, true);
        chatUserId = getIntent().getStringExtra("userid");
        conversation = EMClient.getInstance().chatManager().getConversation(chatUserId);
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        bindTitleLayout((TitleLayout) findViewById(R.id.title_layout));
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(refreshListener);
        messageList = (ListView) findViewById(R.id.msg_list);
        adapter = new MessageAdapter(this);
        messageList.setAdapter(adapter);
        adapter.setListener(this);
    }

    /**
     * Shows the last message plus up to 20 earlier ones loaded from the database, with the last
     * message appended at the end (e.g. 20 loaded + 1 = 21 rows), then scrolls to the bottom. With
     * no last message, the in-memory list from getAllMessages is shown unchanged.
     */
    private void loadMessages() {
        if (conversation != null) {
            List<EMMessage> list = conversation.getAllMessages();
            EMMessage lastMessage = conversation.getLastMessage();

            if (lastMessage != null) {
                list = conversation.loadMoreMsgFromDB(lastMessage.getMsgId(), 20);
                list.add(lastMessage);
            }

            adapter.setMessages(list);
            messageList.setSelection(adapter.getCount());
        }
    }

    /**
     * Replaces the adapter contents with the conversation's in-memory messages.
     */
    private void refreshMessages() {
        if (conversation != null) {
            List<EMMessage> list = conversation.getAllMessages();
            adapter.setMessages(list);
        }
    }

    /**
     * Uses the first shown message as the anchor and prepends up to 20 earlier ones. olderCount
     * stays 0 when the list is empty or nothing older exists, so the handler selects row 0 and
     * still ends the refresh animation.
     */
    private void loadMoreMessages() {
        int olderCount = 0;
        if (adapter.getCount() > 0) {
            EMMessage firstmsg = adapter.getMessage(0);
            List<EMMessage> list = conversation.loadMoreMsgFromDB(firstmsg.getMsgId(), 20);
            if (list != null && list.size() > 0) {
                adapter.addMessagesFirst(list);
                olderCount = list.size();
            }
        }
        // The result is queued through the handler so that the selection and finishRefreshing run
        // in one place for both outcomes.
        resultHandler.sendMessageDelayed(resultHandler.obtainMessage(0, olderCount), 0);
    }

    @Override
    public void onHongbaoClick() {
        // A non-empty cached nickname counts as a bound WeChat account; without it the user is
        // asked to bind first, since the prompt says cash is only sent as a WeChat red packet.
        if(!TextUtils.isEmpty(UserInfoHelper.currentUser.wechatNickname)){
            submitRequest();
        }else{
            dialog = DialogUtils.showDoubleButtonDialog(this,true,  clickListener,  clickListener, "提示", "因为现金只能通过微信红包发送\n需要绑定微信才可以领取哦～", "取消", "确定");
        }
    }

    private void submitRequest(){
        if (notRequesting){
            notRequesting = false;
            loadingDialog = DialogUtils.showTextDialog(this, "请稍候...");
            // The network call runs off the main thread; its result returns to resultHandler as
            // what 1, which also resets notRequesting.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ApiResponse result = ConfigApi.claimRedPacket();
                    resultHandler.sendMessage(resultHandler.obtainMessage(1, result));
                }
            }).start();
        }
    }
}
