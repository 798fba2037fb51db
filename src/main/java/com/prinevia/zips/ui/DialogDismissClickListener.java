package com.prinevia.zips.ui;

import android.view.View;

/**
* Click listener that clears the activity's task reference and finishes
* the activity.
*/
class DialogDismissClickListener implements View.OnClickListener {
    final BackgroundDialogActivity activity;

    DialogDismissClickListener(BackgroundDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Cleared first, so anything run during finish() already sees no task.
        activity.task = null;
        activity.finish();
    }
}
