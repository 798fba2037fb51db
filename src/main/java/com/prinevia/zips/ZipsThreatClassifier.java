/*
 * Builds one ZipsThreatClassification from three classifiers in the detection library. The
 * constructor creates the app, host and network classifiers with the given context, along with an
 * empty result object. classify runs each classifier's calculate, stores the three results on that
 * object, logs the elapsed time and returns it.
 */
package com.prinevia.zips;

import android.content.Context;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.threats.AppThreatClassifier;
import com.prinevia.zdetection.threats.HostThreatClassifier;
import com.prinevia.zdetection.threats.NetworkThreatClassifier;

/** Performs the calculations for all threats and returns the results from classify() */
class ZipsThreatClassifier {

    private AppThreatClassifier appClassifier;
    private HostThreatClassifier hostClassifier;
    private NetworkThreatClassifier networkClassifier;

    /**
     * One result object is created per classifier instance. Each classify call overwrites its
     * three parts and returns that same object.
     */
    private ZipsThreatClassification threatResult;

    private static void log(final String message, final Object... items) {
        Logger.logInfo("ZipsThreatClassifier: " + message, items);
    }
    /** Constructs a ZipsThreatClassifier with the app, host and network classifiers */
    ZipsThreatClassifier(Context context) {
        ZipsThreatClassifier.log("ZipsThreatClassifier()");
        this.threatResult = new ZipsThreatClassification();
        this.appClassifier = new AppThreatClassifier(context);
        this.hostClassifier = new HostThreatClassifier(context);
        this.networkClassifier = new NetworkThreatClassifier(context);
    }

    /**
     * Calculates the app, network and host threats.
     *
     * @return A total ZipsThreatClassification
     */
    public ZipsThreatClassification classify() {
        ZipsThreatClassifier.log("calculate()");
        // The logged time covers all three calculations, which run in the order app, network,
        // host.
        long t1 = System.currentTimeMillis();
        threatResult.setAppThreats(appClassifier.calculate());
        threatResult.setNetworkThreats(networkClassifier.calculate());
        threatResult.setHostThreats(hostClassifier.calculate());
        long t2 = System.currentTimeMillis();
        ZipsThreatClassifier.log("\tTook " + (t2 - t1) + "ms to calculate threats.");
        // ThreatClassifierRunnable builds a new classifier on each run, so its sticky-event
        // comparison never compares a result with itself.
        return threatResult;
    }
}
