package com.prinevia.zdetection.internal.zipscmd;

import com.prinevia.logging.Logger;

import java.io.IOException;

/**
 * Runs one SSL-strip check off the command thread; when the page can't be fetched it waits and
 * schedules the next try (SslStripCommand gives up after 5).
 */
class SslStripTestThread extends Thread {
    static long retryDelayMillis = 10000L;

    private final String commandId;
    private final String url;
    private final String host;
    private final String path;
    private final int retry;

    SslStripTestThread(String commandId, String url, String host, String path, int retry) {
        this.commandId = commandId;
        this.url = url;
        this.host = host;
        this.path = path;
        this.retry = retry;
    }

    @Override
    public void run() {
        try {
            SslStripCommand.performSslStripCheck(commandId, url, host, path);
        } catch (IOException e) {
            Logger.logInfo("SSLStrip check failed, retrying", "error", e.toString(), "retries", retry);
            try {
                Thread.sleep(retryDelayMillis);
            } catch (InterruptedException ignored) {
                return;
            }
            SslStripCommand.scheduleSslStripCheck(commandId, url, retry + 1);
        }
    }
}
