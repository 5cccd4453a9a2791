// Stand-in for the Hyphenate chat SDK's EMImageMessageBody. The app sends images as text messages
// with attributes, and the chat stand-in makes only text bodies, so none of these is ever made;
// the type is there for the app's instanceof test.
package com.hyphenate.chat;

public class EMImageMessageBody extends EMMessageBody {

    private EMImageMessageBody() {
    }
}
