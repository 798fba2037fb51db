/*
 * Overlay on the activation fragment's root view that switches between a progress spinner and a
 * clickable error message. The overlay is inflated once in the constructor and added to the
 * container the first time showSpinner or showError needs it. hideLoading only fades it out, so
 * later calls reuse the same attached view. showSpinner and showError each fade in their own part
 * and fade out the other, so the most recent call decides which one shows.
 */
package com.prinevia.zips.ui.activation;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;
import com.prinevia.zips.ui.util.CircularProgressHelper;
import com.prinevia.zips.ui.util.ViewAnimator;

class ActivationLoadingView {

    private ViewGroup container;
    private View loadingView;
    private View spinnerContainer;
    private View errorMessageView;
    /**
     * visible records whether the overlay was last shown or hidden. attached records whether it
     * has been added to the container, since adding a view that already has a parent throws.
     */
    private boolean visible = false;
    private boolean attached = false;

    private CircularProgressHelper spinner = null;

    ActivationLoadingView(AppCompatActivity activity, ViewGroup containingView) {
        container = containingView;

        LayoutInflater inflater = LayoutInflater.from(activity);
        loadingView = inflater.inflate(R.layout.activation_locator_loading, null);
        spinnerContainer = loadingView.findViewById(R.id.activation_spinner_container);
        errorMessageView = loadingView.findViewById(R.id.activation_error_message);

        log("Constructed()");
    }

    private void showLoading() {
        log("show()");
        // The fade-in is skipped while the overlay is already shown, so switching from spinner to
        // error does not restart the overlay animation.
        if(!visible) {
            if(!attached) {
                attached = true;
                container.addView(loadingView);
            }
            ViewAnimator.fadeIn(loadingView);
        }
        visible = true;
    }

    void hideLoading() {
        log("hide()");
        // The view stays attached after fading out, with attached still true, so the next
        // showLoading only fades it back in.
        ViewAnimator.fadeOutView(loadingView, 60);
        visible = false;
    }

    void setErrorClickListener(View.OnClickListener clickListener) {
        errorMessageView.setOnClickListener(clickListener);
    }

    /** Shows the given error message in place of the spinner. */
    void showError(String errorMessage) {
        log("showError(): " + errorMessage);
        showLoading();

        TextView errorMessageText = (TextView) errorMessageView.findViewById(R.id.error_text);
        errorMessageText.setText(errorMessage);

        ViewAnimator.fadeOutView(spinnerContainer, 0);
        ViewAnimator.fadeIn(errorMessageView);
    }

    void showSpinner() {
        log("showSpinner()");

        showLoading();

        // The progress helper is created on the first showSpinner and reused on every later call.
        if (spinner == null) {
            int width = loadingView.getResources().getInteger(R.integer.dangerZoneSpinnerWidth);

            spinner = new CircularProgressHelper(loadingView, width, R.id.splash_outline, R.color.loading_ring_bg_outline_color, R.color.loading_ring_bg_color, R.id.splash_progress, R.color.loading_ring_fg_outline_color, R.color.loading_ring_fg_color);
        }

        spinner.show(60 * 60);

        ViewAnimator.fadeOutView(errorMessageView, 0);
        ViewAnimator.fadeIn(spinnerContainer);
    }

    protected void log(String message, Object... args) {
        Logger.logInfo("ActivationLoading:" + message, args);
    }
}
