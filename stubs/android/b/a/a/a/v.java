// Stands in for SendReq of the MMS PDU library the app bundles under short names
// (com.google.android.mms.pdu.SendReq): a message to store, with its subject, thread and parts.
package android.b.a.a.a;

import java.util.ArrayList;
import java.util.List;

public class v {
    private e subject;
    private long threadId;
    private List<p> body = new ArrayList<p>();

    /** Sets the subject. */
    public void setSubject(e subject) {
        this.subject = subject;
    }

    /** Sets the body, the message's parts. */
    public void setBody(List<p> body) {
        this.body = body;
    }

    public e getSubject() {
        return subject;
    }

    public List<p> getBody() {
        return body;
    }

    /**
     * The library's SendReq has no thread id. Here it carries the thread that persist stores the
     * message under.
     */
    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }
}
