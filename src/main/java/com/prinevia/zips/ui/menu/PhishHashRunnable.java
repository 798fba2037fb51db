/*
 * Shows the zcore_zphish.zee9 hash in the given value view. An empty or null hash falls back to
 * the not_found string.
 */
package com.prinevia.zips.ui.menu;

import android.text.TextUtils;
import android.widget.TextView;

import com.prinevia.zips.R;

class PhishHashRunnable implements Runnable {
    final PhishingInfoRunnable holder;
    final String text;
    final TextView view;

    PhishHashRunnable(PhishingInfoRunnable holder,
                      String text,
                      TextView view) {

        this.holder = holder;
        this.text = text;
        this.view = view;
    }

    @Override
    public void run() {

        if (TextUtils.isEmpty(text))
            view.setText(R.string.not_found);
        else
            view.setText(text);

    }
}
