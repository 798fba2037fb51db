/*
 * Confirms turning off the foreground service: it asks the slide-out menu to close after 200 ms,
 * dismisses the dialog, switches the app's foreground mode off and shows a long toast warning.
 */
package com.prinevia.zips;

import android.view.View;
import android.widget.Toast;

import com.prinevia.zips.ui.ConfirmDialog;

/**
 * click listener for confirming that user wants to disable the foreground service
 */
class DisableForegroundClickListener implements View.OnClickListener {
    final ZipsActivity activity;
    final ConfirmDialog dialog;

    DisableForegroundClickListener(ZipsActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.slideOutMenu.closeAfterDelay(200L);
        dialog.dismissDialog();
        ZipsApp.getInstance().setForeground(false);
        Toast.makeText(activity, R.string.disabled_foreground_warning, Toast.LENGTH_LONG).show();
    }
}
