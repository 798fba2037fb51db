/*
 * Reacts to the activity monitor's resize animation. At its start the label shows the weekly scan
 * count. At its end the label reverts to the activity monitor text, and the scan container slides
 * out and is hidden.
 */
package com.prinevia.zips.ui.dashboard;

import android.view.View;
import android.view.animation.Animation;

import com.prinevia.logging.StatsStore;
import com.prinevia.zips.R;

class ActivityMonitorAnimationListener implements Animation.AnimationListener
{
    final ActivityMonitorItem owner;

    ActivityMonitorAnimationListener(ActivityMonitorItem owner)
    {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        owner.log("onAnimationStart: " + animation);
        // The identity check ignores events from any animation that is not the item's current one,
        // such as one replaced by a later run.
        if (animation == owner.currentAnimation) {
            // initialize the labels
            owner.labelView.setText(String.format(
                    owner.scanProgressContainer.getResources().getString(R.string.activity_x_checks_last_week),
                    StatsStore.formatCount(StatsStore.getScanTotal())));
        }
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        owner.log("onAnimationEnd: " + animation);
        if (animation == owner.currentAnimation) {
            owner.labelView.setText(R.string.activity_monitor);

            // The slide-out is attached before the view is set GONE, so the row animates away
            // rather than vanishing at once.
            owner.scanContainer.setAnimation(owner.slideOutAnimation);
            owner.scanContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
        // ignored
    }
}
