/*
 * Retry button on the scan failure screen. It shows the spinner, rescans the activity's URL with
 * the same scan callback, and disables the button; the result screens enable the safe button
 * again.
 */
package com.prinevia.zips.insight;

import android.view.View;
import android.widget.TextView;

import com.prinevia.zdetection.api.v1.ZDetection;

class RetryClickListener implements View.OnClickListener {
    final SIUrlCheckActivity activity;
    final TextView view;

    RetryClickListener(SIUrlCheckActivity activity, TextView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        activity.showSpinner();
        ZDetection.scanUrl(activity.url, true, activity.scanCallback);
        view.setEnabled(false);
    }
}
