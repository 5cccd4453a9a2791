// Stand-in for the Hyphenate chat SDK's group manager. The app uses no groups, and the chat
// stand-in keeps everything in memory, so there is nothing to load.
package com.hyphenate.chat;

public class EMGroupManager {

    public void loadAllGroups() {
    }
}
