// Stands in for the obfuscated MmsException of the MMS PDU library bundled with the app
// (com.google.android.mms.MmsException): a PDU could not be stored or read.
package android.b.a.a;

public class c extends Exception {
    public c(String message) {
        super(message);
    }
}
