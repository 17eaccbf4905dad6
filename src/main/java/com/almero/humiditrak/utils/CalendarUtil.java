/*
 * Parses, reformats and formats dates with a new SimpleDateFormat on each call, and shifts Date
 * instants by the default zone's offset to convert between local and UTC wall-clock readings.
 * Failures are printed and returned as null or as the unchanged input instead of being thrown.
 */
package com.almero.humiditrak.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarUtil {

    private int reserved = 0;

    /**
     * Returns null rather than throwing when the start of the text does not match the pattern; any
     * text after the match is ignored.
     */
    public static Date parseDate(String date, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        ParsePosition position = new ParsePosition(0);
        return formatter.parse(date, position);
    }

    public static Date parseDateLogged(String date, String pattern) {
        Date formatDate = null;
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);

        try {
            formatDate = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatDate;
    }

    /**
     * On any failure the input string is returned unchanged.
     */
    public static String convertDateFormat(String dateString, String fromPattern, String toPattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(fromPattern);
        try {
            Date date = formatter.parse(dateString);

            formatter.applyPattern(toPattern);
            dateString = formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateString;
    }

    public static String formatDate(Date date, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        String formatted = null;
        try {
            formatted = formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatted;
    }

    /**
     * Locale.US keeps month, weekday and AM/PM text in English whatever the device language.
     */
    public static String formatDateUs(Date date, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        String formatted = null;
        try {
            formatted = formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatted;
    }

    /**
     * Subtracts the zone and daylight offsets in force at that instant, so at UTC+2 without DST,
     * 14:00 local becomes 12:00 local; a null date means now.
     */
    public static Date toUtc(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (null != date) {
            calendar.setTime(date);
        }

        calendar.add(Calendar.MILLISECOND, -(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)));
        return calendar.getTime();
    }

    public static Date toLocal(Date date) {
        Calendar calendar = Calendar.getInstance();

        if (null != date) {
            calendar.setTime(date);
        }
        // Adds the same offsets that toUtc subtracts, read at the input instant.
        calendar.add(Calendar.MILLISECOND, calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
        return calendar.getTime();
    }

    public static Date now() {
        return Calendar.getInstance().getTime();
    }
    
    
}
