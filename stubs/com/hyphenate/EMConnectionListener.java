// Stand-in for the Hyphenate chat SDK's EMConnectionListener: told when the chat connection comes
// up (login) or goes down (EMClient.Server.disconnect, with an EMError code).
package com.hyphenate;

public interface EMConnectionListener {

    void onConnected();

    void onDisconnected(int error);
}
