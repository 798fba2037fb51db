/*
 * Posts an AFW_PERSONAL tutorial entry marked SKIPPED on the bus when a skip button is tapped.
 * ZipsTutorialActivity's subscriber records that result and either advances the pager or shows the
 * end dialog.
 */
package com.prinevia.zips.ui.tutorial;

import android.view.View;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.tutorial.TutorialEntry;
import com.prinevia.zips.tutorial.TutorialState;
import com.prinevia.zips.tutorial.TutorialType;

class AfwSkipClickListener implements View.OnClickListener {
    final AfwTutorialFragment fragment;

    AfwSkipClickListener(final AfwTutorialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        // let the activity know the tutorial was skipped
        ZipsBus.post(
                TutorialEntry.of(TutorialType.AFW_PERSONAL, TutorialState.SKIPPED));
    }
}
