/*
 * Recomputes the device's threat classification and announces it only when it differs from the
 * last announced one. The new result is compared with the sticky ThreatEvent on ZipsBus. A
 * different result replaces that sticky event, and a THREAT_DETECTED broadcast is then sent that
 * names AirwatchService in this app as the source component.
 */
package com.prinevia.zips;

import android.content.ComponentName;
import android.content.Intent;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.framework.FrameworkUtils;

class ThreatClassifierRunnable implements Runnable {

    final ThreatHandler owner;

    ThreatClassifierRunnable(final ThreatHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        ThreatHandler.log("threatClassifierRunnable-->");

        // Without an initialized detection engine, nothing is classified or posted; the run only
        // logs.
        if (ZDetection2.isInitialized()) {
            ZipsThreatClassifier classifier = new ZipsThreatClassifier(owner.context);
            ZipsThreatClassification threatStatus = classifier.classify();

            // bypass if nothing new
            final ThreatEvent event = ZipsBus.getSticky(ThreatEvent.class);
            // When there is no sticky event yet, as on the first run, there is never a bypass.
            // isSameAs compares the app, host and network classifications with equals.
            final boolean bypass =
                    (event != null && event.getThreatStatus().isSameAs(threatStatus));

            // Posting this event as sticky makes it the baseline that the next run compares
            // against.
            if (!bypass) {
                // add a new threat event
                ZipsBus.postSticky(ThreatEvent.of(threatStatus));

                ThreatHandler.log("\tNotifying Airwatch that there is a new threat to fetch");
                Intent intent = new Intent("com.airwatch.android.agent.malware.action.THREAT_DETECTED");
                ComponentName source =
                        new ComponentName(FrameworkUtils.getContext(), AirwatchService.class);
                // The extra carries a ComponentName that points at AirwatchService within this
                // app's own context.
                intent.putExtra("com.airwatch.android.agent.malware.extra.THREAT_SOURCE", source);
                FrameworkUtils.getContext().sendBroadcast(intent);

            } else {
                ThreatHandler.log(
                        "\tBypassing posting to bus since ZipsThreatClassification is the same as the sticky object");
            }
        } else {
            ThreatHandler.log("\tZDetection is not started -- cannot get the Threat events.");
        }

        ThreatHandler.log("<--threatClassifierRunnable");
    }
}
