/*
 * Converts between Date and "yyyy-MM-dd HH:mm:ss" strings in GMT, and turns the gap between two
 * instants into a localised relative phrase. The shared GMT_FORMAT is guarded by synchronising on
 * it, because SimpleDateFormat keeps mutable state. parseTimeString builds a fresh formatter per
 * call instead. buildAgoString works in milliseconds, checks day, hour and minute units in that
 * order, and reuses one static Calendar for the day rounding.
 */
package eu.syvodex.api.utils;

import android.content.Context;

import eu.syvodex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    private static final SimpleDateFormat GMT_FORMAT;
    private static final Calendar calendar = Calendar.getInstance();
    static{
        GMT_FORMAT = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
        GMT_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
    }

    public static Date parseTimeString(final String timeString) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
        return format.parse(timeString);
    }

    public static String buildAgoString(final Context context, final Date oldDate) {
        return  buildAgoString(context, now(), oldDate);
    }

    public static String buildAgoString(final Context context, final Date curDate, final Date oldDate) {
        final long curTime = curDate.getTime();

        final long diffTime = curTime - oldDate.getTime();
        // diffTime is in milliseconds, so a gap of 60 ms or less gives the just-now text. A
        // negative gap, where oldDate lies after curDate, does too.
        if (diffTime <= 60) {
            return context.getString(R.string.just_now);
        }

        // For a whole day or more, the count is taken from midnight of oldDate's day in the
        // default time zone. For example, old at 20:00 on day 1 and now at 10:00 on day 3 is 38 h,
        // giving 1 by raw division. From midnight of day 1 it is 58 h, so the result reads 2 days.
        long diff = diffTime / (60*60*24*1000);
        if (diff > 0) {
            calendar.setTimeInMillis(oldDate.getTime());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            diff = curTime - calendar.getTimeInMillis();
            diff = diff / (60*60*24*1000);
            return diff + context.getString(R.string.days_ago);
        }

        // For example, a gap of 5,400,000 ms gives 1 hour, since integer division truncates the
        // half hour.
        diff = diffTime / (60*60*1000);
        if (diff > 0) {
            return diff + context.getString(R.string.hours_ago);
        }

        // A gap between 60 ms and one minute falls to the else branch and also reads as just now.
        diff = diffTime / (60*1000);
        if (diff > 0) {
            return diff + context.getString(R.string.minutes_ago);
        }else{
            return context.getString(R.string.just_now);
        }
    }

    public static final String dateToGMTString(final Date date) {
        // The lock serialises every use of the one shared formatter across threads.
        synchronized (GMT_FORMAT) {
            return GMT_FORMAT.format(date);
        }
    }

    public static final Date GMTStringToDate(final String string) throws ParseException{
        synchronized (GMT_FORMAT) {
            return GMT_FORMAT.parse(string);
        }
    }

    public static Date now(){
        return new Date();
    }
}
