/*
 * Applies app settings sent by the cloud. These cover the detection engine on/off state (marked as
 * set by the server) and the danger zone switch, with its location permission and controller start
 * or stop. They also cover the Cogito enable flag and threshold, and the danger zone and site
 * insight URL prefixes. Each URL is stored only when non-empty, so an empty value keeps the
 * previous one. setDetectionStateConfig is public and takes a fromServer flag, so a change can
 * also be recorded with fromServer false.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.ZipsCommandHandler;
import com.prinevia.InstanceHolder;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.logging.ZDetectionUrls;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class UpdateAppSettingsCommand implements ZipsCommandHandler
{
	/**
	 * The enabled flag is stored first. Enabling also sets STAT_LOCATION_REQUIRED and requests
	 * fine location, while disabling leaves that flag as it was.
	 */
	private void setDangerZoneConfig(Context context, ZipsZcloud.zCommandUpdateAppSettings settings)
	{
		log("\tsetDangerZoneConfig: " + settings.getDangerzoneEnabled());


		StatsStore.setBooleanStat("STAT_DANGERZONE_ENABLED", settings.getDangerzoneEnabled());
		if (settings.getDangerzoneEnabled())
		{
			StatsStore.setBooleanStat("STAT_LOCATION_REQUIRED", true);
			ZDetection2.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
		}



		DangerZoneController dangerZoneController = ZDetection.getDangerZoneController(context);

		// With a null controller neither start nor stop runs, but the stored flag above has
		// already changed.
		if (dangerZoneController != null)
		{
			if (settings.getDangerzoneEnabled())
			{
				dangerZoneController.start();
			}
			else
			{
				dangerZoneController.stop();
			}
		}
		else
		{
			log("\tDangerZoneController - can't start or stop now.");
		}
	}

	private void setCogitoConfig(ZipsZcloud.zCommandUpdateAppSettings settings)
	{
		log("\tsetCogitoConfig: ");
		log("\t\tEnabled=" + settings.getCogitoEnabled());
		log("\t\tThreshold=" + settings.getCogitoThreshold());

		StatsStore.setBooleanStat("STAT_COGITO_ENABLED", settings.getCogitoEnabled());
		StatsStore.setFloatStat("STAT_COGITO_THRESHOLD", settings.getCogitoThreshold());

	}

	private static void log(String s)
	{
		Logger.logInfo("UpdateAppSettings: " + s);
	}

	@Override
	public ZipsZcloud.zips_command_names getCommandName()
	{
		return ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS;
	}

	@Override
	public void handleCommand(Context context, ZipsZcloud.zIPSCommand command, String factoryKey)
	{

		ZipsZcloud.zCommandUpdateAppSettings settings = command.getUpdateAppSettings();

		log("handle()");


		// Called with fromServer true, so DETECTION_MODIFIED_FROM is written as 0.
		setDetectionStateConfig(context, settings.getDetectionEngineState(), true);
		setDangerZoneConfig(context, settings);
		setCogitoConfig(settings);

		if (!TextUtils.isEmpty(settings.getDangerZonePrefixUrl()))
		{
			ZDetectionUrls.setUrl("STAT_DANGERZONE_URL", settings.getDangerZonePrefixUrl());
		}
		else
		{
			log("\tDangerZone url is empty");
		}

		if (!TextUtils.isEmpty(settings.getSiteInsightPrefixUrl()))
		{
			ZDetectionUrls.setUrl("STAT_SITEINSIGHT_URL", settings.getSiteInsightPrefixUrl());
		}
		else
		{
			log("\tSite Insight url is empty");
		}

	}


	/**
	 * Writes two settings rows through InstanceHolder's update call, each addressed by appending
	 * the config's text key to the settings URI. The engine state is stored as 1 or 0.
	 * DETECTION_MODIFIED_FROM uses the opposite sense of fromServer. Example: a server update
	 * enabling the engine writes 1 then 0, and a local disable writes 0 then 1.
	 */
	public void setDetectionStateConfig(Context context, boolean state, boolean fromServer)
	{
		log("\tsetDetectionStateConfig: enabled=" + state + "\tfromServer=" + fromServer);

		ContentValues values = new ContentValues();
		if (state)
		{
			values.put("value", 1);
		}
		else
		{
			values.put("value", 0);
		}


		Uri updateUri = ZDetectionProvider.getSettingsUri(context).buildUpon().appendPath(ZConfigs.DETECTION_ENGINE_STATE.getTextKey()).build();
		InstanceHolder.getInstance().withContext(context).update(updateUri, values, null);


		ContentValues values2 = new ContentValues();
		if (fromServer)
		{
			values2.put("value", 0);
		}
		else
		{
			values2.put("value", 1);
		}


		Uri updateModified = ZDetectionProvider.getSettingsUri(context).buildUpon().appendPath(ZConfigs.DETECTION_MODIFIED_FROM.getTextKey()).build();
		InstanceHolder.getInstance().withContext(context).update(updateModified, values2, null);

	}


}
