/*
 * Builds a NetworkThreatClassification from every stored network threat and tags each one as
 * active when it is not mitigated. calculate reads the current Wi-Fi BSSID, SSID and gateway, and
 * looks up the stored connection for that BSSID. It logs that connection beside each threat, then
 * returns a fresh classification that also replaces the cached one. getClassification returns that
 * cache and calls calculate only when nothing has been computed yet.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;

import com.prinevia.InstanceHolder;
import com.prinevia.alerts.WifiHelper;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;

import java.util.List;

public class NetworkThreatClassifier {
    private static final String TAG = "NetworkThreatClassifier";

    private static void info(String msg, Object... args) {
        Logger.logInfo(TAG+": "+msg, args);
    }

    private final Context context;
    /**
     * Null until the first calculate. Each later calculate swaps in a new object, so a
     * classification returned earlier keeps its old contents.
     */
    private NetworkThreatClassification networkThreatClassification;
    public NetworkThreatClassifier(Context ctx) {
        this.context = ctx;
    }

    public NetworkThreatClassification calculate() {
        info("\tcalculate()");
        final long startTime = System.currentTimeMillis();
        this.networkThreatClassification = new NetworkThreatClassification();
        WifiConnection currentConnection = new WifiConnection(WifiHelper.getBssid(context), WifiHelper.getSsid(context),
                                                              WifiHelper.getGatewayIp(context), "", "");
        // Captured before encrypt because encrypt rewrites the bssid field in place, and the plain
        // value is the one that gets logged.
        final String connectedBssid = currentConnection.bssid;
        // stored connections are looked up by their encrypted bssid
        currentConnection.encrypt();
        WifiConnection wifiConnection = InstanceHolder.getInstance().withContext(context)
                .query(ZDetectionProvider.getWifiUri(context).buildUpon().appendPath("bssid").appendPath(currentConnection.bssid).build(),
                   WifiConnection.class).get();
        // When no stored connection has this BSSID, the threat loop still runs and logs null for
        // the connect and disconnect times.
        if (wifiConnection != null) {
            wifiConnection.decrypt();
        }
        List<Threat> threatList = InstanceHolder.getInstance().withContext(context).query(ZDetectionProvider.getThreatNetworkUri(context), Threat.class).list();
        for (Threat threat: threatList) {
            final boolean isActiveThreat = !threat.isMitigated();
            info("    ***************************************************");
            info("    * Threat: isActiveThreat="+isActiveThreat);
            info("    *         severity="+threat.getSeverity());
            info("    *         wifiConnection="+wifiConnection);
            info("    *         connectedBssid="+connectedBssid);
            info("    *         threatBSSID="+threat.getBSSID());
            info("    *         attackTime: "+threat.getAttackTime());
            info("    *         connectTime: "+(wifiConnection == null ? "null" : wifiConnection.connectTime));
            info("    *         disconnectTime: "+(wifiConnection == null ? "null" : wifiConnection.disconnectTime));
            info("    ***************************************************");
            // Every threat is added, mitigated ones too, and only the flag tells them apart. The
            // stored connection is used for logging alone and has no effect on the result.
            this.networkThreatClassification.addThreat(threat, isActiveThreat);
        }
        info("\tTime to calculate: "+(System.currentTimeMillis()-startTime)+"ms");
        return this.networkThreatClassification;
    }

    public NetworkThreatClassification getClassification() {
        if (this.networkThreatClassification == null) {
            calculate();
        }
        return this.networkThreatClassification;
    }
}
