/*
 * Wraps TextUtils.join; an empty array gives an empty string.
 */
package com.solvivia.damchannel.utility;

import android.text.TextUtils;

public class StringUtils {

    /**
     * Joins the parts with the separator between them, e.g. ("_", {"a","b"}) gives "a_b".
     */
    public static String join(String separator, String[] parts) {
        return TextUtils.join(separator, parts);
    }
}
