/*
 * Stores the phishing policy from a cloud command as boolean stats and logs the stored values
 * back. If the VPN service is running, it asks the service to reload its sinkhole settings, the
 * same reload SinkholeSettingsWriter triggers.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.ZipsCommandHandler;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class UpdatePhishingPolicyCommand implements ZipsCommandHandler
{
	private static void log(String s)
	{
		Logger.logInfo("UpdatePhishingPolicy: " + s);
	}

	@Override
	public ZipsZcloud.zips_command_names getCommandName()
	{
		return ZipsZcloud.zips_command_names.COMMAND_UPDATE_PHISHING_POLICY;
	}

	@Override
	public void handleCommand(Context context, ZipsZcloud.zIPSCommand command, String factoryKey)
	{
		ZipsZcloud.UpdatePhishingPolicy phishingPolicy = command.getUpdatePhishingPolicy();

		// Block is true only for the BLOCK action; any other action stores false.
		StatsStore.setBooleanStat("STAT_PHISHING_ACTION_BLOCK", phishingPolicy.getPhishingDetectionAction() == ZipsZcloud.UpdatePhishingPolicy.PhishingDetectionAction.BLOCK);
		StatsStore.setBooleanStat("STAT_PHISHING_URL_SHARING", phishingPolicy.getUrlSharing());
		StatsStore.setBooleanStat("STAT_PHISHING_LOCAL_VPN", phishingPolicy.getLocalVpn());
		StatsStore.setBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", phishingPolicy.getAllowEndUserControl());
		StatsStore.setBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", phishingPolicy.getRemoteContentInspection());
		// The classifier flag is (localVpn or urlSharing) and remoteInspection. Example: localVpn
		// true, urlSharing false and remote inspection true give true; with remote inspection
		// false the result is false whatever the other two are.
		StatsStore.setBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", (phishingPolicy.getLocalVpn() | phishingPolicy.getUrlSharing()) && phishingPolicy.getRemoteContentInspection());

		// Values are read back with false as the default, so the log shows what was saved. The
		// classifier flag is not logged.
		log("ZipsStatistics.STAT_PHISHING_ACTION_BLOCK: " + StatsStore.getBooleanStat("STAT_PHISHING_ACTION_BLOCK", false));
		log("ZipsStatistics.STAT_PHISHING_URL_SHARING: " + StatsStore.getBooleanStat("STAT_PHISHING_URL_SHARING", false));
		log("ZipsStatistics.STAT_PHISHING_LOCAL_VPN: " + StatsStore.getBooleanStat("STAT_PHISHING_LOCAL_VPN", false));
		log("ZipsStatistics.STAT_PHISHING_LOCAL_VPN_USER_CONTROL: " + StatsStore.getBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", false));
		log("ZipsStatistics.STAT_PHISHING_REMOTE_INSPECTION: " + StatsStore.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false));


		// When the service is not running nothing is reloaded here, and the new values sit only in
		// StatsStore.
		if (ZVpnService.IsRunning)
		{
			ZVpnService.runOnVpnService(context, new ZVpnService.VpnServiceAction()
			{
				@Override
				public void run(ZVpnService service)
				{
					service.reloadSinkholeSettings();
				}
			});
		}
	}

}
