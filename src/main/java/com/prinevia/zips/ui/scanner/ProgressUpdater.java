/*
 * Runnable that ProgressTimerTask posts to the UI thread, calling the fragment's updateProgress
 * once per timer tick.
 */
package com.prinevia.zips.ui.scanner;

class ProgressUpdater implements Runnable {
    final ProgressTimerTask timerTask;

    ProgressUpdater(final ProgressTimerTask timer) {
        this.timerTask = timer;
    }

    @Override
    public void run() {
        timerTask.fragment.updateProgress();
    }
}
