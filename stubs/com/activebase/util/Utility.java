/*
 * Stand-in for the masking server's API, which can't be had: its string and number helpers.
 * Only what this project calls.
 */
package com.activebase.util;

import java.util.ArrayList;
import java.util.List;

public class Utility {

    public static int getInt(String value, int defaultValue) {
        long number = getLong(value, defaultValue);
        return number == (int) number ? (int) number : defaultValue;
    }

    /** The number in value, or defaultValue when it is missing or not a number. */
    public static long getLong(Object value, long defaultValue) {
        if (value == null)
            return defaultValue;
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /** Splits at every occurrence of the delimiter, taken as plain text; "" gives an empty list. */
    public static List<String> stringToList(String value, String delimiter) {
        List<String> list = new ArrayList<String>();
        if (value.isEmpty())
            return list;
        int start = 0;
        int index;
        while ((index = value.indexOf(delimiter, start)) != -1) {
            list.add(value.substring(start, index));
            start = index + delimiter.length();
        }
        list.add(value.substring(start));
        return list;
    }

    public static String listToString(List<String> list, String delimiter) {
        return String.join(delimiter, list);
    }
}
