// Stand-in for the Hyphenate chat SDK's EMServiceNotReadyException: thrown by the call manager
// when there is no chat connection or no call in the state the request needs.
package com.hyphenate.exceptions;

public class EMServiceNotReadyException extends Exception {

    public EMServiceNotReadyException(String message) {
        super(message);
    }
}
