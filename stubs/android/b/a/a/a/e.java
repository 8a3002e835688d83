// Stands in for EncodedStringValue of the MMS PDU library the app bundles under short names
// (com.google.android.mms.pdu.EncodedStringValue): a header text such as the subject.
package android.b.a.a.a;

public class e {
    private final String text;

    public e(String text) {
        this.text = text;
    }

    public String getString() {
        return text;
    }
}
