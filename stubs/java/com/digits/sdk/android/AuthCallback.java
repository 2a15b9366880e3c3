// Stand-in for Digits' AuthCallback: the result of a phone-number sign-in.
package com.digits.sdk.android;

public interface AuthCallback {

    /** Called with the verified phone number. */
    void success(DigitsSession session, String phoneNumber);

    /** Called when no number could be verified. */
    void failure(DigitsException exception);
}
