// Stand-in for the Hyphenate chat SDK's chat-room manager: keeps which rooms the logged-in user is
// in. Only joined rooms take messages, sent or delivered by EMClient.Server.
package com.hyphenate.chat;

import com.hyphenate.EMValueCallBack;

import java.util.HashSet;
import java.util.Set;

public class EMChatRoomManager {

    private final Set<String> joined = new HashSet<String>();

    public void joinChatRoom(String roomId, final EMValueCallBack<EMChatRoom> callback) {
        final boolean ok = EMClient.getInstance().isConnected();
        if (ok) {
            synchronized (this) {
                joined.add(roomId);
            }
        }
        EMClient.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.onSuccess(new EMChatRoom());
                } else {
                    callback.onError(-1, "not logged in");
                }
            }
        });
    }

    public synchronized void leaveChatRoom(String roomId) {
        joined.remove(roomId);
    }

    synchronized boolean joined(String roomId) {
        return joined.contains(roomId);
    }

    synchronized void clear() {
        joined.clear();
    }
}
