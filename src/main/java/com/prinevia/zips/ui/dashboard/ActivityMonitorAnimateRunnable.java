/*
 * Posted by the activity monitor item to start its progress animation. It records the start time
 * in the item's static field, then resizes the progress view to the progress container's current
 * size over four seconds, reporting to the item's animation listener.
 */
package com.prinevia.zips.ui.dashboard;

import com.prinevia.zips.ui.activitymonitor.ResizeAnimation;

class ActivityMonitorAnimateRunnable implements Runnable
{
    final ActivityMonitorItem owner;

    ActivityMonitorAnimateRunnable(ActivityMonitorItem owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.log("animateRunnable:");
        // A non-zero startTime makes later start calls skip rebuilding the progress view until
        // reset() clears it to zero.
        ActivityMonitorItem.startTime = System.currentTimeMillis();

        owner.currentAnimation = new ResizeAnimation(owner.progressView,
                owner.scanProgressContainer.getWidth(),
                owner.scanProgressContainer.getHeight(),
                4000L);
        owner.currentAnimation.setAnimationListener(owner.animationListener);
        owner.progressView.startAnimation(owner.currentAnimation);
    }
}
