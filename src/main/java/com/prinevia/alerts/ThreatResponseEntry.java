/*
 * Holds one threat type's severity and its display strings per language (text, more-info link,
 * button label), and round-trips them through JSON. An entry comes either from a saved JSON object
 * or from a bare threat number; in the second case the severity comes from the built-in table in
 * getDefaultSeverity. The getters pick strings by the device's default locale and return an empty
 * string when nothing matches. toJson writes the same keys that the JSON constructor reads, so the
 * two must change together.
 */
package com.prinevia.alerts;

import com.prinevia.JsonArray;
import com.prinevia.JsonObject;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ThreatResponseEntry {

	/**
	 * Keyed by lowercased language code; a second call with the same code replaces the earlier
	 * strings.
	 */
	private final Map<String, LocalizedString> languageMap = new HashMap<>();
	private ThreatSeverity threatSeverity;
	/**
	 * Null when the number given to a constructor has no matching enum constant.
	 */
	final ZipsZcloud.threat_type threatType;

	ThreatResponseEntry(JsonObject json) {
		// threatType is assigned first because log and getDefaultSeverity both read it.
		threatType = toThreatType(json.getInt("threatType"));
		// A stored severity name takes precedence over the table; an unknown name makes valueOf
		// throw, and the exception propagates to the caller.
		if (json.has("threatSeverity")) {
			threatSeverity = ThreatSeverity.valueOf(json.getString("threatSeverity"));
		} else {
			threatSeverity = getDefaultSeverity();
		}
		log("Constructed from JSON: int" + json.getInt("threatType") + " json="+json);
		log("\tSeverity: "+threatSeverity.name());

		// Each element must carry langCode; the other three values are read with optString rather
		// than getString.
		JsonArray jArr = json.getJsonArray("langMap");
		for (int i = 0; i < jArr.length(); i++) {
			JsonObject jObj = jArr.getJsonObject(i);
			setLangStrings(jObj.getString("langCode"), jObj.optString("localizedText"), jObj.optString("moreInfoLink"), jObj.optString("localizedButtonLabel"));
		}
	}

	/**
	 * Starts with no language strings, so the getters return "" until setLangStrings is called.
	 */
	ThreatResponseEntry(Integer threatType) {
		this.threatType = toThreatType(threatType);
		log("Constructed from ThreatType: " + threatType);
		this.threatSeverity = getDefaultSeverity();
	}

	/**
	 * Looks up by proto number; an unknown number gives null.
	 */
	private ZipsZcloud.threat_type toThreatType(int threatType) {
		return ZipsZcloud.threat_type.forNumber(threatType);
	}

    private void log(String s) {
		Logger.logInfo("ThreatResponseEntry(" + threatType + "): " + s);
	}

	/**
	 * Builds the lookup key from the default locale. For zh_CN_#Hans the string contains "Hans",
	 * so the key is "zh-hans"; if that is absent it retries with the ISO 639-2 code "zho". For
	 * en_US the key is "eng". Returns null when no key matches.
	 */
	private LocalizedString findLocalizedStrings() {
		LocalizedString retval = null;
		boolean isHansTradition = Locale.getDefault().toString().contains("Hans");
		String languageCode = isHansTradition ? "zh-hans" : Locale.getDefault().getISO3Language().toLowerCase(Locale.US);
		retval = languageMap.get(languageCode);
		if (retval == null && isHansTradition) {
			log("\tNo traditional Chinese version found. Try simplified version.");
			retval = languageMap.get(Locale.getDefault().getISO3Language().toLowerCase(Locale.US));
		}
		if (retval == null) {
			log("\tNo language map available for threat, even though threat exists: " + this.toString());
		}
        return retval;
    }

	/**
	 * Default severity table, checked group by group. For example, TCP_SCAN gives IMPORTANT,
	 * ARP_MITM gives CRITICAL and NETWORK_HANDOFF gives LOW. Any unlisted type, including a null
	 * threatType, falls through to HIDDEN. The method is protected and both constructors call it,
	 * so an override changes the severity of every newly built entry.
	 */
	protected ThreatSeverity getDefaultSeverity() {
		log("getDefaultSeverity()");
		if (threatType == ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK ||
				threatType == ZipsZcloud.threat_type.CAPTIVE_PORTAL ||
				threatType == ZipsZcloud.threat_type.DANGERZONE_NEARBY ||
				threatType == ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING ||
				threatType == ZipsZcloud.threat_type.SIDELOADED_APP ||
				threatType == ZipsZcloud.threat_type.IP_SCAN ||
				threatType == ZipsZcloud.threat_type.IP_SCAN6 ||
				threatType == ZipsZcloud.threat_type.ARP_SCAN ||
				threatType == ZipsZcloud.threat_type.MALICIOUS_WEBSITE ||
				threatType == ZipsZcloud.threat_type.GATEWAY_CHANGE ||
				threatType == ZipsZcloud.threat_type.PROXY_CHANGE ||
				threatType == ZipsZcloud.threat_type.DNS_CHANGE ||
				threatType == ZipsZcloud.threat_type.OUT_OF_COMPLIANCE_APP) {
			log("\tLOW");
			return ThreatSeverity.LOW;
		}
		if (threatType == ZipsZcloud.threat_type.NETWORK_HANDOFF) {
			log("\tLOW");
			return ThreatSeverity.LOW;
		}
		if (threatType == ZipsZcloud.threat_type.TCP_SCAN ||
				threatType == ZipsZcloud.threat_type.TCP_SCAN6 ||
				threatType == ZipsZcloud.threat_type.EMAIL_SUSPECTED ||
				threatType == ZipsZcloud.threat_type.FILE_SUSPECTED ||
				threatType == ZipsZcloud.threat_type.ABNORMAL_PROCESS_ACTIVITY ||
				threatType == ZipsZcloud.threat_type.UNKNOWN_SOURCES_ON ||
				threatType == ZipsZcloud.threat_type.SMS_CONFIG_CHANGED ||
				threatType == ZipsZcloud.threat_type.STAGEFRIGHT_ANOMALY ||
				threatType == ZipsZcloud.threat_type.USB_DEBUGGING_ON ||
				threatType == ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED ||
				threatType == ZipsZcloud.threat_type.DEVELOPER_OPTIONS_ON ||
				threatType == ZipsZcloud.threat_type.PASSCODE_NOT_ENABLED ||
				threatType == ZipsZcloud.threat_type.ENCRYPTION_NOT_ENABLED ||
				threatType == ZipsZcloud.threat_type.ANDROID_NOT_UPDATED ||
				threatType == ZipsZcloud.threat_type.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION ||
				threatType == ZipsZcloud.threat_type.ZIPS_NOT_RUNNING_ON_CONTAINER ||
				threatType == ZipsZcloud.threat_type.DANGERZONE_CONNECTED ||
				threatType == ZipsZcloud.threat_type.ANDROID_BASIC_INTEGRITY
			) {
			log("\tIMPORTANT");
			return ThreatSeverity.IMPORTANT;
		}
		if (threatType == ZipsZcloud.threat_type.ARP_MITM ||
				threatType == ZipsZcloud.threat_type.ICMP_REDIR_MITM ||
				threatType == ZipsZcloud.threat_type.MALICIOUS_WEBSITE_OPENED ||
				threatType == ZipsZcloud.threat_type.ACCESSED_BLOCKED_DOMAIN ||
				threatType == ZipsZcloud.threat_type.RUNNING_AS_ROOT ||
				threatType == ZipsZcloud.threat_type.APK_SUSPECTED ||
				threatType == ZipsZcloud.threat_type.SSL_STRIP ||
				threatType == ZipsZcloud.threat_type.FILES_SYSTEM_CHANGED ||
				threatType == ZipsZcloud.threat_type.SUSPICIOUS_CELLULAR_TOWER_CHANGE ||
				threatType == ZipsZcloud.threat_type.ROGUE_CELLULAR_TOWER_MITM ||
				threatType == ZipsZcloud.threat_type.APPLICATION_CLOSED_BY_USER ||
				threatType == ZipsZcloud.threat_type.TRAFFIC_TAMPERING ||
				threatType == ZipsZcloud.threat_type.SYSTEM_TAMPERING ||
				threatType == ZipsZcloud.threat_type.SSL_MITM ||
				threatType == ZipsZcloud.threat_type.STAGEFRIGHT_EXPLOIT ||
				threatType == ZipsZcloud.threat_type.ROGUE_ACCESS_POINT ||
				threatType == ZipsZcloud.threat_type.DEVICE_ROOTED ||
				threatType == ZipsZcloud.threat_type.STAGEFRIGHT_VULNERABLE ||
				threatType == ZipsZcloud.threat_type.TEST_THREAT_DEVICE_COMPROMISED ||
				threatType == ZipsZcloud.threat_type.TEST_THREAT_MALICIOUS_APP ||
				threatType == ZipsZcloud.threat_type.TEST_THREAT_ROGUE_NETWORK ||
				threatType == ZipsZcloud.threat_type.TEST_THREAT_ROGUE_SSL
                ) {
			log("\tCRITICAL");
			return ThreatSeverity.CRITICAL;
		}
		if (threatType == ZipsZcloud.threat_type.SELINUX_DISABLED ||
				threatType == ZipsZcloud.threat_type.SUSPICIOUS_ROOT_PROCESS ||
				threatType == ZipsZcloud.threat_type.SUSPICIOUS_NETWORK_CONNECTION ||
				threatType == ZipsZcloud.threat_type.FINGERPRINT_MISMATCH ||
				threatType == ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE ||
				threatType == ZipsZcloud.threat_type.UDP_SCAN ||
				threatType == ZipsZcloud.threat_type.UDP_SCAN6 ||
				threatType == ZipsZcloud.threat_type.SYN_SCAN ||
				threatType == ZipsZcloud.threat_type.ACCESS_POINT_CHANGE ||
				threatType == ZipsZcloud.threat_type.COGITO_APK_DETECTION ||
				threatType == ZipsZcloud.threat_type.SUSPICIOUS_PROFILE ||
				threatType == ZipsZcloud.threat_type.UNTRUSTED_PROFILE ||
				threatType == ZipsZcloud.threat_type.SUSPICIOUS_SMS ||
				threatType == ZipsZcloud.threat_type.BENEVOLENT_PENTESTING_APP ||
				threatType == ZipsZcloud.threat_type.VULNERABILITY_MITIGATION ||
				threatType == ZipsZcloud.threat_type.DAEMON_ANOMALY ||
				threatType == ZipsZcloud.threat_type.INTERNAL_NETWORK_ACCESS ||
				threatType == ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY ||
				threatType == ZipsZcloud.threat_type.DEVICE_ADMIN_ENABLED_APP ||
				threatType == ZipsZcloud.threat_type.ACCESSIBILITY_ENABLED_APP ||
				threatType == ZipsZcloud.threat_type.KERNEL_ANOMALY) {
			log("\tHIDDEN");
			return ThreatSeverity.HIDDEN;
		}
		log("\tNo explicit default Severity set. Using HIDDEN.");
		return ThreatSeverity.HIDDEN;
	}

	/**
	 * A null argument is not stored; the table default for this type replaces it.
	 */
	void setThreatSeverity(ThreatSeverity threatSev){
		log("setThreatSeverity(): from:"+threatSeverity+" to:"+threatSev);
		threatSeverity = threatSev;
		if(threatSeverity == null) {
			log("\tinvalid value. Defaulting.");
			threatSeverity = getDefaultSeverity();
		}
	}

	/**
	 * Stored under the lowercased code, while LocalizedString keeps the code exactly as given.
	 */
	void setLangStrings(String languageCode, String localizedText, String moreInfoLink, String buttonLabel) {
		log("setLangStrings(): "+languageCode+" text="+localizedText+" button="+buttonLabel);
		languageMap.put(languageCode.toLowerCase(), new LocalizedString(languageCode, localizedText, moreInfoLink, buttonLabel));
	}

	public ThreatSeverity getThreatSeverity(){
		return threatSeverity;
	}

	/**
	 * The manager's hidden-type set is built from this and is recomputed after each severity or
	 * string change.
	 */
	public boolean isHidden() {
		return threatSeverity == ThreatSeverity.HIDDEN;
	}

	/**
	 * Each of these three getters runs the locale lookup again, so a change of default locale
	 * takes effect on the next call.
	 */
	String getButtonLabel() {
		log("getButtonLabel()");
		LocalizedString localizedString = findLocalizedStrings();
		if (localizedString != null) {
			log("\t"+localizedString.buttonLabel);
			return localizedString.buttonLabel;
		}
		return "";
	}

	String getMoreInfoLink() {
		LocalizedString localizedString = findLocalizedStrings();
		if (localizedString != null) {
			log("\t"+localizedString.moreInfoLink);
			return localizedString.moreInfoLink;
		}
		return "";
	}

	String getLocalizedText() {
		LocalizedString localizedString = findLocalizedStrings();
		if (localizedString != null) {
			log("\t"+localizedString.localizedText);
			return localizedString.localizedText;
		}
		return "";
	}

	/**
	 * An unset severity is written as a JSON null. Language entries come out in map iteration
	 * order, and loading re-keys them by langCode.
	 */
	JsonObject toJson() {
		JsonObject jObj = new JsonObject();
		jObj.putInt("threatType", threatType.getNumber());
		jObj.put("threatSeverity", threatSeverity == null ? (Object) null : (Object) threatSeverity.name());
		JsonArray jLangStrings = new JsonArray();
		for (LocalizedString langString : languageMap.values()) {
			jLangStrings.put(langString.toJson());
		}
		jObj.put("langMap", jLangStrings);
		return jObj;
	}

	@Override
	public String toString() {
		return "ThreatResponseEntry: type="+threatType+" severity="+threatSeverity;
	}

	/**
	 * Immutable holder for one language's strings; its toJson uses the key localizedButtonLabel,
	 * which is the key the JSON constructor reads.
	 */
	static final class LocalizedString {
		final String langCode;
		final String localizedText;
		final String moreInfoLink;
		final String buttonLabel;
		LocalizedString(String langCode, String localizedText, String moreInfoLink, String buttonLabel) {
			this.langCode = langCode;
			this.localizedText = localizedText;
			this.moreInfoLink = moreInfoLink;
			this.buttonLabel = buttonLabel;
		}
		JsonObject toJson() {
			JsonObject jObj = new JsonObject();
			jObj.put("langCode", (Object) langCode);
			jObj.put("localizedText", (Object) localizedText);
			jObj.put("moreInfoLink", (Object) moreInfoLink);
			jObj.put("localizedButtonLabel", (Object) buttonLabel);
			return jObj;
		}
	}
}
