/*
 * Builds recipient lists from raw address strings or from existing recipients, dropping empty
 * addresses, and turns them back into de-duplicated address arrays or a semicolon-joined string.
 */
package com.welvelix.privatespace.message.model;

import android.text.TextUtils;

import com.android.mms.ui.MessageUtils;

import java.util.ArrayList;
import java.util.List;

public class RecipientList extends ArrayList<Recipient>
{



    public static RecipientList fromAddresses(Iterable<String> addresses, boolean isMms)
    {
        RecipientList list = new RecipientList();

        for (String value : addresses)
        {
            // TextUtils.isEmpty treats both null and "" as empty, so both are skipped.
            if (!TextUtils.isEmpty(value))
            {
                list.add(new Recipient(value));
            }
        }

        return list;
    }

    public static RecipientList fromRecipients(ArrayList<Recipient> tokens)
    {
        RecipientList list = new RecipientList();

        // A null source gives an empty list; recipients are added as the same objects, not copies.
        if (tokens != null)
        {
            for (Recipient recipient : tokens)
            {
                if (!TextUtils.isEmpty(recipient.getAddress()))
                {
                    list.add(recipient);
                }
            }
        }

        return list;
    }

    public String joinAddresses()
    {
        return TextUtils.join(";", getAddresses());
    }



    public String[] getAddresses() {
        return getAddresses(false);
    }

    public String[] getAddresses(boolean parseMms) {
        List<String> result = new ArrayList<String>();

        for (Recipient recipient : this) {
            String address = recipient.getAddress();

            if (parseMms) {
                address = MessageUtils.parseMmsAddress(address);
            }

            // Keeps first-seen order and drops repeats, checked after the optional MMS parsing so
            // that two forms which parse to the same address count once.
            if (!TextUtils.isEmpty(address) && !result.contains(address)) {
                result.add(address);
            }
        }

        return result.toArray(new String[result.size()]);
    }
}
