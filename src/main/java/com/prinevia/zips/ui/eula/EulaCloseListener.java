/*
 * Click handler that finishes the license activity passed to its constructor, closing that screen.
 */
package com.prinevia.zips.ui.eula;

import android.view.View;

class EulaCloseListener implements View.OnClickListener {

    final EulaActivity activity;

    EulaCloseListener(EulaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
