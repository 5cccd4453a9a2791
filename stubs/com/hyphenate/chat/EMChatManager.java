// Stand-in for the Hyphenate chat SDK's chat manager: the in-memory store of the logged-in user's
// conversations, keyed by the other party's id (the room id for a chat room). Sending stores the
// message and reports to its status callback; messages from EMClient.Server are stored unread and
// handed to the message listeners.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

    private final Map<String, EMConversation> conversations = new LinkedHashMap<String, EMConversation>();
    private final List<EMMessageListener> listeners = new ArrayList<EMMessageListener>();

    public synchronized EMConversation getConversation(String id) {
        return conversations.get(id);
    }

    public synchronized Map<String, EMConversation> getAllConversations() {
        return new LinkedHashMap<String, EMConversation>(conversations);
    }

    /** Unread messages of the one-to-one conversations; chat rooms are not counted. */
    public synchronized int getUnreadMessageCount() {
        int count = 0;
        for (EMConversation conversation : conversations.values()) {
            if (!conversation.room) {
                count += conversation.getUnreadMsgCount();
            }
        }
        return count;
    }

    public int getUnreadMsgsCount() {
        return getUnreadMessageCount();
    }

    public synchronized void markAllConversationsAsRead() {
        for (EMConversation conversation : conversations.values()) {
            conversation.markAllMessagesAsRead();
        }
    }

    /** The store is in memory already: nothing to load. */
    public void loadAllConversations() {
    }

    /**
     * The deleteMessages flag is ignored: the conversation is always just dropped from memory,
     * whereas the SDK uses that flag to decide whether the conversation's stored messages are
     * deleted too.
     */
    public synchronized boolean deleteConversation(String username, boolean deleteMessages) {
        return conversations.remove(username) != null;
    }

    public void sendMessage(final EMMessage message) {
        String error = null;
        if (!EMClient.getInstance().isConnected()) {
            error = "not logged in";
        } else if (message.getChatType() == EMMessage.ChatType.ChatRoom
                && !EMClient.getInstance().chatroomManager().joined(message.getTo())) {
            error = "not in chat room " + message.getTo();
        } else {
            store(message);
        }
        final String failure = error;
        EMClient.post(new Runnable() {
            @Override
            public void run() {
                if (message.callback == null) {
                    return;
                }
                if (failure == null) {
                    message.callback.onSuccess();
                } else {
                    message.callback.onError(-1, failure);
                }
            }
        });
    }

    public synchronized void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    void receive(EMMessage message) {
        store(message);
        List<EMMessageListener> current;
        synchronized (this) {
            current = new ArrayList<EMMessageListener>(listeners);
        }
        for (EMMessageListener listener : current) {
            listener.onMessageReceived(new ArrayList<EMMessage>(Collections.singletonList(message)));
        }
    }

    private synchronized void store(EMMessage message) {
        String id = message.getUserName();
        EMConversation conversation = conversations.get(id);
        if (conversation == null) {
            conversation = new EMConversation(message.getChatType() == EMMessage.ChatType.ChatRoom);
            conversations.put(id, conversation);
        }
        conversation.add(message);
    }

    synchronized void clear() {
        conversations.clear();
    }
}
