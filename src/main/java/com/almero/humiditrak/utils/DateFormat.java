/*
 * Holds shared pattern strings: SimpleDateFormat patterns plus one String.format template. The
 * fields are public and static but not final.
 */
package com.almero.humiditrak.utils;

public class DateFormat {
    public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
    public static String dateTimeMillisPattern = "yyyy-MM-dd HH:mm:ss.SSS";
    public static String usDateTimePattern = "MM/dd/yyyy HH:mm:ss";
    public static String usDatePattern = "MM/dd/yyyy";
    public static String usDateTimeSpacedPattern = "MM/dd/yyyy  HH:mm:ss";
    public static String hourWithZonePattern = "yyyy-MM-dd HH:00:00 Z";
    /**
     * The literal 00:00 pins minutes and seconds, so 14:37:05 formats as 14:00:00.
     */
    public static String hourPattern = "yyyy-MM-dd HH:00:00";
    public static String hourDayPattern = "ha,MM/dd";
    public static String weekdayDatePattern = "EEE,MM/dd";
    public static String longDatePattern = "EEEE, MMMM d, yyyy";
    public static String timeFormatString = "%1$tl:%1$tM %1$Tp";
    public static String monthYearPattern = "MMM,yyyy";
    public static String utcZoneId = "UTC";
}
