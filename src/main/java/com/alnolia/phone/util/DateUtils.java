/*
 * Checks strings for blankness and holds shared time and date-time patterns; isEmptyString treats
 * null and whitespace-only input as empty.
 */
package com.alnolia.phone.util;

import java.text.SimpleDateFormat;

public class DateUtils {

    private static SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String defaultText = "";

    public static boolean isEmptyString(String value) {
        return value == null || "".equals(value.trim());
    }
}
