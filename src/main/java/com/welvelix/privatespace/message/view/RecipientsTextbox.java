/*
 * Keeps the recipients handed to setRecipientAddrs in known, writes them into the field as chip
 * spans with refreshText, and parses the current text back into Recipient objects on each read.
 * Parsing matches each address against known by exact string. A recipient set from code and left
 * unedited therefore comes back with its contact, while anything typed by hand becomes a new
 * Recipient. getNumbers and containsEmail build on that parse.
 */
package com.welvelix.privatespace.message.view;

import android.content.Context;
import android.provider.Telephony;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.welvelix.privatespace.message.model.Recipient;
import com.welvelix.privatespace.message.model.RecipientList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The recipients editor: numbers or e-mail addresses separated by commas or semicolons. Recipients
 * set from code keep their contact and name, and are drawn as chips with their label.
 */
public class RecipientsTextbox extends MultiAutoCompleteTextView {
    private Context context;
    /**
     * Replaced as a whole by setRecipientAddrs, never edited; it starts empty, so typed text
     * parses before any list is set.
     */
    private List<Recipient> known = new ArrayList<Recipient>();

    public RecipientsTextbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setTokenizer(new CommaTokenizer());
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** The recipients in the text, a new list each call; an address set from code comes with its contact. */
    public List<Recipient> getRecipientAddrs() {
        List<Recipient> recipients = new ArrayList<Recipient>();
        // Both separators count and empty tokens are skipped, so the trailing ", " that
        // refreshText writes adds no recipient.
        for (String token : getText().toString().split("[,;]")) {
            String address = token.trim();
            if (address.length() > 0) {
                recipients.add(find(address));
            }
        }
        return recipients;
    }

    private Recipient find(String address) {
        for (Recipient recipient : known) {
            // Exact match only: an address changed by even one character no longer finds its
            // contact.
            if (address.equals(recipient.getAddress())) {
                return recipient;
            }
        }
        return new Recipient(address);
    }

    /** Takes the recipients; refreshText shows them. */
    public void setRecipientAddrs(List<Recipient> recipients) {
        // A copy is taken, so later changes to the caller's list don't change what find matches.
        known = new ArrayList<Recipient>(recipients);
    }

    /** Writes the recipients as "address, " each, the address drawn as a chip with the recipient's label. */
    public void refreshText() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (Recipient recipient : known) {
            int start = text.length();
            text.append(recipient.getAddress());
            TextView chip = new TextView(context);
            chip.setText(recipient.getDisplayLabel());
            // The span covers the address alone and leaves ", " as plain text; the chip TextView
            // is made with the context from the constructor or setContext.
            text.setSpan(new ViewDrawableSpan(context, chip), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(", ");
        }
        setText(text);
    }

    /** The addresses, each once. */
    public List<String> getNumbers() {
        // Parses the text afresh and lets RecipientList remove duplicates.
        return Arrays.asList(RecipientList.fromRecipients(new ArrayList<Recipient>(getRecipientAddrs())).getAddresses());
    }

    public boolean containsEmail() {
        for (String address : getNumbers()) {
            if (Telephony.Mms.isEmailAddress(address)) {
                return true;
            }
        }
        return false;
    }
}
