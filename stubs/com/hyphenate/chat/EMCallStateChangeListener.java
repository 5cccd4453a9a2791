// Stand-in for the Hyphenate chat SDK's EMCallStateChangeListener: told of each change of the
// video call, with the reason when it ends.
package com.hyphenate.chat;

public interface EMCallStateChangeListener {

    enum CallState {
        /**
         * These are only three of the SDK's call states; the SDK also reports CONNECTING and
         * CONNECTED, which this stub never sends.
         */
        ACCEPTED, DISCONNECTED, NETWORK_UNSTABLE
    }

    enum CallError {
        ERROR_NONE, ERROR_UNAVAILABLE, ERROR_TRANSPORT, ERROR_BUSY, ERROR_NORESPONSE, REJECTED, ERROR_NO_DATA
    }

    void onCallStateChanged(CallState callState, CallError error);
}
