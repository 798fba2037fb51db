/*
 * Closes the tutorial activity when clicked; ZipsTutorialActivity sets it on the end dialog's OK
 * button.
 */
package com.prinevia.zips.ui.tutorial;

import android.view.View;

class FinishActivityClickListener implements View.OnClickListener {
    final ZipsTutorialActivity activity;

    FinishActivityClickListener(final ZipsTutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.finish();
    }
}
