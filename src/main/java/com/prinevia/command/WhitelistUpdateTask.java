/*
 * Rebuilds the phishing whitelist on a worker thread. It converts the downloaded hash file into
 * phishing_whitelist.zmini in the app's files directory via writeZMiniDb, then asks the VPN
 * service to reload its phishing databases.
 */
package com.prinevia.command;

import android.content.Context;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.service.ZVpnService;

import java.io.File;

class WhitelistUpdateTask implements Runnable {

    final PhishingDbUpdateHandler handler;
    final String filePath;
    final Context context;

    WhitelistUpdateTask(PhishingDbUpdateHandler handler, String filePath, Context context) {
        this.handler = handler;
        this.filePath = filePath;
        this.context = context;
    }


    @Override
    public void run() {
        try
        {
            // Holding the same class lock as the other two tasks stops builds and reloads from
            // interleaving. The reload runs only after writeZMiniDb has returned.
            synchronized (PhishingDbUpdateHandler.class)
            {
                String outPath = new File(context.getFilesDir(), "phishing_whitelist.zmini").getAbsolutePath();
                handler.writeZMiniDb(filePath, outPath);

                ZVpnService.reloadPhishingDBsIfRunning(context);
            }
        }
        catch (Exception e)
        {
            Logger.logErrorException("Error updating phishing whitelist", e);
            ZDetection2.logMessage(ZLogLevel.DEBUG, "Error updating phishing whitelist");
        }
    }
}
