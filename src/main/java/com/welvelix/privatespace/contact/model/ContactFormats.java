/*
 * Maps phone and e-mail type values to display labels and steps through a fixed order of types for
 * pickers. Each formatter keeps its order in a private TYPES array whose last slot is the custom
 * type; the default is the first slot, and the shared nextType picks the type for a new entry from
 * the previous one. Labels come from the platform's ContactsContract getTypeLabel.
 */
package com.welvelix.privatespace.contact.model;

import android.content.res.Resources;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Type values and labels of phone numbers (PhoneFormatter) and e-mails (EmailFormatter), with the
 * ContactsContract type values (0 = custom label). getTypeValues()[i] belongs to entry i of
 * R.array.phone_type_labels / R.array.email_type_labels, so those arrays list the labels in
 * this order, custom last.
 */
public class ContactFormats {

    public static class PhoneFormatter {
        /**
         * Order matters: index i must match item i of the label array, and getCustomIndex relies
         * on custom being last.
         */
        private static final int[] TYPES = {Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK,
                Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME, Phone.TYPE_PAGER, Phone.TYPE_OTHER,
                Phone.TYPE_CUSTOM};

        /** The label of a phone type; the given label for a custom type. */
        public static String format(Resources res, int type, String label) {
            // getTypeLabel returns a CharSequence; toString flattens any styling.
            return Phone.getTypeLabel(res, type, label).toString();
        }

        public static String formatTypeLabel(Resources res, int type, String label) {
            return format(res, type, label);
        }

        public static String getLabel(Resources res, int type, String label) {
            return format(res, type, label);
        }

        public static int[] getTypeValues() {
            // Returns a copy, so callers cannot reorder the shared array.
            return TYPES.clone();
        }

        public static int getCustomIndex() {
            return TYPES.length - 1;
        }

        public static int getDefaultType() {
            return TYPES[0];
        }

        public static String getDefaultLabel(Resources res) {
            // A null label is enough because the default type is never the custom one.
            return format(res, getDefaultType(), null);
        }

        public static int getNextType(int lastType) {
            return nextType(TYPES, lastType);
        }

        public static String getNextLabel(Resources res, int lastType) {
            return format(res, getNextType(lastType), null);
        }
    }

    public static class EmailFormatter {
        /**
         * Same layout as the phone array, default first and custom last.
         */
        private static final int[] TYPES = {Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_OTHER,
                Email.TYPE_MOBILE, Email.TYPE_CUSTOM};

        public static String format(Resources res, int type, String label) {
            return Email.getTypeLabel(res, type, label).toString();
        }

        public static String getLabel(Resources res, int type, String label) {
            return format(res, type, label);
        }

        public static int[] getTypeValues() {
            return TYPES.clone();
        }

        public static int getCustomIndex() {
            return TYPES.length - 1;
        }

        public static int getDefaultType() {
            return TYPES[0];
        }

        public static String getDefaultLabel(Resources res) {
            return format(res, getDefaultType(), null);
        }

        public static int getNextType(int lastType) {
            return nextType(TYPES, lastType);
        }

        public static String getNextLabel(Resources res, int lastType) {
            return format(res, getNextType(lastType), null);
        }
    }

    /**
     * The fixed type after lastType; the last fixed type repeats, and a custom or unknown type
     * starts again at the default one.
     */
    private static int nextType(int[] types, int lastType) {
        // Only the slots before the custom one are searched or returned.
        int fixed = types.length - 1;
        for (int i = 0; i < fixed; i++) {
            if (types[i] == lastType) {
                // Example with the phone order: MOBILE at i=0 gives HOME; OTHER at i=6 with
                // fixed=7 gives types[min(7, 6)], OTHER again, so the custom type is never
                // returned.
                return types[Math.min(i + 1, fixed - 1)];
            }
        }
        // Reached for the custom type or any value not in the array, which starts again at the
        // default.
        return types[0];
    }
}
