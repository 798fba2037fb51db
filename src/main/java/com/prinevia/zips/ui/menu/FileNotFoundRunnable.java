/*
 * Puts the not_found string into the owner's blacklistView; it is posted when a file hash could
 * not be read.
 */
package com.prinevia.zips.ui.menu;

import com.prinevia.zips.R;

class FileNotFoundRunnable implements Runnable {
    final PhishingInfoRunnable holder;

    FileNotFoundRunnable(PhishingInfoRunnable holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.blacklistView.setText(R.string.not_found);
    }
}
