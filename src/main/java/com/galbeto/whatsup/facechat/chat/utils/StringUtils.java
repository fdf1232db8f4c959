/*
 * Returns true only for the four-letter text "null"; a real null reference gives false.
 */
package com.galbeto.whatsup.facechat.chat.utils;

public class StringUtils {

    private static final String NULL_TEXT = "null";

    public static boolean textIsNull(String text) {
        return  NULL_TEXT.equals(text);
    }
}
