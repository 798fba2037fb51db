/*
 * On a long press, fades in the share dialog and the pane on the site-insight tutorial's second
 * page, then attaches a ShareLinkClickListener to that dialog. It also owns the toast that
 * ShareLinkClickListener cancels and replaces, so repeated taps show one toast rather than
 * stacking them.
 */
package com.prinevia.zips.ui.tutorial;

import android.view.View;
import android.widget.Toast;

import com.prinevia.zips.R;
import com.prinevia.zips.ui.util.ViewAnimator;

class ShareDialogLongClickListener implements View.OnLongClickListener {
    final SiteInsightTutorialFragment fragment;
    Toast toast;

    ShareDialogLongClickListener(final SiteInsightTutorialFragment fragment) {
        this.fragment = fragment;
        toast = null;
    }

    @Override
    public boolean onLongClick(final View v) {
        SiteInsightTutorialFragment.log("onLongClick");
        ViewAnimator.fadeInView(
                fragment.page2.findViewById(
                        R.id.site_insight_tutorial_share_dialog), 100);
        ViewAnimator.fadeInView(
                fragment.page2.findViewById(R.id.site_insight_tutorial_pane), 100);
        // Each long press attaches a new ShareLinkClickListener, replacing the previous one. All
        // of them share the toast field held here.
        fragment.page2.findViewById(R.id.site_insight_tutorial_share_dialog).
                setOnClickListener(new ShareLinkClickListener(this));

        return true;
    }
}
