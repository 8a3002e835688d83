/*
 * Registers itself as the keyboard view's action listener in the constructor and turns key codes
 * into edits of target. Delete trims one character, done sends an Enter press and release, and
 * other positive codes are appended as characters. setKeyboardMode shows or hides the view and
 * loads a fresh numeric Keyboard each time mode 1 is chosen.
 */
package com.welvelix.privatespace.setting.view;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.welvelix.privatespacefree.R;

/**
 * Types the keys of a PasswordEntryKeyboardView into a text field. Mode 1 is the numeric PIN
 * keyboard; in mode 0 (letters) the on-screen keyboard is hidden and the system keyboard types.
 */
public class PasswordKeyboardController implements KeyboardView.OnKeyboardActionListener {

    private final Activity activity;
    private final PasswordEntryKeyboardView keyboardView;
    private final TextView target;

    public PasswordKeyboardController(Activity activity, PasswordEntryKeyboardView keyboardView, TextView target) {
        this.activity = activity;
        this.keyboardView = keyboardView;
        this.target = target;
        keyboardView.setOnKeyboardActionListener(this);
    }

    public void setKeyboardMode(int mode) {
        if (mode == 1) {
            // A new Keyboard on each call also resets any shift state set earlier.
            keyboardView.setKeyboard(new Keyboard(activity, R.xml.password_kbd_numeric));
            keyboardView.setVisibility(View.VISIBLE);
        } else {
            keyboardView.setVisibility(View.GONE);
        }
    }

    /** 0 normal, otherwise shifted. */
    public void setKeyboardState(int state) {
        // Until mode 1 has loaded a keyboard there is nothing to shift, so the call does nothing.
        if (keyboardView.getKeyboard() != null) {
            keyboardView.setShifted(state != 0);
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // A disabled field takes no keys, delete and done included.
        if (!target.isEnabled()) {
            return;
        }
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            CharSequence text = target.getText();
            // Delete on an empty field does nothing.
            if (text.length() > 0) {
                target.setText(text.subSequence(0, text.length() - 1));
            }
        } else if (primaryCode == Keyboard.KEYCODE_DONE) {
            // Enter reaches the field's editor action listener as IME_NULL.
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        } else if (primaryCode > 0) {
            target.append(String.valueOf((char) primaryCode));
        }
    }

    /**
     * These interface callbacks need no action here and are left empty.
     */
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
        target.append(text);
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
