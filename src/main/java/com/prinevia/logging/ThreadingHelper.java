package com.prinevia.logging;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * ThreadingHelper - general purpose routines for scheduling/running tasks on a single background
 * thread.
 */
public class ThreadingHelper {
    // singleton instance
    private static ThreadingHelper instance = null;

    // static executor
    private static ScheduledExecutorService executor = null;

    private final Object lock = new Object();

    /** getInstance() */
    public static ThreadingHelper getInstance() {
        if (ThreadingHelper.instance == null) {
            ThreadingHelper.instance = new ThreadingHelper();
        }
        return ThreadingHelper.instance;
    }

    // The task is currently passed through unchanged
    private static Runnable wrapTask(final Runnable original) {
        Runnable wrapper = original;
        return wrapper;
    }

    // L O G G I N G

    private static void logInfo(String message) {
        Logger.logInfo("ThreadingHelper: " + message);
    }

    private static void logDebug(String message) {
        Logger.logWarning("ThreadingHelper: " + message);
    }

    // E X E C U T O R
    private ScheduledExecutorService getExecutor() {
        synchronized (lock) {
            if (null == executor) {
                // One thread, so tasks never run concurrently. Immediate tasks run in submission
                // order, and delayed tasks run once due and the thread is free.
                executor = Executors.newSingleThreadScheduledExecutor();
            }
            return executor;
        }
    }

    /**
     * submit(task, delay)
     *
     * @param delay <=0 submits the task right away, otherwise schedules it for delay ms in the
     *     future
     */
    public void submit(Runnable runnable, long delay) {
        logInfo("submit: " + runnable + " delay=" + delay);
        if (runnable != null) {
            try {
                // For example, delay=1500 runs the task no earlier than 1.5 seconds from now, and
                // delay=0 or a negative delay runs it as soon as possible.
                if (delay <= 0) {
                    getExecutor().submit(wrapTask(runnable));
                } else {
                    getExecutor().schedule(wrapTask(runnable), delay, TimeUnit.MILLISECONDS);
                }
            } catch (Throwable tossed) {
                Logger.logInfoException("ThreadingHelper Exception!", tossed);
            }
        } else {
            logDebug("Null task was passed in...");
        }
    }

    /** shutdown() */
    public void shutdown() {
        synchronized (lock) {
            try {
                // Interrupts the running task and discards queued and scheduled ones.
                executor.shutdownNow();
            } catch (Exception e) {
                logInfo("Exception: " + e);
            }
            // Cleared even if shutdownNow threw, so the next submit creates a fresh executor.
            executor = null;
        }
    }
}
