package com.zalbevia.ryc.utils;

public class StringUtils {

    /** null 或空串 */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
