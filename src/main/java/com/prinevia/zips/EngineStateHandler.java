/*
 * Profile callback that marks the danger zone as the primary profile unless the engine state is
 * DETECTING, then reapplies the danger zone config on every profile received. Errors are ignored.
 */
package com.prinevia.zips;

import com.prinevia.ziap.profile.ProfileCallback;
import com.prinevia.ziap.profile.ZiapProfile;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;

class EngineStateHandler implements ProfileCallback {
   final ZipsApp app;

   EngineStateHandler(ZipsApp app) {
      this.app = app;
   }
   @Override
   public void onProfile(ZiapProfile profile) {
      // only a profile that is not detecting counts as primary
      if (profile.getEngineState() == ZEngineState.DETECTING) {
         app.dangerZone.setIsPrimaryProfile(false);
      } else {
         app.dangerZone.setIsPrimaryProfile(true);
      }
      app.setDangerZoneConfig();
   }

   @Override
   public void onError(Exception aException) {
      // no-op
   }
}
