/*
 * Callback for a PIN keypad: one call per pressed key, another when its ripple animation ends.
 */
package com.jalnetix.pinlock.interfaces;

import com.jalnetix.pinlock.enums.KeyboardButtonEnum;

public interface KeyboardButtonClickedListener {
    void onKeyboardClick(KeyboardButtonEnum button);
    void onRippleAnimationEnd();
}
