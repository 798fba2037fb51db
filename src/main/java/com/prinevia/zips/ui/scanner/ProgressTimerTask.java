package com.prinevia.zips.ui.scanner;

import android.app.Activity;

import java.util.TimerTask;

/**
 * This timer task posts the progress update to the UI thread and cancels the timer once the scan is no longer running.
 */
class ProgressTimerTask extends TimerTask {
    final ScannerFragment fragment;

    ProgressTimerTask(final ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final Activity fragmentActivity = fragment.getActivity();

        // The activity is null while the fragment is detached; that tick's view update is then
        // skipped.
        if (!(fragmentActivity == null)) {
            fragmentActivity.runOnUiThread(new ProgressUpdater(this));
        }

        // Once the service reports no scan in progress, the timer is cancelled so no further ticks
        // follow.
        if (fragment.scanService != null && !fragment.scanService.isScanning()) {
            if (fragment.progressTimer != null) {
                fragment.progressTimer.cancel();
            }
        }
    }
}
