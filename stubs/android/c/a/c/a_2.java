// Stands in for Telephony.Mms.Draft of the MMS library the app bundles under short names: the draft
// box of the app's private MMS store (see android.b.a.a.a.h).
package android.c.a.c;

import android.net.Uri;

public class a_2 {
    /**
     * This Uri points into the app's own MMS store, not at the system provider's draft box that
     * Android's Telephony.Mms.Draft names.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(android.b.a.a.a.h.MMS_URI, "drafts");
}
