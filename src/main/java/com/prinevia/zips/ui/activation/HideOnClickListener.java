package com.prinevia.zips.ui.activation;

import android.view.View;

/**
 * Click listener that calls the activity's openAppSettings() and hides
 * the view passed into the constructor.
 */
class HideOnClickListener implements View.OnClickListener {
    final BarcodeCaptureActivity activity;
    final View view;

    HideOnClickListener(BarcodeCaptureActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        activity.openAppSettings();
        // Hides the view given to the constructor, not the clicked one, after asking the activity
        // to open app settings.
        view.setVisibility(View.GONE);
    }
}
