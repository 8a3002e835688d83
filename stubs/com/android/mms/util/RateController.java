// Stands in for com.android.mms.util.RateController of the Android Mms app, which limits how many
// MMS are sent in a while. The app has no MMS transport, so there is nothing to set up.
package com.android.mms.util;

import android.content.Context;

public class RateController {
    public static void init(Context context) {
    }
}
