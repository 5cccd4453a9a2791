// Stand-in for the Hyphenate chat SDK's EMMessageListener. The chat stand-in calls
// onMessageReceived for each message EMClient.Server delivers; it has no command messages, read or
// delivery receipts, nor changed messages, so it never calls the other four.
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public interface EMMessageListener {

    void onMessageReceived(List<EMMessage> messages);

    void onCmdMessageReceived(List<EMMessage> messages);

    void onMessageRead(List<EMMessage> messages);

    void onMessageDelivered(List<EMMessage> messages);

    void onMessageChanged(EMMessage message, Object change);
}
