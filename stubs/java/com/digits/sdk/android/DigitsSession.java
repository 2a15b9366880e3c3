// Stand-in for Digits' DigitsSession: the signed-in session handed to AuthCallback.success.
package com.digits.sdk.android;

public class DigitsSession {
}
