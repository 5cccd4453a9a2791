// Stand-in for the Hyphenate chat SDK's call manager: one video call at a time, which the app's
// calls (dial, answer, reject, hang up) and EMClient.Server (ring, the other side's answer or
// hang-up) move from state to state, telling the state listeners (after the app's own calls,
// through the main looper). No audio or video flows, so binding views and switching cameras
// change nothing.
package com.hyphenate.chat;

import com.hyphenate.chat.EMCallStateChangeListener.CallError;
import com.hyphenate.chat.EMCallStateChangeListener.CallState;
import com.hyphenate.exceptions.EMServiceNotReadyException;
import com.hyphenate.media.EMLocalSurfaceView;
import com.hyphenate.media.EMOppositeSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class EMCallManager {

    private static final int IDLE = 0;
    private static final int DIALLING = 1;
    private static final int RINGING = 2;
    private static final int TALKING = 3;

    private final List<EMCallStateChangeListener> listeners = new ArrayList<EMCallStateChangeListener>();
    private int state = IDLE;
    private String peer;

    public String getIncomingCallBroadcastAction() {
        return "com.hyphenate.action.incoming_call";
    }

    public synchronized void addCallStateChangeListener(EMCallStateChangeListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeCallStateChangeListener(EMCallStateChangeListener listener) {
        listeners.remove(listener);
    }

    public void setSurfaceView(EMLocalSurfaceView local, EMOppositeSurfaceView opposite) {
    }

    public void switchCamera() {
    }

    /**
     * Dialling only records the peer and moves the state to dialling, and no listener is told; the
     * other user never hears of it, unlike the SDK, which places the call. Here the answer or
     * hang-up comes only from EMClient.Server.callState.
     */
    public synchronized void makeVideoCall(String username) throws EMServiceNotReadyException {
        if (!EMClient.getInstance().isConnected()) {
            throw new EMServiceNotReadyException("not logged in");
        }
        if (state != IDLE) {
            throw new EMServiceNotReadyException("a call is in progress");
        }
        state = DIALLING;
        peer = username;
    }

    public void answerCall() throws EMServiceNotReadyException {
        move(RINGING, TALKING, CallState.ACCEPTED);
    }

    public void rejectCall() throws EMServiceNotReadyException {
        move(RINGING, IDLE, CallState.DISCONNECTED);
    }

    public void endCall() throws EMServiceNotReadyException {
        synchronized (this) {
            if (state == IDLE) {
                throw new EMServiceNotReadyException("no call");
            }
            state = IDLE;
        }
        tellLater(CallState.DISCONNECTED);
    }

    private void move(int from, int to, CallState reported) throws EMServiceNotReadyException {
        synchronized (this) {
            if (state != from) {
                throw new EMServiceNotReadyException("no incoming call");
            }
            state = to;
        }
        tellLater(reported);
    }

    private void tellLater(final CallState reported) {
        EMClient.post(new Runnable() {
            @Override
            public void run() {
                tell(reported, CallError.ERROR_NONE);
            }
        });
    }

    synchronized void ring(String from) {
        state = RINGING;
        peer = from;
    }

    String change(CallState reported, CallError error) {
        String other;
        synchronized (this) {
            other = state == IDLE ? null : peer;
            if (reported == CallState.ACCEPTED) {
                state = TALKING;
            } else if (reported == CallState.DISCONNECTED) {
                state = IDLE;
            }
        }
        tell(reported, error);
        return other;
    }

    private void tell(CallState reported, CallError error) {
        List<EMCallStateChangeListener> current;
        synchronized (this) {
            current = new ArrayList<EMCallStateChangeListener>(listeners);
        }
        for (EMCallStateChangeListener listener : current) {
            listener.onCallStateChanged(reported, error);
        }
    }

    synchronized void clear() {
        state = IDLE;
        peer = null;
    }
}
