/*
 * Handles taps on the text view or its separate toggle view. It toggles between the minimized and
 * expanded line limits and announces the text to accessibility services.
 */
package com.prinevia.zips.ui.util;

import android.annotation.TargetApi;
import android.view.View;

import com.prinevia.zips.ZipsApp;

/* package */ class ExpandableClickListener implements View.OnClickListener {

    final ExpandableTextView expandableView;

    ExpandableClickListener(ExpandableTextView expandableView) {
        this.expandableView = expandableView;
    }

    @Override
    @TargetApi(16)
    public void onClick(View view) {
        boolean  isMinimized = expandableView.isMinimized();
        ExpandableTextView.log("onClick: lineCount=" + expandableView.getLineCount());
        ExpandableTextView.log("         maxLines=" + expandableView.getMaxLines());
        ExpandableTextView.log("         expandable=" + expandableView.expandable);
        ExpandableTextView.log("         isMinimized=" + isMinimized);
        ExpandableTextView.log("         minLines=" + expandableView.minLines);

        if (expandableView.expandable) {
            // Any state other than exactly minLines collapses, including a part-way animation. A
            // collapse announces nothing.
            if (!isMinimized) {
                expandableView.minimize();
                return;
            }else {
                // Undoes the GONE set when minLines is 0, so the view can grow again.
                expandableView.setVisibility(View.VISIBLE);
                expandableView.expand();
                if (!ZipsApp.getInstance().isAccessibilityEnabled()) {
                    return;
                }
            }
        } else {
            // A view that cannot expand still has its text announced when accessibility is on.
            if (!ZipsApp.getInstance().isAccessibilityEnabled() || expandableView.getText() == null) {
                return;
            }
        }
        ZipsApp.getInstance().sendAccessibilityAnnouncement(expandableView.getText().toString());
    }
}
