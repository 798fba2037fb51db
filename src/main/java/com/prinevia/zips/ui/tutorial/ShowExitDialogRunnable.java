/*
 * Wraps showExitDialog in a Runnable so ZipsTutorialActivity can post it, with a delay, to a
 * view's queue.
 */
package com.prinevia.zips.ui.tutorial;

class ShowExitDialogRunnable implements Runnable {
    final ZipsTutorialActivity activity;

    ShowExitDialogRunnable(final ZipsTutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showExitDialog();
    }
}
