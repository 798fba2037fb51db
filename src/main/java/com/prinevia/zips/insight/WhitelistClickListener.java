/*
 * Whitelist button handler. On the first tap it disables and detaches itself, then posts
 * WhitelistRunnable to the view's queue to whitelist the URL and continue.
 */
package com.prinevia.zips.insight;

import android.view.View;

class WhitelistClickListener implements View.OnClickListener {
    final SIUrlCheckActivity activity;

    WhitelistClickListener(SIUrlCheckActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        view.setOnClickListener(null);
        view.setEnabled(false);
        view.post(new WhitelistRunnable(this));
    }
}
