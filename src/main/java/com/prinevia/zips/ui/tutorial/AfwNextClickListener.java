package com.prinevia.zips.ui.tutorial;

import android.view.View;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.tutorial.TutorialEntry;
import com.prinevia.zips.tutorial.TutorialState;
import com.prinevia.zips.tutorial.TutorialType;
import com.prinevia.zips.ui.util.ViewAnimator;

/**
 * Shared by the next, show-me and got-it buttons. The visible page decides the step, not the
 * button tapped. COMPLETED is posted only when neither page 1 nor page 2 is visible.
 */
class AfwNextClickListener implements View.OnClickListener {
    final AfwTutorialFragment fragment;

    AfwNextClickListener(final AfwTutorialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        AfwTutorialFragment.log("onClick");
        if (fragment.page1.getVisibility() == View.VISIBLE) {
            // we are on the first page, so go to the second page
            ViewAnimator.crossFade(fragment.page2, fragment.page1);
        } else if (fragment.page2.getVisibility() == View.VISIBLE) {
            // on the second page, so go to the third page
            ViewAnimator.crossFade(fragment.page3, fragment.page2);
        } else {
            // this is the last page, so let the activity know
            ZipsBus.post(
                    TutorialEntry.of(TutorialType.AFW_PERSONAL, TutorialState.COMPLETED));
        }
    }
}
