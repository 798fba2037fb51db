package com.prinevia.zips.ui.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsThreatClassification;

/**
 * The threat-status panel of a screen: an icon, a coloured circle and a text for one scope of
 * threats. The views (status_icon, status_circle, status_text) are looked up under the given root.
 */
public class StatusUIHelper {

    public enum ThreatScope { ALL, APPS, DEVICE, NETWORK }

    private final ImageView icon;
    private final ImageView circle;
    private final TextView text;

    public StatusUIHelper(View root) {
        icon = (ImageView) root.findViewById(R.id.status_icon);
        circle = (ImageView) root.findViewById(R.id.status_circle);
        text = (TextView) root.findViewById(R.id.status_text);
    }

    public void setIconVisible(boolean visible) {
        icon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * CRITICAL shows the critical look, IMPORTANT the elevated one, anything else the safe one.
     */
    public void setSeverity(ThreatSeverity severity) {
        if (severity == ThreatSeverity.CRITICAL) {
            icon.setImageResource(R.drawable.dashboard_icon_critical);
            circle.setImageResource(R.drawable.critical_circle);
        } else if (severity == ThreatSeverity.IMPORTANT) {
            icon.setImageResource(R.drawable.dashboard_icon_elevated);
            circle.setImageResource(R.drawable.elevated_circle);
        } else {
            icon.setImageResource(R.drawable.dashboard_icon_safe);
            circle.setImageResource(R.drawable.safe_circle);
        }
    }

    /**
     * Shows the worst severity among the scope's active threats.
     */
    public void updateStatus(ThreatScope scope, ZipsThreatClassification classification) {
        if (countActive(scope, classification, ThreatSeverity.CRITICAL) > 0) {
            setSeverity(ThreatSeverity.CRITICAL);
        } else if (countActive(scope, classification, ThreatSeverity.IMPORTANT) > 0) {
            setSeverity(ThreatSeverity.IMPORTANT);
        } else {
            setSeverity(ThreatSeverity.LOW);
        }
    }

    /**
     * Shows how many critical and elevated threats of the scope are active, or that the device is
     * protected when there are none.
     */
    public void updateStatusText(ThreatScope scope, ZipsThreatClassification classification) {
        int count = countActive(scope, classification, ThreatSeverity.CRITICAL)
                + countActive(scope, classification, ThreatSeverity.IMPORTANT);
        if (count > 0) {
            text.setText(text.getContext().getString(R.string.threats_detected, count));
        } else {
            text.setText(R.string.zips_is_protecting_your_device_);
        }
    }

    private static int countActive(ThreatScope scope, ZipsThreatClassification classification, ThreatSeverity severity) {
        switch (scope) {
            case APPS:
                return classification.getAppThreats().getActiveThreats(severity).size();
            case DEVICE:
                return classification.getHostThreats().getActiveThreats(severity).size();
            case NETWORK:
                return classification.getNetworkThreats().getActiveThreats(severity).size();
            default:
                return classification.countActiveThreats(severity);
        }
    }
}
