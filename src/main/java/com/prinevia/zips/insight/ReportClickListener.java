/*
 * On the risky button's first tap, this detaches itself and disables the view, so later taps do
 * nothing. It then posts ReportAndContinue to the view's queue.
 */
package com.prinevia.zips.insight;

import android.view.View;

class ReportClickListener implements View.OnClickListener {
    final SIUrlCheckActivity activity;

    ReportClickListener(SIUrlCheckActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        v.setOnClickListener(null);
        v.setEnabled(false);
        v.post(new ReportAndContinue(this));
    }
}
