/*
 * Tutorial listener that acts only when a tutorial of any type reaches COMPLETED. It may show the
 * activity's splash, then asks the app to post its state command; other states are ignored.
 */
package com.prinevia.zips;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.zips.tutorial.TutorialListener;
import com.prinevia.zips.tutorial.TutorialState;
import com.prinevia.zips.tutorial.TutorialType;

class ZipsTaskCompletionHandler implements TutorialListener {

   final ZipsActivity activity;

   ZipsTaskCompletionHandler(ZipsActivity act) {
      this.activity = act;
   }

   @Override
   public void onResult(TutorialType iTutorialTask, TutorialState iState) {
      if (iState == TutorialState.COMPLETED) {
         // don't show splash if the cloud is already running
         if (!ZDetection2.isCloudRunning())
            this.activity.showSplash();
         // Runs on every completion, whether or not the splash was shown.
         ZipsApp.getInstance().postStateCommand();
      }
   }
}
