/*
 * Applies a phishing classifier settings update from the cloud to the stored stats. An enable flag
 * goes to STAT_PHISHING_CLASSIFIER_ENABLED and a threshold goes to STAT_PHISHING_THRESHOLD, and
 * each is logged as it is set.
 */
package com.prinevia.command;

import android.content.Context;

import com.prinevia.ZipsEventHandler;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zips.internal.ZipsInternal;

public class PhishingClassifierUpdateHandler implements ZipsEventHandler
{
    @Override
    public ZipsInternal.zips_event_names getEventName()
    {
        return ZipsInternal.zips_event_names.EVENT_NOTIFY_PHISHING_CLASSIFIER_UPDATE;
    }


    private static void logClassifierUpdate(String message) {
        Logger.logInfo("NotifyPhishingClassifierUpdate: " + message);
    }

    @Override
    public void handleEvent(final Context ctx, ZipsInternal.zIPSEvent req, String eventTimeStamp)
    {
        ZipsInternal.zEventNotifyPhishingClassifierUpdate zEventNotifyPhishingClassifierUpdate =
                req.getActionNotifyPhishingClassifierUpdate();

        // this may be a small update message
        // add what exists in the update

        if (zEventNotifyPhishingClassifierUpdate.hasPhishingClassifierEnable()) {
            // Each field is written only when the message carries it, so an update holding just a
            // threshold leaves the stored enable flag as it was.
            StatsStore.setBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", zEventNotifyPhishingClassifierUpdate.getPhishingClassifierEnable()
            );
            logClassifierUpdate( "NotifyPhishingClassifierUpdate: enable=" +
                            zEventNotifyPhishingClassifierUpdate.getPhishingClassifierEnable());
        }

        if (zEventNotifyPhishingClassifierUpdate.hasPhishingClassifierThreshold()) {
            // The threshold is stored as a long stat exactly as received; no range check is made
            // here.
            StatsStore.setLongStat("STAT_PHISHING_THRESHOLD", zEventNotifyPhishingClassifierUpdate.getPhishingClassifierThreshold()
            );
            logClassifierUpdate( "NotifyPhishingClassifierUpdate: threshold=" +
                            zEventNotifyPhishingClassifierUpdate.getPhishingClassifierThreshold());
        }
    }
}
