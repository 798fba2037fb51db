/*
 * Hides the details panel's glass pane while its layout transition runs and shows it again only
 * after an appearing transition ends. An invisible pane gets no touches, so it can't trigger hide
 * mid-animation, and it stays hidden once the panel has slid away.
 */
package com.prinevia.zips.ui.dangerzone;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

class DangerZoneTransitionListener implements LayoutTransition.TransitionListener {

    final DangerZoneDetails details;

    DangerZoneTransitionListener(DangerZoneDetails details) {
        this.details = details;
    }

    @Override
    public void startTransition(LayoutTransition transition, ViewGroup container, View view,
            int transitionType) {
        DangerZoneDetails.log("startTransition: " + transitionType);
        details.glassPane.setVisibility(View.INVISIBLE);
    }

    @Override
    public void endTransition(LayoutTransition transition, ViewGroup container, View view,
            int transitionType) {
        DangerZoneDetails.log("endTransition: " + transitionType);
        if (transitionType == LayoutTransition.APPEARING) {
            details.glassPane.setVisibility(View.VISIBLE);
        }
    }
}
