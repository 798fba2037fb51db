package com.prinevia.zdetection.api.v1;

import android.text.TextUtils;

import com.prinevia.logging.Logger;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Can be used to report malicious website threats to zipsCloud.
 */
public class ZThreatReporter
{
    /*
     * ----------------------------------------------------------------
     *  Public Methods
     * ----------------------------------------------------------------
     */

    /**
     * Notifies detection, and by extension zipsCloud that the malicious website
     * URI was opened by the user.
     */
    public void maliciousUrlOpened(String websiteUri) {
        // A null or empty URI only logs an error. No event is sent.
        if (!TextUtils.isEmpty(websiteUri)) {
            final com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected.Builder zEvent = ZipsZcloud.zEventThreatDetected.newBuilder();
            // This type is the only difference from maliciousUrlVisited.
            zEvent.setType(ZipsZcloud.threat_type.MALICIOUS_WEBSITE_OPENED);

            // set the details
            final com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected.zHostAttack.Builder zAttackDetails = ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder();
            // The URI is carried in the host-attack details of the event.
            zAttackDetails.setSuspectedUrl(websiteUri);
            zEvent.setHostAttack(zAttackDetails.build());

            // now build the event
            final com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected zips_event_threat_detected = zEvent.build();
            // The threat is wrapped in a zIPSEvent, the form notifyZipsEvent takes.
            final com.prinevia.zips.zcloud.ZipsZcloud.zIPSEvent zips_event = com.prinevia.zips.zcloud.ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(zips_event_threat_detected).build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, zips_event);
        } else {
            Logger.logError("maliciousUrlOpened - url was blank");
        }
    }

    /**
     * Notifies detection, and by extension zipsCloud, that a malicious website
     * URI was visited by a user.
     */
    public void maliciousUrlVisited(String websiteUri) {
        if (!TextUtils.isEmpty(websiteUri)) {
            final com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected.Builder zEvent = ZipsZcloud.zEventThreatDetected.newBuilder();
            // This type is the only difference from maliciousUrlOpened.
            zEvent.setType(ZipsZcloud.threat_type.MALICIOUS_WEBSITE);

            // set the details
            final com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected.zHostAttack.Builder zAttackDetails = ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder();
            zAttackDetails.setSuspectedUrl(websiteUri);
            zEvent.setHostAttack(zAttackDetails.build());

            // now build the event
            final com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected zips_event_threat_detected = zEvent.build();
            final com.prinevia.zips.zcloud.ZipsZcloud.zIPSEvent zips_event = com.prinevia.zips.zcloud.ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(zips_event_threat_detected).build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, zips_event);
        } else {
            Logger.logError("maliciousUrlVisited - url was blank");
        }
    }

}
