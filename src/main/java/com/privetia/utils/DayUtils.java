/*
 * Gives epoch millisecond timestamps for local midnight today and for whole days counted from it.
 */
package com.privetia.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Utility class for date manipulation.
 */
public abstract class DayUtils {
    public static final int MILLIS_IN_A_DAY = 86400000;

    public static long today() {
        Calendar now = new GregorianCalendar();
        Calendar day = new GregorianCalendar(
                now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        return day.getTimeInMillis();
    }

    /**
     * Because n is a long, the product is computed in long arithmetic; n = 2 adds 172,800,000 ms,
     * and n = -1 gives yesterday's midnight.
     */
    public static long inNDays(long n) {
        return today() + n * MILLIS_IN_A_DAY;
    }
}
