// Stand-in for the QQ Connect SDK's UiError: a failed QQ sign-in. The sign-in stand-in only
// completes or cancels, so it never makes one.
package com.tencent.tauth;

/**
 * Has none of the SDK's errorCode or errorMessage fields.
 */
public class UiError {

    private UiError() {
    }
}
