package com.prinevia.logging;

import android.content.Context;
import android.util.Log;

import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The in-app log that the debug-log screen lists and shares: the last {@code limit} entries at or
 * above the set level, in memory. Once made, it also takes every Logger line (warnings and errors
 * as WARNING, the rest as DEBUG).
 */
public class DebugLog {

    private final Context context;
    private final ArrayDeque<ZLogEntry> entries = new ArrayDeque<>();
    private int limit = 1000;
    private ZLogLevel level = ZLogLevel.DEBUG;

    public DebugLog(Context context) {
        this.context = context.getApplicationContext();
        Logger.inAppLog = (line, priority) -> add(priority >= Log.WARN ? ZLogLevel.WARNING : ZLogLevel.DEBUG, line);
    }

    /** Writes the line to the device log and keeps it here. */
    public void logEntry(ZLogLevel entryLevel, String message) {
        Log.println(entryLevel.compareTo(ZLogLevel.WARNING) >= 0 ? Log.WARN : Log.DEBUG, "zIPS", message);
        add(entryLevel, message);
    }

    private synchronized void add(ZLogLevel entryLevel, String message) {
        if (entryLevel.compareTo(level) >= 0) {
            entries.addLast(ZLogEntry.create(context, entryLevel, System.currentTimeMillis(), message));
            trim();
        }
    }

    private void trim() {
        while (entries.size() > limit) {
            entries.removeFirst();
        }
    }

    /** The most entries kept; older ones are dropped. */
    public synchronized void setLimit(int limit) {
        this.limit = limit;
        trim();
    }

    /** Entries below this level are not kept. */
    public synchronized void setLevel(ZLogLevel level) {
        this.level = level;
    }

    /** The kept entries, oldest first. */
    public synchronized List<ZLogEntry> getEntries() {
        return new ArrayList<>(entries);
    }
}
