/*
 * Shows and hides a loading overlay on top of a given container on the danger zone screen. The
 * constructor inflates the overlay once, starts its circular spinner, and builds a layout
 * transition that fades the view in and out over 200 ms. show() adds and hide() removes that same
 * view. A flag makes repeated calls do nothing, and the transition is installed on the container
 * first so that each add or removal is animated.
 */
package com.prinevia.zips.ui.dangerzone;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;
import com.prinevia.zips.ui.util.CircularProgressHelper;

@SuppressWarnings("FieldCanBeLocal")
class DangerZoneOverlay
{
    private ViewGroup container;
    private View overlayView;
    private LayoutTransition layoutTransition;
    /**
     * Tracks whether overlayView is currently in the container; it keeps addView from being called
     * twice with the same child, which Android rejects because a view can have only one parent.
     */
    private boolean isShowing = false;

    DangerZoneOverlay(AppCompatActivity activity, ViewGroup container)
    {
        this.container = container;
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup viewSpin = null;
        // Inflated with a null parent, so the view stays detached until show() adds it to the
        // container.
        overlayView = inflater.inflate(R.layout.dangerzone_loading, viewSpin);
        CircularProgressHelper
                spinner = new CircularProgressHelper(overlayView,
                        activity.getResources().getInteger(R.integer.dangerZoneSpinnerWidth),
                        R.id.splash_outline, R.color.loading_ring_bg_outline_color,
                        R.color.loading_ring_bg_color,
                        R.id.splash_progress, R.color.loading_ring_fg_outline_color,
                        R.color.loading_ring_fg_color);
        spinner.show(3600L);

        layoutTransition = new LayoutTransition();
        ObjectAnimator appearAnimator = ObjectAnimator.ofFloat(overlayView, "alpha", 0f, 1f);
        appearAnimator.setInterpolator(new DecelerateInterpolator());
        appearAnimator.setDuration(200);
        ObjectAnimator goneAnimator = ObjectAnimator.ofFloat(overlayView, "alpha", 1f, 0f);
        goneAnimator.setInterpolator(new AccelerateInterpolator());
        goneAnimator.setDuration(200);
        // DISAPPEARING runs when a child is removed and APPEARING when one is added; both animate
        // only the alpha of overlayView, with decelerating fade-in and accelerating fade-out.
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, goneAnimator);
        layoutTransition.setAnimator(LayoutTransition.APPEARING, appearAnimator);
        layoutTransition.setDuration(200);
    }

    /**
     * Prefixes every message with a fixed tag before passing it to the shared logger.
     */
    static void log(String str)
    {
        Logger.logInfo("DangerZoneDetails: " + str);
    }

    void hide()
    {
        log("hide()");
        if (isShowing) {
            isShowing = false;
            // The transition is set before removeView so the container fades the view out instead
            // of dropping it at once.
            container.setLayoutTransition(layoutTransition);
            container.removeView(overlayView);
        }
    }

    public void show()
    {
        log("show()");
        if (!isShowing) {
            isShowing = true;
            container.setLayoutTransition(layoutTransition);
            container.addView(overlayView);
        }
    }
}
