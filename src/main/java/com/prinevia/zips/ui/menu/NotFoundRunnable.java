/*
 * Puts the not_found string into the activity's zsigHashView when the zdb.bin hash could not be
 * read.
 */
package com.prinevia.zips.ui.menu;

import com.prinevia.zips.R;

class NotFoundRunnable implements Runnable {
    final PhishingInfoRunnable holder;

    NotFoundRunnable(PhishingInfoRunnable holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.activity.zsigHashView.setText(R.string.not_found);
    }
}
