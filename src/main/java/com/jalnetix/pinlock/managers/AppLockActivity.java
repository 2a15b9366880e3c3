package com.jalnetix.pinlock.managers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.jalnetix.pinlock.enums.KeyboardButtonEnum;
import com.jalnetix.pinlock.interfaces.KeyboardButtonClickedListener;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.auth.SimpleAuthManager;

/**
 * PIN keypad screen. Once {@link #getPinLength()} digits are entered they are checked against the
 * stored passcode: the right PIN calls {@link #onPinSuccess(int)} and closes the screen, a wrong
 * one calls {@link #onPinFailure(int)} and asks again.
 */
public abstract class AppLockActivity extends AppCompatActivity implements KeyboardButtonClickedListener {

    // In the order of KeyboardButtonEnum's values.
    private static final int[] BUTTON_IDS = {R.id.pin_code_button_0, R.id.pin_code_button_1,
            R.id.pin_code_button_2, R.id.pin_code_button_3, R.id.pin_code_button_4,
            R.id.pin_code_button_5, R.id.pin_code_button_6, R.id.pin_code_button_7,
            R.id.pin_code_button_8, R.id.pin_code_button_9, R.id.pin_code_button_clear};

    private TextView mStepTextView;
    private TextView mDotsTextView;
    private String mPinCode = "";
    private int mAttempts = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_code);
        mStepTextView = (TextView) findViewById(R.id.pin_code_step_textview);
        mDotsTextView = (TextView) findViewById(R.id.pin_code_dots);
        KeyboardButtonEnum[] buttons = KeyboardButtonEnum.values();
        for (int i = 0; i < buttons.length; i++) {
            final KeyboardButtonEnum button = buttons[i];
            findViewById(BUTTON_IDS[i]).setOnClickListener(v -> {
                onKeyboardClick(button);
                onRippleAnimationEnd();
            });
        }
        findViewById(R.id.pin_code_forgot_textview).setOnClickListener(v -> showForgotDialog());
        showDots();
    }

    /**
     * Adds the key's digit to the PIN, or removes the last digit for the clear key.
     */
    @Override
    public void onKeyboardClick(KeyboardButtonEnum button) {
        if (button == KeyboardButtonEnum.BUTTON_CLEAR) {
            if (!mPinCode.isEmpty()) {
                mPinCode = mPinCode.substring(0, mPinCode.length() - 1);
            }
        } else if (mPinCode.length() < getPinLength()) {
            mPinCode += button.getButtonValue();
        }
        showDots();
    }

    /**
     * Called when a key press is done; checks the PIN once it has all its digits.
     */
    @Override
    public void onRippleAnimationEnd() {
        if (mPinCode.length() < getPinLength()) {
            return;
        }
        String pin = mPinCode;
        mPinCode = "";
        if (SimpleAuthManager.verifyPasscode(pin, this)) {
            onPinSuccess(mAttempts);
            finish();
        } else {
            onPinFailure(mAttempts++);
            mStepTextView.setText(R.string.pin_code_wrong);
            showDots();
        }
    }

    private void showDots() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < getPinLength(); i++) {
            dots.append(i < mPinCode.length() ? '\u25CF' : '\u25CB');
        }
        mDotsTextView.setText(dots);
    }

    /**
     * Back leaves the app instead of getting past the lock.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * @return the number of digits of the PIN, 4 by default
     */
    public int getPinLength() {
        return 4;
    }

    /**
     * Called when the "forgot" link is tapped.
     */
    public abstract void showForgotDialog();

    /**
     * Called after a right PIN, just before the screen closes.
     *
     * @param attempts the number of tries, this one included
     */
    public abstract void onPinSuccess(int attempts);

    /**
     * Called after a wrong PIN.
     *
     * @param attempts the number of tries, this one included
     */
    public abstract void onPinFailure(int attempts);
}
