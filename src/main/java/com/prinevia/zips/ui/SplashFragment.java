/*
 * Shows a login spinner with no top bar or title, and tints the main layout with the splash color
 * while started and resumed, restoring the main color on pause. onCreateView uses whichever
 * spinner the layout has: a CircularProgressHelper ring, otherwise a rotating loading_icon. When
 * accessibility is off, the spinner gets TouchListener, whose three-second held press cancels
 * login; when it is on, an announcement is sent on resume instead.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.ui.util.CircularProgressHelper;

/**
 * View shown while app is logging in.
 */
public class SplashFragment extends BaseFragment {

    /**
     * Touch listener on the spinner that can cancel the login.
     */
    private final View.OnTouchListener touchListener = new TouchListener(this);

    /**
     * Also called by TouchListener and CancelLoginRunnable, so their messages carry this class's
     * prefix.
     */
    static void log(final String message, final Object... args) {
        Logger.logInfo("SplashFragment: " + message, args);
    }

    private boolean hasSplashOutline(final View view) {
        return view.findViewById(R.id.splash_outline) != null;
    }

    private boolean hasLoadingIcon(final View view) {
        return view.findViewById(R.id.loading_icon) != null;
    }

    @Override
    public boolean isTopBarShown() {
        return false;
    }

    public SplashFragment() {
    }

    @Override
    public CharSequence getTitle(final Context context) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash, container, false);

        final View spinnerView = view.findViewById(R.id.spinner_container);
        //only enable touch when accessibility is not enabled
        if (!ZipsApp.
                getInstance().isAccessibilityEnabled()) {
            // Clickable makes the spinner receive the whole touch sequence, including ACTION_UP,
            // which TouchListener needs in order to drop a cancel on a short press.
            spinnerView.setClickable(true);
            spinnerView.setOnTouchListener(touchListener);
        }

        log("onCreateView()");

        if (hasSplashOutline(view)) {
            new CircularProgressHelper(view,
                    getResources().getInteger(R.integer.splashSpinnerWidth),
                    R.id.splash_outline, R.color.loading_ring_bg_outline_color, R.color.loading_ring_bg_color,
                    R.id.splash_progress, R.color.loading_ring_fg_outline_color, R.color.loading_ring_fg_color).
                    show(3600L);
        } else if (hasLoadingIcon(view)) {
            ImageView spinner = (ImageView) view.findViewById(R.id.loading_icon);
            // Turns 0 to 360 degrees around the view's center, once every 1500 ms at constant
            // speed, restarting endlessly.
            RotateAnimation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(1500L);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.RESTART);
            spinner.startAnimation(animation);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause()");

        // Restores the main container color, since onStart and onResume switched it to the splash
        // color.
        getActivity().findViewById(R.id.main_layout).setBackgroundColor(getResources().getColor(R.color.main_container_color));
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume()");

        // Set again here as well as in onStart, so the color is right when the fragment resumes
        // without being restarted.
        getActivity().findViewById(R.id.main_layout).setBackgroundColor(getResources().getColor(R.color.splash_container_color));

        if (ZipsApp.getInstance().isAccessibilityEnabled()) {
            // The activating string is directly followed by the app name, with no space added
            // between them.
            ZipsApp.getInstance().sendAccessibilityAnnouncement(
                    getString(R.string.activating) + getString(R.string.app_name));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        log("onStart()");

        getActivity().findViewById(R.id.main_layout).setBackgroundColor(getResources().getColor(R.color.splash_container_color));
    }
}
