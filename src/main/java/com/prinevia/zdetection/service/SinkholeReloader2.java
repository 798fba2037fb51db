/*
 * Writes the phishing intercept page into the app's files directory. It then pushes sinkhole
 * configuration to the native layer as JSON command strings through runApiCommandbyJNI: one clear
 * command, followed by the commands built from VpnSettings.
 */
package com.prinevia.zdetection.service;

import com.prinevia.JsonArray;
import com.prinevia.JsonException;
import com.prinevia.logging.Logger;
import com.prinevia.logging.VpnSettings;

import java.io.File;

/**
 * Task that regenerates the phishing intercept page and reloads the sinkhole settings on the VPN
 * service.
 */
class SinkholeReloader2 implements Runnable {
    final ZVpnService service;

    SinkholeReloader2(ZVpnService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // This runs before and outside the try, so the page is regenerated even if building the
        // commands later fails.
        service.generatePhishingHtml("zwall/phishing_intercept.html", new File(service.getFilesDir(), "phishing_intercept.html").getAbsolutePath());

        try {
            Logger.logInfo("ZVpnService Reloading Sinkhole Settings");
            VpnSettings settings = new VpnSettings(service.getApplicationContext());

            String clearCommandString = VpnSettings.createClearListsCommand().toString();
            Logger.logInfo("ZVpnService Sending clear command to device", "command", clearCommandString);
            // Command results are only logged, so a failing clear does not stop the config
            // commands that follow.
            Logger.logInfo("ZVpnService Command clear result", "result", service.runApiCommandbyJNI(clearCommandString));

            // The service's network sinkhole flag decides what buildConfigCommands produces.
            JsonArray sinkholeCommands = settings.buildConfigCommands(service.isNetworkSinkholeEnabled);
            for (int i = 0; i < sinkholeCommands.length(); i++) {
                String command = sinkholeCommands.get(i).toString();
                Logger.logInfo("ZVpnService Sending command to device", "command", command);
                Logger.logInfo("ZVpnService Command result", "result", service.runApiCommandbyJNI(command));
            }

        } catch (JsonException e) {
            // A JsonException skips every command not yet sent.
            Logger.logErrorException("ZVpnService reloadSinkholeSettings", e);
        }

    }
}
