/*
 * Formats millisecond timestamps as Chinese dates in the device's time zone; each call builds a
 * new SimpleDateFormat, so concurrent callers share no formatter state.
 */
package com.elvator.support.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts for values that lists show and speak.
 */
public class Formatter {
    /**
     * E.g. "2024年5月1日 08:05".
     */
    public static String formatDateTime(long millis) {
        return new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(new Date(millis));
    }
}
