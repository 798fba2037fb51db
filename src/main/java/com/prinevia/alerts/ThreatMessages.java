/*
 * Turns a Threat record into user-facing rich text. buildAlert and buildDetail each pick a string
 * resource from the threat's type, returning null when the app context is missing or the type has
 * no case in that method's switch. renderHtml then runs fillPlaceholders over the chosen string
 * and parses the result with Html.fromHtml. fillPlaceholders swaps bracketed tokens for values
 * read from the threat and the app, in a fixed order. Both builders need ZDetection2 to supply an
 * app context before they can return text.
 */
package com.prinevia.alerts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.R;
import com.prinevia.zdetection.api.v1.enums.MalwareClassification;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.Date;

/**
 * Holds no state; every method is static and fetches the context from ZDetection2 on each call, so
 * strings come from the resources of the current configuration.
 */
public class ThreatMessages {
	
	/**
	 * Short alert text for a threat. Unlike buildDetail, this covers ANDROID_NOT_UPDATED and
	 * VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION but not the DANGERZONE types or
	 * TEST_THREAT_ROGUE_SSL, for which it returns null.
	 */
	public static Spanned buildAlert(Threat threat) {
		Context context = ZDetection2.getAppContext();
		// Without a context no resource can be read, so the caller gets null rather than an
		// exception.
		if(context == null) {
    	    return null;
    	}
    	String message = null;
    	// A switch on a null enum throws NullPointerException, so getThreatType must not return
    	// null here; types with no case leave message null.
    	switch(threat.getThreatType()) {
			case OUT_OF_COMPLIANCE_APP:
				message = context.getString(R.string.alert_out_of_compliance_app);
				break;
			case DEVICE_ADMIN_ENABLED_APP:
				message = context.getString(R.string.alert_device_admin_enabled);
				break;
			case ACCESSIBILITY_ENABLED_APP:
				message = context.getString(R.string.alert_accessibility_app_enabled);
				break;
			case SYN_SCAN:
			// All eight scan variants, IPv4 and IPv6 alike, share one alert string.
			case ARP_SCAN:
			case IP_SCAN:
			case UDP_SCAN:
			case TCP_SCAN:
			case TCP_SCAN6:
			case UDP_SCAN6:
			case IP_SCAN6:
				message = context.getString(R.string.alert_scan);
				break;
				
			case ARP_MITM:
			// These five types share one string, so the alert text alone does not tell them apart.
			case ICMP_REDIR_MITM:
			case SSL_STRIP:
			case TRAFFIC_TAMPERING:
			case SSL_MITM:
				message = context.getString(R.string.alert_mitm);
				break;
			case ABNORMAL_PROCESS_ACTIVITY:
				message = context.getString(R.string.alert_abnormal_process_activity);
				break;
			case RUNNING_AS_ROOT:
				message = context.getString(R.string.alert_eop);
				break;
			case APK_SUSPECTED:
			case COGITO_APK_DETECTION:
			case SUSPICIOUS_IPA:
				// Downloaded malware has its own alert text
				if(threat.getMalwareSource().equals("DOWNLOADED")) {
					message = context.getString(R.string.alert_malicious_app_downloaded);
				}
				else {
					message = context.getString(R.string.alert_malicious_app);
				}
				break;
			case PROXY_CHANGE:
				message = context.getString(R.string.alert_proxy_change);
				break;
			case GATEWAY_CHANGE:
				message = context.getString(R.string.alert_gateway_changed);
				break;
			case DNS_CHANGE:
				message = context.getString(R.string.alert_dns_change);
				break;
			case ACCESS_POINT_CHANGE:
				message = context.getString(R.string.alert_access_point_change);
				break;
			case FILES_SYSTEM_CHANGED:
				message = context.getString(R.string.alert_file_system_changed);
				break;
			case NETWORK_HANDOFF:
				message = context.getString(R.string.alert_network_handoff);
				break;
			case SYSTEM_TAMPERING:
				message = context.getString(R.string.alert_system_tampering);
				break;
			case ROGUE_ACCESS_POINT:
				message = context.getString(R.string.alert_rogue_access_point);
				break;
			case ROGUE_ACCESS_POINT_NEARBY:
				message = context.getString(R.string.alert_rogue_access_point_nearby);
				break;
			case DEVICE_ROOTED:
				message = context.getString(R.string.alert_jailbroken);
				break;
			case DAEMON_ANOMALY:
				message = context.getString(R.string.alert_daemon_anomaly);
				break;
			case INTERNAL_NETWORK_ACCESS:
				message = context.getString(R.string.alert_internal_network_access);
				break;
			case KERNEL_ANOMALY:
				message = context.getString(R.string.alert_kernel_anomaly);
				break;
			case SUSPICIOUS_ROOT_PROCESS:
				message = context.getString(R.string.alert_suspicious_root_process);
				break;
			case SUSPICIOUS_NETWORK_CONNECTION:
				message = context.getString(R.string.alert_suspicious_network_connection);
				break;
			case FINGERPRINT_MISMATCH:
				message = context.getString(R.string.alert_fingerprint_mismatch);
				break;
			case UNSECURED_WIFI_NETWORK:
				message = context.getString(R.string.alert_unsecured_wifi_network);
				break;
			case CAPTIVE_PORTAL:
				message = context.getString(R.string.alert_captive_portal);
				break;
			case BLUEBORNE_VULNERABLE:
				message = context.getString(R.string.alert_blueborne);
				break;
			case MALICIOUS_WEBSITE:
				message = context.getString(R.string.alert_malicious_website);
				break;
			case GOOGLE_PLAY_PROTECT_DISABLED:
				message = context.getString(R.string.alert_verify_apps_disabled);
				break;
			case MALICIOUS_WEBSITE_OPENED:
				message = context.getString(R.string.alert_malicious_website_opened);
				break;
			case ACCESSED_BLOCKED_DOMAIN:
				message = context.getString(R.string.alert_access_blocked_domain);
				break;
			case ZIPS_NOT_RUNNING_ON_CONTAINER:
				message = context.getString(R.string.alert_zips_not_running_on_container);
				break;
			case TLS_DOWNGRADE:
				message = context.getString(R.string.alert_zips_tls_downgrade);
				break;
			case ANDROID_BASIC_INTEGRITY:
				message = context.getString(R.string.alert_android_integrity);
				break;
			case ANDROID_COMPATIBILITY_TESTING:
				message = context.getString(R.string.alert_android_compatibility);
				break;
			case DEVELOPER_OPTIONS_ON:
				message = context.getString(R.string.alert_developer_mode_on);
				break;
			case SIDELOADED_APP:
				message = context.getString(R.string.alert_sideloaded_app);
				break;
			case USB_DEBUGGING_ON:
				message = context.getString(R.string.alert_usb_debugging_on);
				break;
			case UNKNOWN_SOURCES_ON:
				message = context.getString(R.string.alert_unknown_sources);
				break;
			case ENCRYPTION_NOT_ENABLED:
				message = context.getString(R.string.alert_encryption_not_enabled);
				break;
			case PASSCODE_NOT_ENABLED:
				message = context.getString(R.string.alert_passcode_not_enabled);
				break;
			case STAGEFRIGHT_VULNERABLE:
				message = context.getString(R.string.alert_stagefright_vulnerable);
				break;
			case ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED:
				message = context.getString(R.string.alert_adb_verify_disabled);
				break;
			case OVER_THE_AIR_UPDATES_DISABLED:
				message = context.getString(R.string.alert_ota_update_disabled);
				break;
			case ALWAYS_ON_VPN_APP_SET:
				message = context.getString(R.string.alert_always_on_vpn_app_set);
				break;
			case ANDROID_NOT_UPDATED:
				message = context.getString(R.string.alert_android_not_updated);
				break;
			case VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION:
				message = context.getString(R.string.alert_android_not_updated_unupgradable);
				break;
		}
    		
		// Reached for any type the switch does not list; callers must handle a null Spanned.
		if(message == null) {
	    	return null;
	    }
		
		return renderHtml(threat, message);
	
	}
	
	/**
	 * Placeholders are filled before parsing, so tokens are replaced in the raw string and the
	 * substituted values become part of the HTML that fromHtml reads.
	 */
	public static Spanned renderHtml(Threat threat, String text) {
		return Html.fromHtml(fillPlaceholders(threat, text));
	}

	/**
	 * Longer detail text, found the same way as in buildAlert. Scans map to detail_wifi_scan, and
	 * the three malicious-app types share one string with no DOWNLOADED split, so getMalwareSource
	 * is not read here.
	 */
	public static Spanned buildDetail(Threat threat) {
		Context context = ZDetection2.getAppContext();
		if(context == null) {
    	    return null;
    	}
    	String message = null;
    	switch(threat.getThreatType()) {
			case OUT_OF_COMPLIANCE_APP:
				message = context.getString(R.string.detail_out_of_compliance_app);
				break;
			case DEVICE_ADMIN_ENABLED_APP:
				message = context.getString(R.string.detail_device_admin_enabled);
				break;
			case ACCESSIBILITY_ENABLED_APP:
				message = context.getString(R.string.detail_accessibility_app_enabled);
				break;
			case SYN_SCAN:
			case ARP_SCAN:
			case IP_SCAN:
			case UDP_SCAN:
			case TCP_SCAN:
			case TCP_SCAN6:
			case UDP_SCAN6:
			case IP_SCAN6:
				message = context.getString(R.string.detail_wifi_scan);
				break;
				
			case ARP_MITM:
			case ICMP_REDIR_MITM:
			case SSL_STRIP:
			case TRAFFIC_TAMPERING:
			case SSL_MITM:
				message = context.getString(R.string.detail_mitm);
				break;
			case ABNORMAL_PROCESS_ACTIVITY:
				message = context.getString(R.string.detail_abnormal_process_activity);
				break;
			case RUNNING_AS_ROOT:
				message = context.getString(R.string.detail_eop);
				break;
			case APK_SUSPECTED:
			case COGITO_APK_DETECTION:
			case SUSPICIOUS_IPA:
				message = context.getString(R.string.detail_malicious_app);
				break;
			case PROXY_CHANGE:
				message = context.getString(R.string.detail_proxy_change);
				break;
			case GATEWAY_CHANGE:
				message = context.getString(R.string.detail_gateway_changed);
				break;
			case DNS_CHANGE:
				message = context.getString(R.string.detail_dns_change);
				break;
			case ACCESS_POINT_CHANGE:
				message = context.getString(R.string.detail_access_point_change);
				break;
			case FILES_SYSTEM_CHANGED:
				message = context.getString(R.string.detail_file_system_changed);
				break;
			case NETWORK_HANDOFF:
				message = context.getString(R.string.detail_network_handoff);
				break;
			case SYSTEM_TAMPERING:
				message = context.getString(R.string.detail_system_tampering);
				break;
			case ROGUE_ACCESS_POINT:
				message = context.getString(R.string.detail_rogue_access_point);
				break;
			case ROGUE_ACCESS_POINT_NEARBY:
				message = context.getString(R.string.detail_rogue_access_point_nearby);
				break;
			case DEVICE_ROOTED:
				message = context.getString(R.string.detail_jailbreak);
				break;
			case DAEMON_ANOMALY:
				message = context.getString(R.string.detail_daemon_anomaly);
				break;
			// DANGERZONE_CONNECTED and DANGERZONE_NEARBY have detail text but no alert text.
			case DANGERZONE_CONNECTED:
				message = context.getString(R.string.detail_dangerzone_connected);
				break;
			case DANGERZONE_NEARBY:
				message = context.getString(R.string.detail_dangerzone_nearby);
				break;
			case INTERNAL_NETWORK_ACCESS:
				message = context.getString(R.string.detail_internal_network_access);
				break;
			case KERNEL_ANOMALY:
				message = context.getString(R.string.detail_kernel_anomaly);
				break;
			case SUSPICIOUS_ROOT_PROCESS:
				message = context.getString(R.string.detail_suspicious_root_process);
				break;
			case SUSPICIOUS_NETWORK_CONNECTION:
				message = context.getString(R.string.detail_suspicious_network_connection);
				break;
			case FINGERPRINT_MISMATCH:
				message = context.getString(R.string.detail_fingerprint_mismatch);
				break;
			case UNSECURED_WIFI_NETWORK:
				message = context.getString(R.string.detail_unsecured_wifi_network);
				break;
			case CAPTIVE_PORTAL:
				message = context.getString(R.string.detail_captive_portal);
				break;
			case BLUEBORNE_VULNERABLE:
				message = context.getString(R.string.detail_blueborne);
				break;
			case MALICIOUS_WEBSITE:
				message = context.getString(R.string.detail_malicious_website);
				break;
			case GOOGLE_PLAY_PROTECT_DISABLED:
				message = context.getString(R.string.detail_verify_apps_disabled);
				break;
			case MALICIOUS_WEBSITE_OPENED:
				message = context.getString(R.string.detail_malicious_website_opened);
				break;
			case ACCESSED_BLOCKED_DOMAIN:
				message = context.getString(R.string.detail_access_blocked_domain);
				break;
			case ZIPS_NOT_RUNNING_ON_CONTAINER:
				message = context.getString(R.string.detail_zips_not_running_on_container);
				break;
			case TLS_DOWNGRADE:
				message = context.getString(R.string.detail_zips_tls_downgrade);
				break;
			case ANDROID_BASIC_INTEGRITY:
				message = context.getString(R.string.detail_android_integrity);
				break;
			case ANDROID_COMPATIBILITY_TESTING:
				message = context.getString(R.string.detail_android_compatibility);
				break;
			case DEVELOPER_OPTIONS_ON:
				message = context.getString(R.string.detail_developer_mode_on);
				break;
			case SIDELOADED_APP:
				message = context.getString(R.string.detail_sideloaded_app);
				break;
			case USB_DEBUGGING_ON:
				message = context.getString(R.string.detail_usb_debugging_on);
				break;
			case UNKNOWN_SOURCES_ON:
				message = context.getString(R.string.detail_unknown_sources);
				break;
			case ENCRYPTION_NOT_ENABLED:
				message = context.getString(R.string.detail_encryption_not_enabled);
				break;
			case PASSCODE_NOT_ENABLED:
				message = context.getString(R.string.detail_passcode_not_enabled);
				break;
			case STAGEFRIGHT_VULNERABLE:
				message = context.getString(R.string.detail_stagefright_vulnerable);
				break;
			case ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED:
				message = context.getString(R.string.detail_adb_verify_disabled);
				break;
			case OVER_THE_AIR_UPDATES_DISABLED:
				message = context.getString(R.string.detail_ota_update_disabled);
				break;
			case ALWAYS_ON_VPN_APP_SET:
				message = context.getString(R.string.detail_always_on_vpn_app_set);
				break;
			// TEST_THREAT_ROGUE_SSL likewise appears only in this switch.
			case TEST_THREAT_ROGUE_SSL:
				message = context.getString(R.string.detail_fake_ssl);
				break;
		}
    		
		// Same null contract as buildAlert: an unlisted type gives no text.
		if(message == null) {
	    	return null;
	    }
	    return renderHtml(threat, message);
    }
	
    /**
     * Runs a fixed series of String.replace calls, each swapping every occurrence of one token for
     * a value from the threat or the app. Each step checks contains first, so a getter is called
     * only when its token is present; if that getter returns null, replace throws
     * NullPointerException.
     */
    public static String fillPlaceholders(Threat m, String text) {
		// Replace placeholders with actual event items
    	Context context = ZDetection2.getAppContext();
    	// Starts empty so that, if the context is null or the lookup fails, the [ziap_name] and
    	// zIPS steps still have a value; the catch below absorbs the NullPointerException a null
    	// context would cause.
    	String appName = "";
		try {
			appName = context.getString(R.string.app_name);
		}
		catch (Exception e) {}
		// Names are joined with " and ": ["A", "B", "C"] gives "A and B and C". For any other
		// threat type, or an empty list, the token becomes the empty string.
		if (text.contains("[ooc_policy_names]")) {
        	StringBuilder compliancePolicyNames = new StringBuilder();
    		if (m.getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP) {
    			// build up policy name string
    			for (String policyName: m.getOocPolicyNames()) {
    				if (compliancePolicyNames.length() > 0) {
    					compliancePolicyNames.append(" and ");
    				}
    				compliancePolicyNames.append(policyName);
    			}
    		}
    		text = text.replace("[ooc_policy_names]", compliancePolicyNames.toString());
    	}
    	
    	// Only APK_SUSPECTED gets this token filled; for COGITO_APK_DETECTION or SUSPICIOUS_IPA it
    	// stays in the text as written.
    	if ((m.getThreatType() == ThreatType.APK_SUSPECTED)) {
    		if (text.contains("[malware_classification]")) {
    			// Picks the family with the highest score. The test is strictly greater, so ties
    			// keep the earlier entry and scores of 0.0 or below are never picked: scores 0.4,
    			// 0.9, 0.9 for families A, B, C give B, while all-zero scores leave the name
    			// empty.
    			double maxScore = 0.0;
    			String classificationName = "";
    			
    			for (MalwareClassification classification: m.getMalwareClassifications()) {
    				double classificationScore = classification.getScore();
    				if (classificationScore > maxScore) {
    					maxScore = classificationScore;
    					// name() gives the enum constant as declared, not a localized label.
    					classificationName = classification.getFamily().name();
    				}   				
    			}
    			
    			text = text.replace("[malware_classification]", classificationName);
	    	}
    	}
    	
    	if (text.contains("[ziap_name]")) {
    		text = text.replace("[ziap_name]", appName);
    	}
    	
    	// A case-sensitive literal replace, so "ZIPS" or "zips" stay as they are. It runs before
    	// threat values are substituted, so "zIPS" inside, for example, an SSID is left untouched.
    	if (text.contains("zIPS")) {
    		text = text.replace("zIPS", appName);
    	}
    	
    	if (text.contains("[wifi_ssid]")) {
    		text = text.replace("[wifi_ssid]", m.getSSID());
    	}
    	
    	if (text.contains("[date]")) {
    		// Date takes milliseconds since the epoch, and toString formats them in the device's
    		// default time zone rather than a localized pattern.
    		text = text.replace("[date]", new Date(m.getAttackTime()).toString());
    	}
    	
    	if (text.contains("[ip]")) {
    		// The choice depends on threatInternalId compared with the numbers of
    		// ZipsZcloud.threat_type constants, not on getThreatType: gateway, DNS and proxy
    		// changes show the configured address after the change, and every other type shows the
    		// attacker's.
    		if (m.threatInternalId == ZipsZcloud.threat_type.GATEWAY_CHANGE.getNumber() ||
    				m.threatInternalId == ZipsZcloud.threat_type.DNS_CHANGE.getNumber() || 
    				m.threatInternalId == ZipsZcloud.threat_type.PROXY_CHANGE.getNumber()) {
    			text = text.replace("[ip]", m.getConfIpAfter());
    		}
    		else {
    			text = text.replace("[ip]", m.getAttackerIP());
    		}
    	}
    	if (text.contains("[system_process_name]")) {
    		text = text.replace("[system_process_name]", m.getProcessName());
    	}
    	
    	if (text.contains("[app_name]")) {
    		text = text.replace("[app_name]", m.getAppName());
    	}
    	
    	if (text.contains("[os_version]")) {
    		text = text.replace("[os_version]", m.getOsVersion());
    		// An empty version would leave an empty pair of brackets, so every "()" in the text is
    		// removed, not just the one around the version: "Android ([os_version])" becomes
    		// "Android ".
    		if (TextUtils.isEmpty(m.getOsVersion())) {
    			text = text.replace("()", "");
    		}
    	}  	
    	
    	if (text.contains("[host_app_name]")) {
    		// Reads the label the package manager shows for this app. If that throws, the token
    		// gets appName, which still holds app_name or the empty string; reassigning appName
    		// here cannot affect the [ziap_name] and zIPS steps, which have already run.
    		try {
    			PackageManager pm = context.getPackageManager();
    			ApplicationInfo ai = context.getApplicationInfo();
    			appName = ai.loadLabel(pm).toString();
    			text = text.replace("[host_app_name]", appName);
    		}
    		catch(Exception e) {
    			text = text.replace("[host_app_name]", appName);
    		}
    	} 
    	
    	// The remaining tokens map one to one onto threat getters; [sideloaded_package] takes the
    	// threat's package name.
    	if (text.contains("[malicious_url]")) {
    		text = text.replace("[malicious_url]", m.getMaliciousUrl());
    	}
    	
    	if (text.contains("[nearby_ssids]")) {
    		text = text.replace("[nearby_ssids]", m.getDangerZoneNearbyNetwork());
    	}
    	
    	if (text.contains("[blocked_domain]")) {
    		text = text.replace("[blocked_domain]", m.getBlockedDomain());
    	}
    	
    	if (text.contains("[sideloaded_developer]")) {
    		text = text.replace("[sideloaded_developer]", m.getSideloadedAppDeveloper());
    	}
    	
    	if (text.contains("[sideloaded_app]")) {
    		text = text.replace("[sideloaded_app]", m.getSideloadedAppName());
    	}

		if (text.contains("[sideloaded_package]")) {
			text = text.replace("[sideloaded_package]", m.getPackageName());
		}
    	
    	return text;
    }
}
