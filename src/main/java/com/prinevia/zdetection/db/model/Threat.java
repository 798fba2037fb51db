package com.prinevia.zdetection.db.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.prinevia.alerts.ThreatMessages;
import com.prinevia.alerts.WifiHelper;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.FileUtil;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.MalwareClassification;
import com.prinevia.zdetection.api.v1.enums.OutOfComplianceCharacteristic;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatResponse;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A stored threat (one row of the Threat table). The public fields are the columns; the details
 * of the attack are kept as JSON in threatForensicJSON. Texts, links and the button label come
 * from ThreatMessages and the threat-response store.
 */
public class Threat implements com.prinevia.zdetection.api.v1.Threat {

    public enum AppMitigationReason {
        UNINSTALLED,
        NOT_MALICIOUS,
        DELETED
    }

    public Long _id;
    public String threatUUID;
    /** The ThreatType code. */
    public int threatInternalId;
    /** Attack time, ms since the epoch. */
    public long threatTime;
    public ThreatSeverity threatSeverity;
    public boolean mitigated;
    public boolean simulated;
    public String threatForensicJSON;

    private transient JSONObject forensics;

    public Threat() {
    }

    /**
     * Builds the threat the engine reported. It is stored by whoever calls this.
     */
    public static Threat create(Context context, ZipsInternal.zEventReportAttack report) {
        ZipsZcloud.zEventThreatDetected event = report.getExternalThreat();
        Threat threat = new Threat();
        threat.threatUUID = UUID.randomUUID().toString();
        threat.threatInternalId = event.getType().getNumber();
        threat.threatTime = System.currentTimeMillis();
        threat.threatSeverity = ZDetection2.getConfigStore().getSeverity(threat.threatInternalId);
        threat.simulated = event.getSimulated();

        JSONObject json = new JSONObject();
        try {
            String app = event.getAppPackageName();
            if (app.startsWith("/")) {
                // a file (e.g. a downloaded APK) rather than an installed package
                PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(app, 0);
                json.put("packageName", archive != null ? archive.packageName : new File(app).getName());
                json.put("malwarePath", app);
                json.put("filePath", app);
                json.put("malwareSource", "DOWNLOADED");
            } else {
                json.put("packageName", app);
                json.put("malwarePath", FileUtil.getApkPath(context, app));
                json.put("malwareSource", "INSTALLED");
            }
            json.put("appName", appLabel(context, json.getString("packageName")));
            json.put("malwareName", json.getString("appName"));
            json.put("developer", developer(context, json.getString("packageName"), json.optString("malwarePath")));
            json.put("fileHash", event.getAppFilehash());
            JSONObject classifications = new JSONObject();
            for (ZipsZcloud.zEventThreatDetected.MalwareClassification c : event.getMalwareClassificationsList()) {
                classifications.put(c.getFamily(), c.getScore());
            }
            json.put("classifications", classifications);
            // every report reaching the app comes from the engine on this device
            json.put("detectedLocally", true);
            json.put("osVersion", Build.VERSION.RELEASE);

            json.put("maliciousUrl", event.getHostAttack().getSuspectedUrl());
            json.put("processName", app);
            json.put("attackerIP", event.getNetworkThreat().getAttackerIp());
            json.put("attackerMAC", event.getNetworkThreat().getAttackerMac());
            json.put("gatewayIP", event.getNetworkThreat().getGwIp());
            json.put("gatewayMAC", event.getNetworkThreat().getGwMac());
            json.put("confIpBefore", event.getProxyConf().getIpBefore());
            json.put("confIpAfter", event.getProxyConf().getIpAfter());
            json.put("dangerZoneNearbyNetwork", event.getDangerzoneNearbyWifi());
            if (event.hasRogueAccessPoint()) {
                json.put("BSSID", event.getRogueAccessPoint().getBSSID());
                json.put("SSID", event.getRogueAccessPoint().getSSID());
            } else {
                json.put("BSSID", WifiHelper.getBssid(context));
                json.put("SSID", WifiHelper.getSsid(context));
            }

            JSONArray responses = new JSONArray();
            for (ZipsZcloud.response_type response : report.getResponsesList()) {
                responses.put(response.name());
            }
            json.put("responses", responses);
        } catch (JSONException e) {
            Logger.logErrorException("Threat.create: can't build the forensic data", e);
        }
        threat.threatForensicJSON = json.toString();
        return threat;
    }

    private static String appLabel(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /** Who signed the app (the certificate's subject), "" when it can't be read. */
    private static String developer(Context context, String packageName, String path) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = TextUtils.isEmpty(path) ? pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    : pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(info.signatures[0].toByteArray()));
            return cert.getSubjectX500Principal().getName();
        } catch (Exception e) {
            return "";
        }
    }

    private JSONObject forensics() {
        if (forensics == null) {
            try {
                forensics = new JSONObject(TextUtils.isEmpty(threatForensicJSON) ? "{}" : threatForensicJSON);
            } catch (JSONException e) {
                Logger.logErrorException("Threat " + threatUUID + ": unreadable forensic data", e);
                forensics = new JSONObject();
            }
        }
        return forensics;
    }

    /** A detail of the attack, "" when the report had none. */
    private String detail(String name) {
        return forensics().optString(name, "");
    }

    @Override
    public ThreatType getThreatType() {
        return ThreatType.getThreatType(threatInternalId);
    }

    @Override
    public ThreatSeverity getThreatSeverity() {
        return threatSeverity;
    }

    public ThreatSeverity getSeverity() {
        return getThreatSeverity();
    }

    @Override
    public ThreatCategory getThreatCategory() {
        return getThreatType().getThreatCategory();
    }

    @Override
    public long getAttackTime() {
        return threatTime;
    }

    @Override
    public String getThreatUUID() {
        return threatUUID;
    }

    @Override
    public String getHumanThreatName() {
        return getThreatType().getLocalizedString(ZDetection2.getAppContext());
    }

    @Override
    public String getHumanThreatType() {
        return getThreatType().name();
    }

    /** The console's text for this type when it sent one, else the app's own. */
    @Override
    public CharSequence getAlertText() {
        String text = ZDetection2.getConfigStore().getLocalizedText(threatInternalId);
        return TextUtils.isEmpty(text) ? ThreatMessages.buildAlert(this) : ThreatMessages.renderHtml(this, text);
    }

    @Override
    public CharSequence getHumanThreatSummary() {
        CharSequence summary = ThreatMessages.buildDetail(this);
        if (summary == null) {
            summary = getAlertText();
        }
        return summary != null ? summary : "";
    }

    @Override
    public boolean isMitigated() {
        return mitigated;
    }

    @Override
    public boolean isSimulated() {
        return simulated;
    }

    @Override
    public boolean isAlertVisible() {
        return threatSeverity != ThreatSeverity.HIDDEN;
    }

    public String getMoreInfoURL() {
        return ZDetection2.getConfigStore().getMoreInfoLink(threatInternalId);
    }

    public String getButtonText() {
        return ZDetection2.getConfigStore().getButtonLabel(threatInternalId);
    }

    public String getThreatForensicJSON() {
        return threatForensicJSON;
    }

    public String getPackageName() {
        return detail("packageName");
    }

    public String getAppName() {
        return detail("appName");
    }

    public String getProcessName() {
        return detail("processName");
    }

    public String getMalwareName() {
        return detail("malwareName");
    }

    public String getMalwarePath() {
        return detail("malwarePath");
    }

    public String getFilePath() {
        return detail("filePath");
    }

    public String getMalwareSource() {
        return detail("malwareSource");
    }

    public boolean getDetectedLocally() {
        return forensics().optBoolean("detectedLocally");
    }

    public String getSideloadedAppName() {
        return getAppName();
    }

    /** The name the app's signing certificate gives, "" when unknown. */
    public String getSideloadedAppDeveloper() {
        return detail("developer");
    }

    public String getOsVersion() {
        return detail("osVersion");
    }

    public String getMaliciousUrl() {
        return detail("maliciousUrl");
    }

    public String getBlockedDomain() {
        String url = getMaliciousUrl();
        String host = Uri.parse(url).getHost();
        return host != null ? host : url;
    }

    public String getAttackerIP() {
        return detail("attackerIP");
    }

    public String getConfIpAfter() {
        return detail("confIpAfter");
    }

    public String getDangerZoneNearbyNetwork() {
        return detail("dangerZoneNearbyNetwork");
    }

    public String getBSSID() {
        return detail("BSSID");
    }

    public String getSSID() {
        return detail("SSID");
    }

    public List<ThreatResponse> getResponseList() {
        List<ThreatResponse> list = new ArrayList<>();
        JSONArray responses = forensics().optJSONArray("responses");
        for (int i = 0; responses != null && i < responses.length(); i++) {
            try {
                list.add(ThreatResponse.valueOf(responses.optString(i)));
            } catch (IllegalArgumentException e) {
                // a response this app has no action for
            }
        }
        return list;
    }

    public List<MalwareClassification> getMalwareClassifications() {
        List<MalwareClassification> list = new ArrayList<>();
        JSONObject classifications = forensics().optJSONObject("classifications");
        if (classifications != null) {
            for (java.util.Iterator<String> it = classifications.keys(); it.hasNext(); ) {
                String family = it.next();
                list.add(new MalwareClassification(family, classifications.optDouble(family)));
            }
        }
        return list;
    }

    public Set<String> getOocPolicyNames() {
        Set<String> names = new LinkedHashSet<>();
        JSONObject policies = forensics().optJSONObject("oocPolicies");
        if (policies != null) {
            for (java.util.Iterator<String> it = policies.keys(); it.hasNext(); ) {
                names.add(it.next());
            }
        }
        return names;
    }

    public List<OutOfComplianceCharacteristic> getOocPolicyCharacteristics(String policy) {
        List<OutOfComplianceCharacteristic> list = new ArrayList<>();
        JSONObject policies = forensics().optJSONObject("oocPolicies");
        JSONArray characteristics = policies != null ? policies.optJSONArray(policy) : null;
        for (int i = 0; characteristics != null && i < characteristics.length(); i++) {
            list.add(new OutOfComplianceCharacteristic(characteristics.optString(i)));
        }
        return list;
    }

    /**
     * Marks the threat mitigated, here and in the store.
     */
    public void setMitigated(Context context) {
        mitigated = true;
        ContentValues values = new ContentValues();
        values.put("mitigated", true);
        Uri uri = ZDetectionProvider.getThreatsUri(context).buildUpon().appendPath("uuid").appendPath(threatUUID).build();
        context.getContentResolver().update(uri, values, null, null);
    }

    public void setAppMitigated(Context context, AppMitigationReason reason) {
        Logger.logInfo("Threat " + threatUUID + " (" + getPackageName() + ") mitigated: " + reason);
        setMitigated(context);
    }

    /**
     * connection is the network the device left, peerConnection the one it is on now (either
     * may be null).
     */
    public void setNetworkMitigated(Context context, WifiConnection connection, WifiConnection peerConnection) {
        Logger.logInfo("Threat " + threatUUID + " (" + getSSID() + ") mitigated: left " + connection + " for " + peerConnection);
        setMitigated(context);
    }
}
