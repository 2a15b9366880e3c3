// Stand-in for Digits' DigitsException: why a phone-number sign-in failed.
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {

    /** Creates the exception with its message. */
    public DigitsException(String message) {
        super(message);
    }
}
