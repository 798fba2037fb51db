/*
 * Forwards a click to the fragment's sendStatusRequest(), which refreshes the activation status.
 */
package com.prinevia.zips.ui.activation;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
    final ActivationFragment fragment;

    RefreshClickListener(ActivationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.sendStatusRequest();
    }
}
