package com.prinevia.zips.ui;

import android.view.View;

/**
* Click listener for the debug log activity; finishes the activity
* when clicked.
*/
class DebugLogFinishClickListener implements View.OnClickListener {
    /**
     * The activity to close when the attached view is clicked.
     */
    final DebugLogActivity activity;

    DebugLogFinishClickListener(DebugLogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
