/*
 * On a click, posts AuthFailureRunnable to the UI thread of the fragment's activity, which
 * restores the buttons and stops detection.
 */
package com.prinevia.zips.ui.activation;

import android.view.View;

class UiThreadClickListener implements View.OnClickListener {
    final ActivationFragment fragment;

    UiThreadClickListener(ActivationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getActivity().runOnUiThread(
                new AuthFailureRunnable(this));
    }
}
