/*
 * Application-wide lifecycle callbacks that keep ZipsApp.appShowing current, post sticky paused
 * and resumed events for ZipsActivity, and on resume show popups for threats queued in
 * app.activeThreats. The flag is set when ZipsActivity or DormancyStartActivity is created, or
 * when any activity other than the two permission screens resumes. It is cleared only when
 * ZipsActivity stops. Create, pause, resume and stop each end by calling app.isAppShowing.
 */
package com.prinevia.zips;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ZThreatDisposition;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ZipsPausedEvent;
import com.prinevia.zips.events2.ZipsResumedEvent;
import com.prinevia.zips.ui.DormancyStartActivity;
import com.prinevia.zips.ui.PermissionJustificationActivity;
import com.prinevia.zips.ui.ThreatPopupActivity;
import com.prinevia.zips.ui.util.ActivityOrientation;
import com.prinevia.zips.ui.util.FeatureFlags;

import java.util.List;

class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
   final ZipsApp app;

   ActivityLifecycleTracker(ZipsApp app) {
      this.app = app;
   }

   @Override
   public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      ZipsApp.logDebug("onActivityCreated: " + activity.getLocalClassName());

     if (FeatureFlags.isSmallDisplay(ZipsApp.getInstance().getApplicationContext())) {
         ZipsApp.logDebug("Locking the orientation to PORTRAIT since this is a small display");
         ActivityOrientation.setOrientation(activity, 1);
     }

      // Comparing exact classes means subclasses of these activities do not set the flag.
      if (activity.getClass() == ZipsActivity.class
          || activity.getClass() == DormancyStartActivity.class) {
         app.appShowing = true;
      }
      app.isAppShowing();
   }

   @Override
   public void onActivityDestroyed(Activity activity) {
      ZipsApp.logDebug("onActivityDestroyed: " + activity);
   }

   @Override
   public void onActivityPaused(Activity activity) {
      ZipsApp.logDebug("onActivityPaused(): " + activity.getLocalClassName());
      if (activity.getClass() == ZipsActivity.class) {
         ZipsBus.postSticky(new ZipsPausedEvent());
      }
      app.isAppShowing();
   }

   @Override
   public void onActivityResumed(Activity activity) {
      ZipsApp.logDebug("onActivityResumed(): " + activity.getLocalClassName());
      // Resuming either permission screen leaves the flag, the resumed event, the notification and
      // the queued popups untouched.
      if (activity.getClass() != ZPermissionCheckActivity.class
          && activity.getClass() != PermissionJustificationActivity.class) {

         app.appShowing = true;

         app.setForeground(false);

         // Only ZipsActivity, as for the pause: a pass-through screen such as AppAuth's, which
         // resumes on its way to the browser, is not the app coming back.
         if (activity.getClass() == ZipsActivity.class) {
            ZipsBus.postSticky(new ZipsResumedEvent());
         }

         app.cancelThreatNotification();

         // show popups for queued threats that are still active
         if (app.activeThreats.size() > 0) {
            ZThreatDisposition disposition = new ZThreatDisposition(app.getApplicationContext());
            // Each queued threat is checked with containsThreatType against the threats the
            // disposition reports as active at this moment. A queued threat that fails the check
            // gets no popup.
            List<Threat> threats2 = disposition.getActiveThreats();
            for (Threat threat : app.activeThreats) {
               if (app.containsThreatType(threat, threats2)) {
                  // if the alert is not visible, don't show it.
                  if (!threat.isAlertVisible())
                     continue;

                  ThreatPopupActivity.showThreatPopup(app.getApplicationContext(), threat);
               }
            }
            // The queue is emptied after a single pass, whether each threat was shown or skipped,
            // so a skipped threat is not offered again on the next resume.
            app.activeThreats.clear();
         }
      }
      app.isAppShowing();
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
      ZipsApp.logDebug("onActivitySaveInstanceState: " + activity);
   }

   @Override
   public void onActivityStarted(Activity activity) {
      ZipsApp.logDebug("onActivityStarted(): " + activity.getLocalClassName());
   }

   @Override
   public void onActivityStopped(Activity activity) {
      ZipsApp.logDebug("onActivityStopped(): " + activity.getLocalClassName());

      // Stopping DormancyStartActivity or any other screen leaves appShowing as it was.
      if (activity.getClass() == ZipsActivity.class) {

         if (app.eulaManager.shouldShowEulaNotification()) {
            app.updateEulaNotification(true);
         }
         app.appShowing = false;
      }
      app.isAppShowing();
   }
}
