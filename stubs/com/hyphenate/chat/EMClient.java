// Stand-in for the Hyphenate chat SDK's EMClient. There is no chat server here: the client keeps
// the logged-in user, and its managers keep conversations, chat rooms and the call in memory for
// as long as that user stays logged in (logout drops them). Results reach the app's callbacks
// through the main looper, as a server's answers would arrive later.
//
// The one entry point beyond the SDK's own members is EMClient.Server, which plays the chat
// server's part for tests:
//   Server.receive(from, roomId, text, key, value, ...)  delivers an incoming text message (roomId
//       null for a one-to-one message) with string attributes, to the logged-in user;
//   Server.incomingCall(context, from)  rings: the call manager's incoming-call broadcast goes out;
//   Server.callState(state, error)      the other side answers, hangs up, is busy...;
//   Server.disconnect(error)            the connection drops, e.g. EMError.USER_LOGIN_ANOTHER_DEVICE;
//   Server.reset()                      a fresh start: no user, store, call or listeners.
package com.hyphenate.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;

import java.util.ArrayList;
import java.util.List;

public class EMClient {

    private static volatile EMClient instance = new EMClient();

    private final EMChatManager chatManager = new EMChatManager();
    private final EMCallManager callManager = new EMCallManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMChatRoomManager chatroomManager = new EMChatRoomManager();
    private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
    String currentUser;

    public static EMClient getInstance() {
        return instance;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMCallManager callManager() {
        return callManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMChatRoomManager chatroomManager() {
        return chatroomManager;
    }

    public void login(final String username, String password, final EMCallBack callback) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(-1, "username or password is empty");
                }
            });
            return;
        }
        if (isConnected() && !username.equals(currentUser)) {
            logout(true);
        }
        synchronized (this) {
            currentUser = username;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
                for (EMConnectionListener listener : connectionListeners()) {
                    listener.onConnected();
                }
            }
        });
    }

    public void logout(boolean unbindToken) {
        synchronized (this) {
            currentUser = null;
        }
        chatManager.clear();
        chatroomManager.clear();
        callManager.clear();
    }

    public synchronized boolean isConnected() {
        return currentUser != null;
    }

    public synchronized void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public synchronized void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    synchronized List<EMConnectionListener> connectionListeners() {
        return new ArrayList<EMConnectionListener>(connectionListeners);
    }

    /**
     * In this stub every result runs on the main looper, unlike the SDK, which calls back on its
     * own threads, so view updates there need a hop to the UI thread.
     */
    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The chat server's side, for tests: see the class comment. */
    public static class Server {

        /** Forgets the user, the store, the rooms, the call and every listener; for a test's set-up. */
        public static void reset() {
            instance = new EMClient();
        }

        /**
         * Delivers a text message from user {@code from} to the logged-in user, or to the chat
         * room {@code roomId} when that is not null; {@code attributes} are key, value pairs.
         * Returns the stored message, or null when the user has not joined that room.
         */
        public static EMMessage receive(String from, String roomId, String text, String... attributes) {
            EMClient client = instance;
            String me = client.currentUser;
            if (me == null) {
                throw new IllegalStateException("nobody is logged in to chat");
            }
            if (roomId != null && !client.chatroomManager.joined(roomId)) {
                return null;
            }
            EMMessage message = new EMMessage(from, roomId != null ? roomId : me, text, true);
            if (roomId != null) {
                message.setChatType(EMMessage.ChatType.ChatRoom);
            }
            for (int i = 0; i + 1 < attributes.length; i += 2) {
                message.setAttribute(attributes[i], attributes[i + 1]);
            }
            client.chatManager.receive(message);
            return message;
        }

        /** User {@code from} calls the logged-in user: the incoming-call broadcast goes out. */
        public static void incomingCall(Context context, String from) {
            EMClient client = instance;
            if (client.currentUser == null) {
                throw new IllegalStateException("nobody is logged in to chat");
            }
            client.callManager.ring(from);
            Intent intent = new Intent(client.callManager.getIncomingCallBroadcastAction());
            intent.putExtra("from", from);
            intent.putExtra("type", "video");
            context.sendBroadcast(intent);
        }

        /**
         * The other side changes the call (answers, hangs up, is busy...): the state listeners
         * are told. Returns the other party of the call, or null when there was none.
         */
        public static String callState(EMCallStateChangeListener.CallState state,
                EMCallStateChangeListener.CallError error) {
            return instance.callManager.change(state, error);
        }

        /** The connection drops for the given EMError reason; the user is logged out. */
        public static void disconnect(int error) {
            EMClient client = instance;
            client.logout(false);
            for (EMConnectionListener listener : client.connectionListeners()) {
                listener.onDisconnected(error);
            }
        }
    }
}
