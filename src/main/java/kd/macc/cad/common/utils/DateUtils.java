/*
 * Static date helpers: formatting and parsing with SimpleDateFormat that pass null through, and
 * the first and last millisecond of a date's day in the JVM default time zone. getDayEndTime
 * builds on getDayStartTime.
 */
package kd.macc.cad.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Date formatting, parsing and day bounds. */
public class DateUtils {

    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Parses "yyyy-MM-dd HH:mm:ss"; null when the text does not parse. */
    public static Date parseDate(String text) {
        try {
            // A new formatter is created on each call, so calls never share state. It is lenient
            // by default, so out-of-range fields roll over instead of failing, and text left after
            // a full match is ignored.
            return text == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date getDayStartTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getDayEndTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getDayStartTime(date));
        // Adding one day to the day start and stepping back one millisecond gives 23:59:59.999.
        // Starting from the day start keeps this correct on days that a clock change makes shorter
        // or longer.
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }
}
