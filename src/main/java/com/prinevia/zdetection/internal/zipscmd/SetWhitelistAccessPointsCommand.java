/*
 * Handles the access-point whitelist command. It records the update time, then walks every stored
 * network threat. Each threat that now matches the whitelist by BSSID, SSID and threat type is
 * marked mitigated and deleted. The handler keeps no state of its own.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.ZipsCommandHandler;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class SetWhitelistAccessPointsCommand implements ZipsCommandHandler
{

	private static void log(String s)
	{
		Logger.logInfo("SetWhitelistAccessPoints: " + s);
	}


	@Override
	public ZipsZcloud.zips_command_names getCommandName()
	{
		return ZipsZcloud.zips_command_names.COMMAND_WHITELIST_ACCESS_POINTS;
	}

	@Override
	public void handleCommand(Context context, ZipsZcloud.zIPSCommand command, String factoryKey)
	{
		log("handle()");

		StatsStore.setLongStat("STAT_AP_WHITELIST_UPDATE_DATE", System.currentTimeMillis());

		for (Threat threatObj : ThreatUtil.getAllNetworkThreats())
		{
			// The cast relies on getAllNetworkThreats returning db-model threats.
			com.prinevia.zdetection.db.model.Threat threat = (com.prinevia.zdetection.db.model.Threat) threatObj;
			String bssid = "";
			// Outside a personal profile the BSSID stays empty, so the whitelist check gets only
			// SSID and type.
			if (ZDetection2.isPersonalProfile())
			{
				bssid = threat.getBSSID();
			}

			String ssid = threat.getSSID();
			int type = threat.getThreatType().getValue();

			log("Threat - " + threat.getThreatUUID());
			log("\tbssid:" + bssid);
			log("\tssid:" + ssid);
			log("\ttype:" + threatObj);

			if (Zips.isNetworkWhitelisted(bssid, ssid, type))
			{
				log("\t\tWhitelisted. Mitigating. Removing.");
				// The threat is marked mitigated and then deleted, the same pair of calls
				// ThreatResponseCommand makes when collection of a type is turned off.
				threat.setMitigated(context);
				ThreatUtil.deleteThreat(context, threat);
			}

		}
	}

}
