// Stands in for PduPart of the MMS PDU library the app bundles under short names
// (com.google.android.mms.pdu.PduPart): one part of a message, its content type, name and data
// (bytes in memory or a Uri to read them from).
package android.b.a.a.a;

import android.net.Uri;

public class p {
    private String contentType;
    private String name;
    private byte[] data;
    private Uri dataUri;

    public p(String contentType, String name, byte[] data, Uri dataUri) {
        this.contentType = contentType;
        this.name = name;
        this.data = data;
        this.dataUri = dataUri;
    }

    /**
     * Type and name are Strings here, while the library's PduPart returns both as byte arrays.
     */
    public String getContentType() {
        return contentType;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }

    public Uri getDataUri() {
        return dataUri;
    }
}
