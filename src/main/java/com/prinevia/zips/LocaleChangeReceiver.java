/*
 * On a locale change, calls updateEulaNotification with false, then calls it again with true only
 * when the EULA manager says the notification should show.
 */
package com.prinevia.zips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LocaleChangeReceiver extends BroadcastReceiver {
   final ZipsApp app;

   LocaleChangeReceiver(ZipsApp app) {
      this.app = app;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      ZipsApp.logDebug("Locale Changed: updating notifications");
      app.updateEulaNotification(false);

      if (app.eulaManager.shouldShowEulaNotification()) {
         app.updateEulaNotification(true);
      }
   }
}
