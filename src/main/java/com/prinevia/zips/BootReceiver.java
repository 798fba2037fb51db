package com.prinevia.zips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zips.ui.DormancyStartActivity;

/**
 * Initializes the app if needed, otherwise goes through DormancyStartActivity when the cloud is not running.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("BootReceiver: action="+intent.getAction());
        // Does nothing when no ZipsApp instance exists.
        if (ZipsApp.getInstance() != null) {
           if (!ZipsApp.getInstance().isInitialized()) {
              // not initialized yet, retry
              ZipsApp.getInstance().initialize4();
           } else {
              // The dormancy screen starts only with the engine enabled and the cloud not running.
              // Otherwise the broadcast is ignored.
              if (ZDetection2.isActivated(context)) {
                 if (!ZDetection2.isCloudRunning())
                    DormancyStartActivity.start(context, null);
              }
           }
        }
    }
}
