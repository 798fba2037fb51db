/*
 * Applies a threat response policy update from the cloud, in a fixed order. Feature flags are
 * reset and re-enabled, and the config store takes the whole update. The SafetyNet and Knox keys
 * are stored, and the response list decides which permissions to request. The danger zone URL and
 * customer name are saved. Per-threat collection flags are applied, and stored threats of types
 * whose collection is off are removed. Last, a cloud stop is scheduled. Results live in
 * StatsStore, FeatureFlags and the other stores it calls, not in fields.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.ZipsCommandHandler;
import com.prinevia.alerts.FeatureFlags;
import com.prinevia.cloud.CloudManager;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.threat.checks.SafetyNetChecker;
import com.prinevia.logging.Logger;
import com.prinevia.logging.PermissionChecker2;
import com.prinevia.logging.StatsStore;
import com.prinevia.logging.ZDetectionUrls;
import com.prinevia.license.Constants;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class ThreatResponseCommand implements ZipsCommandHandler
{


	/**
	 * Logs each threat type with its severity and collect flag, sorted by enum name through the
	 * TreeMap rather than in declaration order.
	 */
	private void logThreatTypes(Context context)
	{
		TreeMap<String, ThreatType> sortedTypes = new TreeMap<String, ThreatType>();


		for (ThreatType threatType : ThreatType.values())
		{
			sortedTypes.put(threatType.name(), threatType);
		}


		log("ThreatTypes and values:");
		for (Map.Entry<String, ThreatType> entry : sortedTypes.entrySet())
		{
			log(entry.getKey() + ": severity=" + ZDetection2.getSeverity(entry.getValue()) + " collect=" + StatsStore.getInstance(context).isCollectEnabled(entry.getValue()));
		}

	}



	private void applyTrmUpdate(Context context, ZipsZcloud.TRMUpdate trmUpdate)
	{
		// Only entries that carry an explicit collect flag are acted on; an entry without one
		// leaves every setting for its type unchanged.
		log("checkThreatCollectionList: bundled=" + trmUpdate.getBundledTrm());

		List<ZipsZcloud.ThreatCollect> collectList = trmUpdate.getThreatCollectList();
		// Both maps are keyed by threat number, so a type listed twice with the same flag keeps
		// only its last entry, and both are walked in ascending number order. A type listed once
		// as true and once as false lands in both maps. Because the disable loop runs second, its
		// COLLECT_ flag ends false and its threats are deleted.
		TreeMap<Integer, ZipsZcloud.ThreatCollect> enableCollect = new TreeMap<>();
		TreeMap<Integer, ZipsZcloud.ThreatCollect> disableCollect = new TreeMap<>();


		for (ZipsZcloud.ThreatCollect threatCollect : collectList)
		{
			ZipsZcloud.threat_type threatType = threatCollect.getThreat();
			if (threatCollect.hasCollect())
			{
				if (threatCollect.getCollect())
				{
					enableCollect.put(threatType.getNumber(), threatCollect);
				}
				else
				{
					disableCollect.put(threatType.getNumber(), threatCollect);
				}

				// These side settings follow list order. Example: DANGERZONE_NEARBY listed as
				// false then true leaves proximity mode on, while its COLLECT_ flag ends false.
				if (threatType == ZipsZcloud.threat_type.DANGERZONE_CONNECTED)
				{
					DangerZoneController dangerZoneController = ZDetection.getDangerZoneController(context);
					dangerZoneController.setRequestConnectMode(threatCollect.getCollect());
				}
				else if (threatType == ZipsZcloud.threat_type.DANGERZONE_NEARBY)
				{
					DangerZoneController dangerZoneController = ZDetection.getDangerZoneController(context);
					dangerZoneController.setRequestProximityMode(threatCollect.getCollect());
				}
				else if (threatType == ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY)
				{
					StatsStore.setBooleanStat("STAT_ROGUE_ACCESS_NEARBY_ENABLED", threatCollect.getCollect());
				}
				else if (threatType == ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE)
				{
					StatsStore.setBooleanStat("STAT_BLUEBORNE_ENABLED", threatCollect.getCollect());
				}
				else if (threatType == ZipsZcloud.threat_type.ANDROID_NOT_UPDATED)
				{
					StatsStore.setBooleanStat("STAT_ANDROID_NOT_UPDATED_ENABLED", threatCollect.getCollect());
				}
				else if (threatType == ZipsZcloud.threat_type.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION)
				{
					StatsStore.setBooleanStat("STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED", threatCollect.getCollect());
				}
				else if (threatType == ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED)
				{
					StatsStore.setBooleanStat("STAT_VERIFY_APPS_ENABLED", threatCollect.getCollect());
				}

			}
		}


		log("\tEnabled threats collection:");
		for (Map.Entry<Integer, ZipsZcloud.ThreatCollect> entry : enableCollect.entrySet())
		{
			ZipsZcloud.ThreatCollect threatCollect = entry.getValue();
			ZipsZcloud.threat_type threatType = threatCollect.getThreat();
			log("\t\t" + threatType.getNumber() + " : " + threatType.name());
			// Each type is stored as a boolean named COLLECT_ plus its number, for example
			// COLLECT_5 for a type numbered 5.
			StatsStore.setBooleanStat("COLLECT_" + threatCollect.getThreat().getNumber(), true);
		}

		log("\tDisabled threats collection:");
		for (Map.Entry<Integer, ZipsZcloud.ThreatCollect> entry : disableCollect.entrySet())
		{
			ZipsZcloud.ThreatCollect threatCollect = entry.getValue();
			ZipsZcloud.threat_type threatType = threatCollect.getThreat();
			log("\t\t" + threatType.getNumber() + " : " + threatType.name());
			StatsStore.setBooleanStat("COLLECT_" + threatCollect.getThreat().getNumber(), false);

			// Turning collection off also clears stored threats of that type; each is marked
			// mitigated and then deleted.
			for (Threat threat : ThreatUtil.getAllThreats(ThreatType.getThreatType(threatType.getNumber())))
			{
				threat.setMitigated(context);
				ThreatUtil.deleteThreat(context, threat);
			}
		}

		// The malware timestamps are reset to 0 only when both APK_SUSPECTED and SIDELOADED_APP
		// collection are off, as read back from StatsStore after the writes above.
		if (!StatsStore.getInstance(context).isCollectEnabled(ThreatType.APK_SUSPECTED) && !StatsStore.getInstance(context).isCollectEnabled(ThreatType.SIDELOADED_APP))
		{
			StatsStore.setLongStat("STAT_MALWARE_START", 0L);
			StatsStore.setLongStat("STAT_MALWARE_DATE", 0L);
		}


	}

	/**
	 * Scans every response type across all threats. Any one of the ten KNOX_ types sets
	 * knoxRequired and NETWORK_SINKHOLE sets vpnServiceRequired, so a single match anywhere is
	 * enough.
	 */
	private void applyResponseList(Context context, List<ZipsZcloud.ThreatResponse> responseList)
	{
		log("initializeResponseList()");
		boolean knoxRequired = false;
		boolean vpnServiceRequired = false;

		for (ZipsZcloud.ThreatResponse threatResponse : responseList)
		{
			log("\t\tResponse for threat: " + threatResponse.getThreat());

			for (ZipsZcloud.response_type responseType : threatResponse.getResponsesList())
			{
				log("\t\t\tResponse Type: " + responseType);

				if ((responseType == ZipsZcloud.response_type.KNOX_ACTION_NETWORK) ||
						(responseType == ZipsZcloud.response_type.KNOX_BLOCK_ALL_NETWORK) ||
						(responseType == ZipsZcloud.response_type.KNOX_BLOCK_APP) ||
						(responseType == ZipsZcloud.response_type.KNOX_BLOCK_BLUETOOTH) ||
						(responseType == ZipsZcloud.response_type.KNOX_BLOCK_CELLULAR_DATA) ||
						(responseType == ZipsZcloud.response_type.KNOX_BLOCK_PHONECALLS) ||
						(responseType == ZipsZcloud.response_type.KNOX_BLOCK_SMS) ||
						(responseType == ZipsZcloud.response_type.KNOX_BLOCK_WIFI_SSID) ||
						(responseType == ZipsZcloud.response_type.KNOX_DISABLE_APP) ||
						(responseType == ZipsZcloud.response_type.KNOX_UNINSTALL_APP))
				{
					knoxRequired = true;

				}
				else if (responseType == ZipsZcloud.response_type.NETWORK_SINKHOLE)
				{
					vpnServiceRequired = true;
				}
			}

		}

		List<String> permissions = new ArrayList<String>();

		if (knoxRequired)
		{
			if (KnoxManager.isApiAvailable())
			{
				log("\tFound Knox Action and this is a Knox device. Adding permissions.");
				PermissionChecker2 permissionChecker = new PermissionChecker2(context, false);
				int knoxPermissionRequestCount = permissionChecker.getPermissionRequestCount("prinevia.mock.permission.knox");
				// The two Knox permissions are added only when getPermissionRequestCount returns
				// zero or less for the knox permission.
				if (knoxPermissionRequestCount <= 0)
				{
					permissions.add("prinevia.mock.permission.deviceadmin");
					permissions.add("prinevia.mock.permission.knox");
				}

			}
			else
			{
				log("\tFound Knox Action and this is NOT Knox device. Ignoring permissions.");
			}

		}


		if (vpnServiceRequired)
		{
			log("\tVPN Service is required...");
			permissions.add("prinevia.mock.permission.localvpn");
		}
		// Written on every update, so a policy without NETWORK_SINKHOLE resets it to false.
		StatsStore.setBooleanStat("STAT_VPN_IN_TRM_RESPONSE", vpnServiceRequired);

		// All gathered permissions are requested in one call, and none when the list is empty.
		if (!permissions.isEmpty())
		{
			ZDetection2.requestPermissions(permissions.toArray(new String[]{}));
		}


	}

	private static void log(String s)
	{
		Logger.logInfo("SetTRM: " + s);
	}


	/**
	 * Every feature is first written false. Only listed features with a known mapping are then
	 * written true, and the editor is committed once at the end. An empty list turns all features
	 * off, and unmapped values are skipped by continue.
	 */
	private void applySupportedFeatures(List<ZipsZcloud.SupportedFeatures> supportedFeatures)
	{

		log("setSupportedFeatures: size=" + supportedFeatures.size());
		ZDetection2.logMessage(ZLogLevel.DEBUG, "Supported Features: " + supportedFeatures.size());


		SharedPreferences.Editor editor = FeatureFlags.getEditor();

		FeatureFlags.putAllFeatures(editor, false);

		for (ZipsZcloud.SupportedFeatures supportedFeature : supportedFeatures)
		{
			log("\tEnabling: " + supportedFeature.name());
			ZDetection2.logMessage(ZLogLevel.DEBUG, "Enabling: " + supportedFeature.name());

			FeatureFlags.Feature feature;

			if (supportedFeature == ZipsZcloud.SupportedFeatures.VULNERABLE_OS)
			{
				feature = FeatureFlags.Feature.VULNERABLE_OS;
			}
			else if (supportedFeature == ZipsZcloud.SupportedFeatures.COMBINED_WHITELIST_BLACKLIST)
			{
				feature = FeatureFlags.Feature.COMBINED_WHITE_BLACKLIST;
			}
			else if (supportedFeature == ZipsZcloud.SupportedFeatures.BLUEBORNE_VULNERABLE_SUPPORT)
			{
				feature = FeatureFlags.Feature.VULNERABLE_BLUEBORNE;
			}
			else if (supportedFeature == ZipsZcloud.SupportedFeatures.MALWARE_FILTER_SCAN_SUPPORT)
			{
				feature = FeatureFlags.Feature.FILTER_SCAN;
			}
			else if (supportedFeature == ZipsZcloud.SupportedFeatures.CONSOLIDATED_MITIGATIONS)
			{
				feature = FeatureFlags.Feature.CONSOLIDATED_MITIGATIONS;
			}
			else
			{
				continue;
			}
			FeatureFlags.putFeature(editor, feature, true);

		}


		FeatureFlags.commitEdits(editor);

	}

	@Override
	public ZipsZcloud.zips_command_names getCommandName()
	{
		return ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE;
	}

	@Override
	public void handleCommand(Context context, ZipsZcloud.zIPSCommand command, String factoryKey)
	{

		log("handle()");
		log("\tCalling ThreatResponseManager.updateTRM(...)");
		ZDetection2.logMessage(ZLogLevel.DEBUG, "Loaded TRM: bundled=" + command.getTrmUpdate().getBundledTrm());
		applySupportedFeatures(command.getTrmUpdate().getSupportedFeaturesList());

		// Receives the whole TRMUpdate before the steps below read single fields from it.
		ZDetection2.getConfigStore().applyUpdate(command.getTrmUpdate());

		String junkAndromeda = command.getTrmUpdate().getAndroidApiKey();
		SafetyNetChecker.setApiKey(context, junkAndromeda);


		String jsonKnox = command.getTrmUpdate().getKnoxLicenseKey();
		KnoxManager.storeApiKey(context, jsonKnox);

		applyResponseList(context, command.getTrmUpdate().getThreatResponsesList());

		if (!TextUtils.isEmpty(command.getTrmUpdate().getDangerZoneUrl()))
		{
			ZDetectionUrls.setUrl("STAT_DANGERZONE_URL", command.getTrmUpdate().getDangerZoneUrl());
		}

		// Any exception while reading or storing the customer name is logged at info level and
		// does not stop the remaining steps.
		try{
			StatsStore.setStringStat("STAT_CUSTOMER_NAME", command.getTrmUpdate().getCustomerInfo().getName());
			log("Updated customer name: "+command.getTrmUpdate().getCustomerInfo().getName());
		}catch(Exception e){
			Logger.logInfoException("No customer name set in TRM",e);
		}

		applyTrmUpdate(context, command.getTrmUpdate());


		// A bundled TRM does not count as a download, so the download date changes only for
		// non-bundled updates.
		if (!command.getTrmUpdate().getBundledTrm())
		{
			StatsStore.setLongStat("STAT_TRM_DOWNLOAD_DATE", System.currentTimeMillis());
		}

		// Schedules the cloud manager to stop after 30 seconds, passed as 30000 ms.
		CloudManager.getInstance().scheduleStop(TimeUnit.SECONDS.toMillis(30L));

		// Threat types are logged only when Constants.defaultFlag is false.
		if(!Constants.defaultFlag){
			logThreatTypes(context);
		}
	}

}
