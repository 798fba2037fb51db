/*
 * Button handler on the tutorial's safe screen. It posts a SITE_INSIGHT tutorial event in the
 * RUNNING state on the app's event bus, then closes the check screen.
 */
package com.prinevia.zips.insight;

import android.view.View;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.tutorial.TutorialEntry;
import com.prinevia.zips.tutorial.TutorialState;
import com.prinevia.zips.tutorial.TutorialType;

class SafeExitClickListener implements View.OnClickListener {
    final SIUrlCheckActivity activity;

    SafeExitClickListener(SIUrlCheckActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ZipsBus.post(TutorialEntry.of(TutorialType.SITE_INSIGHT, TutorialState.RUNNING));
        activity.finish();
    }
}
