/*
 * A list of MessageModel rows whose getCount returns the same number as size.
 */
package com.welvelix.privatespace.message.db.model;

import com.welvelix.privatespace.message.mms.data.MessageModel;

import java.util.ArrayList;

/**
 * The rows of a conversation's message list (SMS and MMS), in list order.
 */
public class MessageModelList extends ArrayList<MessageModel> {
    public int getCount() {
        return size();
    }
}
