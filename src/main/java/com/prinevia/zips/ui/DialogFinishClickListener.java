/*
 * Finishes the held BackgroundDialogActivity on any click, without clearing its task the way
 * DialogDismissClickListener does.
 */
package com.prinevia.zips.ui;

import android.view.View;

/**
* Click listener that finishes the activity
*/
class DialogFinishClickListener implements View.OnClickListener {
    final BackgroundDialogActivity activity;

    DialogFinishClickListener(BackgroundDialogActivity dialog) {
        activity = dialog;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
