// Stands in for the obfuscated Telephony.Mms.ScrapSpace of the MMS library bundled with the app:
// the file that the camera writes a photo to before it is attached.
package android.c.a.c;

import android.os.Environment;

public class e {
    public static final String SCRAP_FILE_PATH = Environment.getExternalStorageDirectory() + "/mms/scrapSpace/.temp.jpg";
}
