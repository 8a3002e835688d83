/*
 * Reads the carrier limits once into the static MmsConfig fields, through the subclass name,
 * passing the application context.
 */
package com.welvelix.privatespace.message.mms;

import android.content.Context;

/** Starts the MMS parts of the app: loads the carrier's MMS limits. */
public class MmsInitializer {
    public static void init(Context context) {
        MmsConfig.init(context.getApplicationContext());
    }
}
