/*
 * Drives the activity monitor row in the dashboard's pinned menu. The constructor looks up the
 * label, the scan container and the progress container, and loads the slide-out animation. start()
 * either builds a fresh progress view and posts the resize animation after 500 ms, or hides the
 * scan row. The posted runnable and the listener work on this object's package-visible fields
 * directly. The static startTime is shared by every instance and lets the animation start only
 * once until reset() clears it.
 */
package com.prinevia.zips.ui.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;
import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.ui.activitymonitor.ActivityMonitorFragment;
import com.prinevia.zips.ui.activitymonitor.ResizeAnimation;

class ActivityMonitorItem implements View.OnClickListener
{
    /**
     * Zero means no animation has started since the last reset; the animate runnable sets it to
     * the current time.
     */
    static long startTime;

    /**
     * One listener bound to this item serves every animation that the runnable starts.
     */
    final Animation.AnimationListener animationListener = new ActivityMonitorAnimationListener(this);

    private final Runnable startRunnable = new ActivityMonitorAnimateRunnable(this);

    ResizeAnimation currentAnimation;

    RelativeLayout scanProgressContainer;

    RelativeLayout scanContainer;

    TextView labelView;

    View progressView;

    Animation slideOutAnimation;

    ActivityMonitorItem(View rootView)
    {
        View itemView = rootView.findViewById(R.id.activity_monitor_item);
        // Tapping anywhere on the row opens the activity monitor screen through onClick.
        itemView.setOnClickListener(this);

        // initialize the underlying container
        labelView = (TextView)rootView.findViewById(R.id.activity_monitor_label);

        scanContainer = (RelativeLayout)rootView.findViewById(R.id.activity_monitor_scan_container);

        // initialize the underlying container
        scanProgressContainer = (RelativeLayout)rootView.findViewById(R.id.activity_monitor_scanprogress);

        slideOutAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.z_slide_out_bottom);
    }

    void log(String message)
    {
        Logger.logInfo("ActivityMonitorItem: " + message);
    }

    void reset()
    {
        startTime = 0;
    }

    public void start(boolean isActive)
    {
        log("start()");
        // Animates only when active and not yet started; for example, a second call after the
        // runnable has set startTime takes the else branch and hides the scan row.
        if (isActive && (startTime == 0)) {
            // Clears any progress view left from an earlier run, so the container never holds more
            // than one.
            scanProgressContainer.removeAllViews();
            scanProgressContainer.setVisibility(View.VISIBLE);

            LayoutInflater layoutInflater = LayoutInflater.from(scanProgressContainer.getContext());
            // With attachToRoot false, the inflated view itself is returned, so it can be kept in
            // progressView and added explicitly below.
            progressView = layoutInflater.inflate(R.layout.activity_monitor_item_current_progress,
                                                  scanProgressContainer,
                                                  false);
            scanProgressContainer.addView(progressView);
            scanProgressContainer.requestLayout();

            // The delay lets the requested layout complete before the runnable reads the
            // container's width and height as the resize target.
            scanProgressContainer.postDelayed(startRunnable, 500);
        } else {
            scanContainer.setVisibility(View.GONE);
            scanContainer.requestLayout();
        }
    }

    @Override
    public void onClick(View v)
    {
        FrameworkUtils.getNavigator().pushFragment(new ActivityMonitorFragment());
    }
}
