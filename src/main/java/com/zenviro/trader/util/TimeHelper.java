package com.zenviro.trader.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Server time and day arithmetic. The server time is the local clock moved by the difference
 * last given with setServerTime (none until then).
 */
public class TimeHelper {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static volatile long mServerTimeOffset = 0;

    /**
     * Takes the server's time now; later server times follow the local clock from there.
     */
    public static void setServerTime(Date serverNow) {
        if (serverNow != null) {
            mServerTimeOffset = serverNow.getTime() - System.currentTimeMillis();
        }
    }

    /**
     * The server time now, as a new Date each call.
     */
    public static Date getServerTimeInstance() {
        return new Date(System.currentTimeMillis() + mServerTimeOffset);
    }

    public static String getServerTimeNowString(String format) {
        return getTimeString(getServerTimeInstance(), format);
    }

    /**
     * The date in the SimpleDateFormat pattern; "" for a null date.
     */
    public static String getTimeString(Date date, String format) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * The calendar days from day2 to day1: negative when day1 is the earlier day, 0 on the same
     * day, positive when day1 is later. The time of day does not count.
     */
    public static int compDateDay(Date day1, Date day2) {
        long d1 = startOfDay(day1).getTimeInMillis();
        long d2 = startOfDay(day2).getTimeInMillis();
        return (int) Math.round((double) (d1 - d2) / DAY_MILLIS);
    }

    public static boolean compDateDayEqual(Date day1, Date day2) {
        return compDateDay(day1, day2) == 0;
    }

    /**
     * A new date the given number of calendar days after date (before it when negative), at the
     * same time of day.
     */
    public static Date getNowDate(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    private static Calendar startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
