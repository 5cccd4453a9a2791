// Stand-in for the Hyphenate chat SDK's EMMessage: a text message with string attributes, sent by
// the logged-in user (createTxtSendMessage) or delivered by EMClient.Server.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class EMMessage {

    public enum ChatType {
        Chat, ChatRoom
    }

    private static final AtomicLong lastId = new AtomicLong();

    private final String msgId = String.valueOf(lastId.incrementAndGet());
    private final long msgTime = System.currentTimeMillis();
    private final String from;
    private final String to;
    private final boolean received;
    private final EMMessageBody body;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private volatile ChatType chatType = ChatType.Chat;
    volatile boolean unread;
    volatile EMCallBack callback;

    EMMessage(String from, String to, String text, boolean received) {
        this.from = from;
        this.to = to;
        this.received = received;
        this.unread = received;
        this.body = new EMTextMessageBody(text);
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        return new EMMessage(EMClient.getInstance().currentUser, to, content, false);
    }

    public synchronized void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public synchronized String getStringAttribute(String key, String defaultValue) {
        String value = attributes.get(key);
        return value != null ? value : defaultValue;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        this.callback = callback;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMsgId() {
        return msgId;
    }

    /** The conversation's id: the room for a chat-room message, else the other party. */
    public String getUserName() {
        return chatType == ChatType.Chat && received ? from : to;
    }
}
