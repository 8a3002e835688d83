// Stands in for Telephony.Mms.ScrapSpace of the MMS library the app bundles under short names:
// the file that the camera writes a photo to before it is attached.
package android.c.a.c;

import android.os.Environment;

public class e {
    public static final String SCRAP_FILE_PATH = Environment.getExternalStorageDirectory() + "/mms/scrapSpace/.temp.jpg";
}
