// Stand-in for the Hyphenate chat SDK's EMChatRoom: the value a successful join hands back.
package com.hyphenate.chat;

public class EMChatRoom {

    EMChatRoom() {
    }
}
