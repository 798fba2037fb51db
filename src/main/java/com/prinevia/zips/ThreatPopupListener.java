/*
 * Profile callback that decides whether to show the popup for one threat. The popup is shown
 * unless the fetched profile reports the engine as DETECTING, and it is shown anyway when fetching
 * the profile fails.
 */
package com.prinevia.zips;

import com.prinevia.ziap.profile.ProfileCallback;
import com.prinevia.ziap.profile.ZiapProfile;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zips.ui.ThreatPopupActivity;

class ThreatPopupListener implements ProfileCallback {

    final ThreatHandler owner;
    final Threat threat;

    ThreatPopupListener(final ThreatHandler owner, final Threat threat) {
        this.owner = owner;
        this.threat = threat;
    }

    @Override
    public void onProfile(ZiapProfile profile) {
        if (profile.getEngineState() != ZEngineState.DETECTING) {
            ThreatPopupActivity.showThreatPopup(
                    ZipsApp.getInstance().getApplicationContext(), threat);
        }
    }

    @Override
    public void onError(Exception exception) {
        // On an error the callback falls back to showing the popup, so a failed profile lookup
        // does not suppress it.
        ThreatPopupActivity.showThreatPopup(
                ZipsApp.getInstance().getApplicationContext(), threat);
    }
}
