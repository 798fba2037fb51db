/*
 * Posts an empty event on the app bus and then dismisses the confirm dialog, so bus subscribers
 * get the confirmation before the dialog closes.
 */
package com.prinevia.zips;

import android.view.View;

import com.prinevia.zips.events2.EmptyEvent;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.ui.ConfirmDialog;

class ConfirmClickListener implements View.OnClickListener {
    final ZipsActivity activity;
    final ConfirmDialog dialog;

    ConfirmClickListener(ZipsActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ZipsBus.post(new EmptyEvent());
        dialog.dismissDialog();
    }
}
