package com.velnenor.android.hostapp.sbh56.util;

/**
 * Null-safe string checks.
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * True unless both are null or both hold the same text.
     */
    public static boolean isNotEqual(String a, String b) {
        return a == null ? b != null : !a.equals(b);
    }
}
