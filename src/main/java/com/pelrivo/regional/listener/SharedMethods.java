package com.pelrivo.regional.listener;

import java.text.SimpleDateFormat;

/**
 * Small parsing helpers shared by the request handlers.
 */
public class SharedMethods {

    public static final SimpleDateFormat yyyyMMddFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Parses a whole number; a null or malformed value throws.
     */
    public static int intValue(String value) {
        return Integer.parseInt(value.trim());
    }

    /**
     * Parses a whole number, or returns the default for a null or malformed value.
     */
    public static int getIntValue(String value, int defaultValue) {
        try {
            return intValue(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
