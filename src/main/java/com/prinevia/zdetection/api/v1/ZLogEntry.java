package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.text.format.DateFormat;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.util.Date;

/**
 * One line of the debug log, with its date and time already formatted for the device's locale.
 */
public class ZLogEntry {
    private final ZLogLevel level;
    private final long rawDate;
    private final String date;
    private final String time;
    private final String body;

    private ZLogEntry(ZLogLevel level, long rawDate, String date, String time, String body) {
        this.level = level;
        this.rawDate = rawDate;
        this.date = date;
        this.time = time;
        this.body = body;
    }

    public static ZLogEntry create(Context context, ZLogLevel level, long rawDate, String body) {
        Date d = new Date(rawDate);
        return new ZLogEntry(level, rawDate, DateFormat.getMediumDateFormat(context).format(d),
                DateFormat.getTimeFormat(context).format(d), body);
    }

    public ZLogLevel getLevel() {
        return level;
    }

    public long getRawDate() {
        return rawDate;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getBody() {
        return body;
    }
}
