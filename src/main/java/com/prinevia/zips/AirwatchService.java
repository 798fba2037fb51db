/*
 * Bound service for an MDM agent: onBind returns a binder that holds this service. The service
 * offers three helpers. The first checks the caller by comparing the calling package's signing
 * certificate with one fixed value. The second returns a threat's forensic JSON. The third pushes
 * the latest stored threat to an AirwatchCallback and then signals completion. A failed caller
 * check or a JSON error surfaces as a RuntimeException, while callback RemoteExceptions are only
 * logged.
 */
package com.prinevia.zips;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.framework.FrameworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import mdm.agent.threat.api.AirwatchCallback;

public class AirwatchService extends Service {
   @Override
   public IBinder onBind(Intent intent) {
      Logger.logInfo("Airwatch is binding to Zips AirwatchService");
      return new AirwatchBinder(this);
   }

   // can throw: RuntimeExceptions if caller doesn't have Airwatch signature
   void verifyCallerSignature(Context caller2) {
      String PKG = null;
      PackageManager pm = null;
      try {
         // Binder.getCallingUid gives the uid of the process making the current binder call; uid 0
         // is rejected outright.
         final int callerUid = Binder.getCallingUid();
         if (callerUid == 0) { throw new RuntimeException("Not Airwatch Agent"); }
         pm = caller2.getPackageManager();
         // Only the first package sharing this uid is checked, and only its first signature is
         // compared below.
         PKG = pm.getPackagesForUid(callerUid)[0];
         if (PKG == null) {
            Logger.logInfo("Calling package is not Airwatch Agent.");
            throw new RuntimeException("Not Airwatch Agent");
         }
         // GET_SIGNATURES fills packageInfo.signatures, and toCharsString renders the certificate
         // as hex text, which must equal the constant exactly.
         PackageInfo packageInfo = pm.getPackageInfo(PKG, PackageManager.GET_SIGNATURES);
         String s = packageInfo.signatures[0].toCharsString();
         if (!s.equals("30820251308201baa00302010202044b6207a5300d06092a864886f70d0101050500306d3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3111300f060355040a130841697257617463683110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e301e170d3130303132383231353434355a170d3337303631353231353434355a306d3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3111300f060355040a130841697257617463683110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e30819f300d06092a864886f70d010101050003818d00308189028181009be9d5f25c5cedaaefb4509ae1850e497a326890ac67b462de27f2224f12735d832a7b5dec94ef1b8796d2bce3827c74d349a90e79a2391358c1020b34fb9bf4b3dd1518a06400793ef39fd7a5fb896ab7fcabaeb0eda20073916d075d9260e34b2dd0895d2568a0ec26598f1b2f5e8e5851fe4479bf8037f58705d7e1d10c8d0203010001300d06092a864886f70d01010505000381810057a22facfcebd67c25526f74d18e2c2d391a7a3381c7816f174bf6000826f5b98d9fc9f704584222628e18971b79a10e5ba15e49dca9a4f4200f208c5ca8611a2c28bdd2e8537a713fa8e1775fc178d6346cdf27cf2388e775d90694382f16021c4e30faf98d8620ef67f5f9ada370dbbd09ac21b035ade0712349c708eedfcc")) { throw new RuntimeException("Not Airwatch Agent"); }
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
         // A package that disappears between the two lookups is also treated as not the agent.
         throw new RuntimeException("Not Airwatch Agent");
      }
   }

   String loadThreatDetail(String threatUUID) {
      Threat threat = ThreatUtil.getThreat(FrameworkUtils.getContext(), threatUUID);
      try {
         // The stored forensic JSON is reparsed so the ProcessName key can be dropped before
         // sending; toString(1) indents by one space.
         JSONObject obj = new JSONObject(threat.getThreatForensicJSON());
         obj.remove("ProcessName");
         Logger.logInfo("Sending threat detail response to airwatch: "+obj.toString(1));
         return obj.toString(1);
      } catch (JSONException e) {
         Logger.logErrorException("Error sending done to Airwatch", e);
         // Rethrown unchecked, so a malformed forensic record fails the call rather than returning
         // a value.
         throw new RuntimeException(e);
      }
   }

   /**
    * Send the most recent Threat to Airwatch
    */
   void replyWithLastThreat(AirwatchCallback callback) {
      Threat latestThreat = ThreatUtil.getLastThreat(FrameworkUtils.getContext());
      if (latestThreat != null) {
         try {
            Logger.logInfo("Replying to airwatch test with last threat "
                           + latestThreat.getThreatUUID());
            // Severity is sent as its enum ordinal, so reordering the severity constants changes
            // the numbers the agent receives.
            callback.onThreat(latestThreat.getThreatUUID(), latestThreat.getHumanThreatName(),
                       latestThreat.getThreatSeverity().ordinal(),
                       latestThreat.getHumanThreatSummary().toString());

         } catch (RemoteException e) {
            Logger.logErrorException("Error sending threat to Airwatch", e);
         }
      }
      // onDone is sent in every case, so the agent still gets the end marker when no threat is
      // stored or onThreat failed.
      try {
         Logger.logInfo("Telling Airwatch we are done sending threats");
         callback.onDone();
      } catch (RemoteException e) {
         Logger.logErrorException("Error sending done to Airwatch", e);
      }
   }
}
