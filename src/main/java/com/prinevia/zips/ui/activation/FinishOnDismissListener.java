/*
 * Closes BarcodeCaptureActivity once a dialog this listener is registered on is dismissed, however
 * the dismissal happens.
 */
package com.prinevia.zips.ui.activation;

import android.content.DialogInterface;

/**
 * Listener for dialog dismissal events on the BarcodeCaptureActivity.
 */
class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    final BarcodeCaptureActivity activity;

    FinishOnDismissListener(BarcodeCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
