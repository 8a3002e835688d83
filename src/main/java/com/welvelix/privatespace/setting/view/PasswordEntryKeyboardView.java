/*
 * A KeyboardView subtype for layouts: the two-argument constructor serves XML inflation, the
 * three-argument one a default style, and both pass straight to KeyboardView.
 */
package com.welvelix.privatespace.setting.view;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The on-screen keyboard of the PIN screens; PasswordKeyboardController gives it its keys and
 * sends them to the PIN field.
 */
public class PasswordEntryKeyboardView extends KeyboardView {

    public PasswordEntryKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordEntryKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
