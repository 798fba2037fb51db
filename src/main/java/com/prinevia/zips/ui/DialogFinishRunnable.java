/*
 * Finishes the held BackgroundDialogActivity when run, so finishing can be handed off as a
 * Runnable.
 */
package com.prinevia.zips.ui;

/**
* Runnable for finishing the activity
*/
class DialogFinishRunnable implements Runnable {
    final BackgroundDialogActivity activity;

    DialogFinishRunnable(BackgroundDialogActivity dialog) {
        activity = dialog;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
