package com.prinevia.zips.ui.activation;

import android.view.View;

/**
 * Simple clicklistener that finishes the activity passed into the constructor.
 */
class FinishOnClickListener implements View.OnClickListener {
    final BarcodeCaptureActivity activity;

    FinishOnClickListener(BarcodeCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Finishes without setting a result of its own.
        activity.finish();
    }
}
