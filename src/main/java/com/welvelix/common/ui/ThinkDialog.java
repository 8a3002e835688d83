/*
 * Nests DialogBuilder as ThinkDialog.Builder, so code that uses that name gets the themed builder
 * and its chaining setters.
 */
package com.welvelix.common.ui;

import android.content.Context;

import com.welvelix.common.ui.dialog.DialogBuilder;

/**
 * Holds the dialog builder under the name ThinkDialog.Builder.
 */
public class ThinkDialog {

    public static class Builder extends DialogBuilder {
        public Builder(Context context) {
            super(context);
        }
    }
}
