/*
 * Formats counts of seconds or milliseconds as zero-padded clock strings.
 */
package com.zallalin.yuliao.utils;

public class TimeFormatter {

    /**
     * 将一个秒数转化为时分秒格式
     */
    public static String formatHms(long secs) {
        // For example, 3725 seconds gives 1 h, 2 min and 5 s, which becomes "01:02:05". Hours do
        // not wrap at 24, so 360000 seconds gives "100:00:00".
        long hour = secs / 3600;
        long min = (secs % 3600) / 60;
        long sec = (secs % 3600) % 60;
        String h, m, s;
        if (hour < 10) {
            h = "0" + hour;
        } else {
            h = "" + hour;
        }
        if (min < 10) {
            m = "0" + min;
        } else {
            m = "" + min;
        }
        if (sec < 10) {
            s = "0" + sec;
        } else {
            s = "" + sec;
        }
        return h + ":" + m + ":" + s;
    }
    
    /**
     * 对指定的时间（单位：毫秒）进行格式化输出。格式为：（小时：）分钟：秒，即00:00:00
     */
    public static String formatDuration(long millis) {
        // Milliseconds are truncated to whole seconds. For example, 65400 ms gives 65 s, shown as
        // "01:05", while 3725000 ms gives "01:02:05".
        long allSeconds= millis/1000;
        long hour = allSeconds/3600;
        long minutes = (allSeconds-hour*3600)/60;
        long seconds = allSeconds-hour*3600-minutes*60;
        if(hour==0){//不超过一个小时的数据，则是00:00格式
            return padTwoDigits(minutes)+":"+padTwoDigits(seconds);
        }
        return padTwoDigits(hour)+":"+padTwoDigits(minutes)+":"+padTwoDigits(seconds);
    }

    /**
     * Only values below 10 get a leading zero: 7 becomes "07", and 123 stays "123".
     */
    public static String padTwoDigits(long time) {
        return (time < 10 ? "0" : "") + String.valueOf(time);
    }
}
