/*
 * Click handler that finishes the privacy activity passed to its constructor.
 */
package com.prinevia.zips.ui.eula;

import android.view.View;

class PrivacyCloseListener implements View.OnClickListener {

    final PrivacyActivity activity;

    PrivacyCloseListener(PrivacyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
