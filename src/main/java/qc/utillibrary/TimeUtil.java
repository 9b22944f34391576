/*
 * Reads the current time and year, and formats timestamps as date strings using the default locale
 * and time zone.
 */
package qc.utillibrary;

import android.annotation.SuppressLint;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {
    /**
     * 获取当前时间戳
     */
    public static long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * 获取系统当前年份
     */
    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * 根据时间戳获取日期
     *
     * @param timeStamp 时间戳
     * @return 日期
     */
    @SuppressLint("SimpleDateFormat")
    public static String getDay(long timeStamp) {
        return formatData("yyyy-MM-dd", timeStamp);
    }

    /**
     * 根据时间戳获取时间
     *
     * @param timeStamp 时间戳
     * @return 时间
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTime(long timeStamp) {
        return formatData("yyyy-MM-dd HH:mm:ss", timeStamp);
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatData(String dataFormat, long timeStamp) {
        // Zero is treated as no time and gives an empty string.
        if (timeStamp == 0) {
            return "";
        }
        // The input is read as seconds, so 86400 becomes 86400000 ms and formats as 1970-01-02 in
        // UTC. Values from getCurrentTimeStamp are in milliseconds and must be divided by 1000
        // first.
        timeStamp = timeStamp * 1000;
        SimpleDateFormat format = new SimpleDateFormat(dataFormat, Locale.getDefault());
        return format.format(new Date(timeStamp));
    }
}
