/*
 * Current local time to the millisecond; a fresh formatter per call, and Locale.US keeps ASCII
 * digits.
 */
package com.renbevex.bluetooth.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeTool {
    public static String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
