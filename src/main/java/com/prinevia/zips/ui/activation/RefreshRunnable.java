/*
 * Posts a forced logout event with the flag true when run; ActivateClickListener schedules it one
 * second after opening the registration URL.
 */
package com.prinevia.zips.ui.activation;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ForcedLogoutEvent;

class RefreshRunnable implements Runnable {
    final ActivateClickListener activity;

    RefreshRunnable(ActivateClickListener activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ZipsBus.post(ForcedLogoutEvent.of(true));
    }
}
