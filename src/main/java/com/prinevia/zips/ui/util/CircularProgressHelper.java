/*
 * Draws two CircularProgressDrawable rings into image views found inside a host view: a full
 * static ring and a ring whose progress animates back and forth without end. Styles come from the
 * long constructor or the two style setters, and show() builds fresh drawables from the current
 * field values each time, so a style change takes effect only on the next show(). The running
 * animator is kept in a field shared with an attach-state listener on the host view. That listener
 * cancels the animator on detach and starts it again on reattach.
 */
package com.prinevia.zips.ui.util;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.sefford.circularprogressdrawable.CircularProgressDrawable;

/**
 * Helper class that deals with all the intricacies of the {@link CircularProgressDrawable},
 * showing determinate and indeterminated progress at the same time.
 * <p/>
 * Developers can define determinate styles and indeterminate styles separately (outline and ring colors)
 * then call {@link #show(long)} when needed.
 */
public class CircularProgressHelper {

    /**
     * Both target image views are looked up inside this view, and its Resources turn the stored
     * color resource ids into colors.
     */
    private View hostView;
    private Resources resources;

    /* Default determinate styles configuration */
    private int ringWidth = 10;
    /**
     * -1 marks an unset style, since drawing needs a positive view id. The color fields hold
     * resource ids passed to getColor, not color values.
     */
    private int determinateViewId = -1;
    private int determinateOutlineColor = -1;
    private int determinateRingColor = -1;

    /* Default indeterminate styles configuration */
    private int indeterminateViewId = -1;
    private int indeterminateOutlineColor = -1;
    private int indeterminateRingColor = -1;

    /* Animator of the indeterminate ring currently shown, if any */
    private ObjectAnimator runningAnimation;

    public CircularProgressHelper(View hostView, int ringWidth) {
        this.hostView = hostView;
        this.resources = hostView.getResources();
        setRingWidth(ringWidth);
        // Cancelling on detach stops the endless animator while the view is off screen. After
        // cancel() isStarted() reports false, so the next attach starts it again from the
        // beginning.
        hostView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (runningAnimation != null && !runningAnimation.isStarted()) {
                    runningAnimation.start();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (runningAnimation != null) {
                    runningAnimation.cancel();
                }
            }
        });
    }

    public CircularProgressHelper(View hostView,
                                  int ringWidth,
                                  int determinateViewId,
                                  int determinateOutlineColor,
                                  int determinateRingColor,
                                  int indeterminateViewId,
                                  int indeterminateOutlineColor,
                                  int indeterminateRingColor) {
        this(hostView, ringWidth);
        setRingWidth(ringWidth);
        setDeterminateStyle(determinateViewId, determinateOutlineColor, determinateRingColor);
        setIndeterminateStyle(indeterminateViewId, indeterminateOutlineColor, indeterminateRingColor);
    }

    private void showDeterminate() {
        // An id of 0 or -1 skips this ring and a missing view is ignored, so show() can be called
        // before any style is set.
        if (determinateViewId > 0) {
            ImageView imageView = hostView.findViewById(determinateViewId);
            if (imageView != null) {
                CircularProgressDrawable circularProgressDrawableDeterminate;

                circularProgressDrawableDeterminate = new CircularProgressDrawable.Builder()
                        .setOutlineColor(resources.getColor(determinateOutlineColor))
                        .setRingColor(resources.getColor(determinateRingColor))
                        .setRingWidth(ringWidth)
                        .create();

                circularProgressDrawableDeterminate.setIndeterminate(false);
                // Progress 1.0 draws the whole ring, and this drawable is never animated.
                circularProgressDrawableDeterminate.setProgress(1.0f);
                imageView.setImageDrawable(circularProgressDrawableDeterminate);
            }
        }
    }

    private void showIndeterminate(long duration) {
        // The old animator is cancelled and dropped first, so at most one animator drives a ring,
        // even when no new one is built below.
        if (runningAnimation != null) {
            runningAnimation.cancel();
            runningAnimation = null;
        }
        if (indeterminateViewId > 0) {
            ImageView imageView = hostView.findViewById(indeterminateViewId);
            if (imageView != null) {
                CircularProgressDrawable indeterminate = new CircularProgressDrawable.Builder()
                        .setOutlineColor(resources.getColor(indeterminateOutlineColor))
                        .setRingColor(resources.getColor(indeterminateRingColor))
                        .setRingWidth(ringWidth)
                        .create();

                indeterminate.setIndeterminate(true);

                imageView.setImageDrawable(indeterminate);

                // ObjectAnimator drives the drawable's progress through its setter, found by the
                // property name; the 45 and 1035 bounds are passed as given.
                ObjectAnimator indeterminateAnimation = ObjectAnimator.ofFloat(indeterminate,
                        "progress",
                        45,
                        1035);
                // A non-positive duration falls back to 3000 ms per pass, so show(0) sweeps
                // forward in 3 s and back in another 3 s.
                indeterminateAnimation.setDuration(duration > 0 ? duration : 3000);
                // Plays forward and back endlessly. Each show() builds a new drawable and a new
                // animator, replacing the previous animator.
                indeterminateAnimation.setRepeatMode(ObjectAnimator.REVERSE);
                indeterminateAnimation.setRepeatCount(ObjectAnimator.INFINITE);
                indeterminateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                indeterminateAnimation.start();
                // Stored after start so the attach listener can cancel or restart this exact
                // animator.
                runningAnimation = indeterminateAnimation;
            }
        }
    }

    public void setRingWidth(int ringWidth) {
        this.ringWidth = ringWidth;
    }

    /**
     * Defines the style for the determinate spinner.
     */
    public void setDeterminateStyle(int determinateViewId, int determinateOutlineColor, int determinateRingColor) {
        this.determinateViewId = determinateViewId;
        this.determinateOutlineColor = determinateOutlineColor;
        this.determinateRingColor = determinateRingColor;
    }

    /**
     * Runs the indeterminate and determinate sequences with a fixed duration for the indeterminate
     * @param duration duration is only applied to the indeterminate animation.
     */
    public void show(long duration) {
        // The determinate ring is drawn first. If both styles use the same view id, the
        // indeterminate drawable replaces the determinate one in that ImageView.
        showDeterminate();
        showIndeterminate(duration);
    }

    /**
     * Defines the style for the indeterminate spinner.
     */
    public void setIndeterminateStyle(int indeterminateViewId, int indeterminateOutlineColor, int indeterminateRingColor) {
        this.indeterminateViewId = indeterminateViewId;
        this.indeterminateOutlineColor = indeterminateOutlineColor;
        this.indeterminateRingColor = indeterminateRingColor;
    }
}
