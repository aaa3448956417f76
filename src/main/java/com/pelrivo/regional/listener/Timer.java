package com.pelrivo.regional.listener;

import java.util.Hashtable;

/**
 * The time of the last renumbered trade, per exchange.
 */
public class Timer {

    private static Hashtable<String, String> times = new Hashtable<String, String>();

    public static void setTime(String exchange, String time) {
        if (exchange != null && time != null) {
            times.put(exchange, time);
        }
    }
}
