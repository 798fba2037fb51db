/*
 * Puts the not_found string into the given value view when the zcore_zphish.zee9 hash could not be
 * read.
 */
package com.prinevia.zips.ui.menu;

import android.widget.TextView;

import com.prinevia.zips.R;

class PhishHashNotFoundRunnable implements Runnable {
    final PhishingInfoRunnable holder;
    final TextView view;

    PhishHashNotFoundRunnable(PhishingInfoRunnable holder,
                              TextView view) {
        this.holder = holder;
        this.view = view;
    }

    @Override
    public void run() {
        view.setText(R.string.not_found);
    }
}
