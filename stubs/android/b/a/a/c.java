// Stands in for MmsException of the MMS PDU library the app bundles under short names
// (com.google.android.mms.MmsException): a PDU could not be stored or read.
package android.b.a.a;

public class c extends Exception {
    public c(String message) {
        super(message);
    }
}
