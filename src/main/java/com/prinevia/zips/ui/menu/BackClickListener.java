/*
 * Closes AdvancedDetailsActivity when the back control is clicked.
 */
package com.prinevia.zips.ui.menu;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final AdvancedDetailsActivity activity;

    BackClickListener(AdvancedDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
