// Stand-in for the Hyphenate chat SDK's EMValueCallBack: an asynchronous result with a value
// (joining a chat room gives the EMChatRoom).
package com.hyphenate;

public interface EMValueCallBack<T> {

    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
