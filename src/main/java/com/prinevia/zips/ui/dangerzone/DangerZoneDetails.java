/*
 * Builds and toggles a slide-in details panel for one danger-zone point over a map container. The
 * constructor inflates the panel once, wires touch listeners on its glass pane and detail area,
 * and prepares a LayoutTransition whose appearing and disappearing animators slide the root
 * vertically over 200 ms. bindPoint fills the same root's views from a point and the current scan
 * results, so the views are reused across points. show and hide add or remove the root behind the
 * shown flag, setting the transition on the container first so the change animates.
 */
package com.prinevia.zips.ui.dangerzone;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;

class DangerZoneDetails {

    /**
     * True only while root is attached to the container; show and hide check it so root is never
     * added twice or removed when absent.
     */
    private boolean shown = false;
    private LayoutTransition transition = new LayoutTransition();
    private ViewGroup container;
    /**
     * Package-visible so the transition listener can hide and show it around each animation.
     */
    View glassPane;
    /**
     * Package-visible so the connect listener can take a context from it.
     */
    View root;
    private View markerDetail;

    DangerZoneDetails(AppCompatActivity activity, ViewGroup container) {

        // Panel needs to get the height of the screen
        float panelStartY;
        float panelEndY;

        this.container = container;

        // Both branches give the display height in pixels; getSize is used where the API level
        // allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            // slide up
            panelStartY = size.y;
            // slide back down
            panelEndY = size.y;
        } else {
            // On a display 1920 pixels tall, slide-up runs translationY from 1920 to 0 and
            // slide-down from 0 to 1920, so the panel enters and leaves from fully below the
            // screen.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // slide up
            panelStartY = displaymetrics.heightPixels;
            // slide back down
            panelEndY = displaymetrics.heightPixels;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // It is inflated without a parent, and show attaches it to the container.
        root = layoutInflater.inflate(R.layout.dangerzone_point, null);

        // Any touch on the glass pane closes the panel.
        glassPane = root.findViewById(R.id.dz_glass_pane);
        glassPane.setOnTouchListener(new GlassPaneTouchListener(this));

        markerDetail = root.findViewById(R.id.dz_marker_detail);
        // Touches on the detail area are consumed so they go no further.
        markerDetail.setOnTouchListener(new MarkerDetailTouchListener(this));

        transition = new LayoutTransition();
        transition.addTransitionListener(new DangerZoneTransitionListener(this));

        // The property is given by name, so the animator drives the root's translationY setter.
        ObjectAnimator animSlideUp = ObjectAnimator.ofFloat(root, "translationY",
                panelStartY, 0f);
        animSlideUp.setInterpolator(new DecelerateInterpolator());
        animSlideUp.setDuration(200);
        ObjectAnimator animSlideDown = ObjectAnimator.ofFloat(root, "translationY",
                0f, panelEndY);
        animSlideDown.setInterpolator(new AccelerateInterpolator());
        animSlideDown.setDuration(200);
        // DISAPPEARING runs when hide removes root and APPEARING when show adds it, because both
        // set this transition on the container just before the change.
        transition.setAnimator(LayoutTransition.DISAPPEARING, animSlideDown);
        transition.setAnimator(LayoutTransition.APPEARING, animSlideUp);
        transition.setDuration(200);
    }

    static void log(String s) {
        Logger.logInfo("DangerZoneDetails: " + s);
    }

    void hide() {
        log("hide()");

        if (shown) {
            shown = false;
            // Set before removeView, since the container only animates a change if the transition
            // is already installed.
            container.setLayoutTransition(transition);
            container.removeView(root);
        }
    }

    /**
     * Expects a point with a BSSID of at least eight characters when it must be masked; views not
     * touched by the chosen branch keep whatever the last binding set.
     */
    protected void bindPoint(DangerZonePoint z) {

        log("setPoint: " + z);

        ZipsApp app = ZipsApp.getInstance();
        ScanResult scanResult = app.getScanResult(z.getBssid());
        log("\tscanResult: " + scanResult);
        // The live scan's SSID wins when it is present and non-empty; otherwise the stored SSID is
        // shown.
        if (scanResult == null || TextUtils.isEmpty(scanResult.SSID)) {
            ((TextView) root.findViewById(R.id.dz_label)).setText(z.getSsid());
        } else {
            ((TextView) root.findViewById(R.id.dz_label)).setText(scanResult.SSID);
        }

        ((ImageView) root.findViewById(R.id.dz_label_icon)).setImageResource(
                z.isDangerous() ? R.drawable.ic_wifi_danger : R.drawable.ic_wifi_normal
        );

        ((TextView) root.findViewById(R.id.dz_label)).setTextColor(container.getResources().getColor(
                z.isDangerous() ? R.color.danger_zone_warning_color : R.color.zips_green));

        // Mask the last half of the MAC address unless the access point is open
        // or appears in the scan results
        if (z.isOpen() || scanResult != null) {
            ((TextView) root.findViewById(R.id.dz_bssid)).setText(z.getBssid());
        } else {
            // Keeps the first three colon-separated octets, so "aa:bb:cc:dd:ee:ff" is shown as
            // "aa:bb:cc:**:**:**".
            String maskedBssid = z.getBssid().substring(0, 8) + ":**:**:**";
            ((TextView) root.findViewById(R.id.dz_bssid)).setText(maskedBssid);
        }

        ((TextView) root.findViewById(R.id.dz_encryption)).setText(z.getCapabilities());
        ((TextView) root.findViewById(R.id.dz_location_lat)).setText(Double.toString(z.getLat()));
        ((TextView) root.findViewById(R.id.dz_location_long)).setText(Double.toString(z.getLng()));
        // Dangerous points show the counts and the medium-format date of the last attack, and the
        // safe section is hidden.
        if (z.isDangerous()) {
            root.findViewById(R.id.dz_safe_marker).setVisibility(View.GONE);
            View dangerMarker = root.findViewById(R.id.dz_dangerous_marker);
            dangerMarker.setVisibility(View.VISIBLE);
            ((TextView) dangerMarker.findViewById(R.id.dz_critical_count)).setText(
                    String.valueOf(z.getCriticalCount()));
            ((TextView) dangerMarker.findViewById(R.id.dz_elevated_count)).setText(
                    String.valueOf(z.getElevatedCount()));
            ((TextView) dangerMarker.findViewById(R.id.dz_last_threat)).setText(
                    DateFormat.getMediumDateFormat(dangerMarker.getContext())
                            .format(z.getLastAttackDate()));
        } else {
            // Safe points show the safe section and hide the danger section.
            root.findViewById(R.id.dz_safe_marker).setVisibility(View.VISIBLE);
            root.findViewById(R.id.dz_dangerous_marker).setVisibility(View.GONE);

            View connectButton = root.findViewById(R.id.dz_connect_button);
            // Passing null when the button is hidden clears any listener left by an earlier
            // binding of this reused view.
            ConnectClickListener listener = null;

            // Only offer to connect when the network is in the current scan results
            if (app.getScanResult(z.getBssid()) == null) {
                connectButton.setVisibility(View.GONE);
            } else {
                connectButton.setVisibility(View.VISIBLE);
                listener = new ConnectClickListener(this);
            }
            connectButton.setOnClickListener(listener);

        }
    }

    boolean isShown() {
        return shown;
    }

    /**
     * Public counterpart of hide; callers bind a point first so the panel slides in with current
     * data.
     */
    public void show() {

        log("show()");

        if (!shown) {
            shown = true;
            // Set before addView so the slide-up animator runs on the add.
            container.setLayoutTransition(transition);
            container.addView(root);
        }
    }
}
