/*
 * Extends AlertDialog.Builder by overriding the setters callers use only to narrow their return
 * type, and adds alias setters that delegate to those overrides. The theme id is taken from
 * DialogTheme once, at construction.
 */
package com.welvelix.common.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.welvelix.common.ui.DialogTheme;

/**
 * An AlertDialog builder in the app's dialog theme (DialogTheme). The setters return this type, so
 * chains keep the extra methods.
 */
public class DialogBuilder extends AlertDialog.Builder {

    public DialogBuilder(Context context) {
        // Passing 0, the DialogTheme default, lets AlertDialog.Builder pick the context's dialog
        // theme; changing DialogTheme afterwards does not affect builders already made.
        super(context, DialogTheme.getDefaultTheme());
    }

    /**
     * Each override calls the framework setter and returns this, so a chain such as
     * setTitle(id).setCustomView(v) still compiles against DialogBuilder.
     */
    @Override
    public DialogBuilder setIcon(int iconId) {
        super.setIcon(iconId);
        return this;
    }

    @Override
    public DialogBuilder setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public DialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public DialogBuilder setMessage(int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @Override
    public DialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    @Override
    public DialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    /**
     * Alias that goes through the override above, so the chain keeps its type.
     */
    public DialogBuilder setTitleRes(int titleId) {
        return setTitle(titleId);
    }

    public DialogBuilder setMessageRes(int messageId) {
        return setMessage(messageId);
    }

    public DialogBuilder setMessageResId(int messageId) {
        return setMessage(messageId);
    }

    public DialogBuilder setCustomView(View view) {
        return setView(view);
    }

    /**
     * Same as create(): the dialog is built but not shown.
     */
    public AlertDialog build() {
        return create();
    }
}
