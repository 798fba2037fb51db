/*
 * Click listener that calls dismissDialog() on its owning ConfirmDialog whenever the view is
 * clicked.
 */
package com.prinevia.zips.ui;

import android.view.View;

class DelegatingClickListener implements View.OnClickListener {
    final ConfirmDialog owner;

    DelegatingClickListener(ConfirmDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.dismissDialog();
    }
}
