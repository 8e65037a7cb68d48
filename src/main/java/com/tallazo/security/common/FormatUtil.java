/*
 * Converts between text, numbers and epoch times: lenient integer parsing with a default, strict
 * duration parsing, and date formatting and parsing chosen by format id. getFormat builds a new
 * SimpleDateFormat on every call, so no formatter is shared between threads. parseTime reduces
 * text to digits and turns them into local calendar fields through toMillis, the inverse of
 * toDateArray.
 */
package com.tallazo.security.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Number, date and time conversions
 */
public class FormatUtil {
    /**
     * Format id: a duration label "HH:mm:ss". The value is a duration added to 2000-01-01 00:00
     * KST (946652400000), so it is formatted in KST and the base reads 00:00:00.
     */
    public static final int FORMAT_DURATION = 47617;
    /** Format id: a date "yyyy-MM-dd" (local time). */
    public static final int FORMAT_DATE = 47648;
    /** Format id: a date and time "yyyy-MM-dd HH:mm:ss" (local time). */
    public static final int FORMAT_DATE_TIME = 47650;

    private static final TimeZone KST = TimeZone.getTimeZone("Asia/Seoul");

    /**
     * Parses a decimal integer.
     * @param text Text, may be null
     * @return The value, or -1 when the text is not a number
     */
    public static int parseInt(String text) {
        return parseInt(text, -1);
    }

    /**
     * Parses a decimal integer.
     * @param text         Text, may be null
     * @param defaultValue Value for null or invalid text
     * @return The value or defaultValue
     */
    public static int parseInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42; text out of int range such as
            // "3000000000" throws and yields the default.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses a media duration (MediaMetadataRetriever METADATA_KEY_DURATION).
     * @param duration Milliseconds as text
     * @return Milliseconds
     * @throws NumberFormatException when the text is null or not a number
     */
    public static long parseDuration(String duration) {
        if (duration == null) {
            // Null turns into the same exception as bad text, so callers need only one catch.
            throw new NumberFormatException("No duration");
        }
        return Long.parseLong(duration.trim());
    }

    private static SimpleDateFormat getFormat(int formatId) {
        SimpleDateFormat format;
        switch (formatId) {
            case FORMAT_DURATION:
                // KST has no daylight saving, so 90 s past the base reads 00:01:30; HH wraps, so
                // 25 h would read 01:00:00.
                format = new SimpleDateFormat("HH:mm:ss", Locale.US);
                format.setTimeZone(KST);
                break;
            case FORMAT_DATE:
                format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                break;
            case FORMAT_DATE_TIME:
            // Unknown ids fall back to date and time.
            default:
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                break;
        }
        return format;
    }

    /**
     * Formats a time.
     * @param millis   Epoch milliseconds
     * @param formatId FORMAT_DURATION, FORMAT_DATE or FORMAT_DATE_TIME
     * @return Formatted text
     */
    public static String formatTime(long millis, int formatId) {
        return getFormat(formatId).format(new Date(millis));
    }

    /**
     * Parses a local date and time. Only the digits count, in the order year (4), month, day,
     * hour, minute and optional second (2 each), so "2024-01-05 13:20:00", "2024/01/05 13:20" and
     * "20240105132000" all read the same.
     * @param time     Text
     * @param formatId FORMAT_DATE_TIME (a date and a time), or FORMAT_DATE (a date only)
     * @return Epoch milliseconds, or -1 when the text holds no such date
     */
    public static long parseTime(String time, int formatId) {
        if (time == null) {
            return -1;
        }
        // Example: "2024/01/05 13:20" reduces to "202401051320", 12 digits, enough for a date and
        // time; the seconds stay 0.
        String digits = time.replaceAll("[^0-9]", "");
        // A date needs yyyyMMdd (8 digits); a date and time needs at least the minutes (12
        // digits).
        int needed = (formatId == FORMAT_DATE) ? 8 : 12;
        if (digits.length() < needed) {
            return -1;
        }
        int[] parts = new int[6];
        parts[0] = Integer.parseInt(digits.substring(0, 4));
        for (int i = 1; i < 6; i++) {
            int start = 4 + (i - 1) * 2;
            // Missing trailing pairs stay 0, and digits past the 14th are ignored; even for
            // FORMAT_DATE any hour to second digits present are read.
            if (digits.length() >= start + 2) {
                parts[i] = Integer.parseInt(digits.substring(start, start + 2));
            }
        }
        // Out-of-range fields are not rejected: Calendar is lenient by default, so month 13 rolls
        // into January of the next year.
        return toMillis(parts);
    }

    /**
     * Splits a time into its local calendar fields.
     * @param millis Epoch milliseconds
     * @return {year, month (1-12), day, hour, minute, second}
     */
    public static int[] toDateArray(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Calendar months start at 0, hence the +1; toMillis subtracts it again.
        return new int[] {
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        };
    }

    /**
     * Inverse of toDateArray.
     * @param parts {year, month (1-12), day, hour, minute, second}
     * @return Epoch milliseconds (local time)
     */
    public static long toMillis(int[] parts) {
        Calendar calendar = Calendar.getInstance();
        // clear also zeroes the milliseconds, so the result falls on a whole second instead of
        // carrying the current time's milliseconds.
        calendar.clear();
        calendar.set(parts[0], parts[1] - 1, parts[2], parts[3], parts[4], parts[5]);
        return calendar.getTimeInMillis();
    }
}
