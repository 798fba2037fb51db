/*
 * Android service that hosts the cloud detection lifecycle and reports its state in a foreground
 * notification when the config asks for one. onCreate registers it as a detection-state callback
 * and as a CloudManager listener, and onDestroy removes both. Each start command may promote it to
 * the foreground and, if the cloud is not running, starts either auto-login or a login with a
 * saved token. processShutdown runs once per instance: it stops native detection, leaves the
 * foreground, tells CloudManager and stops the service. queueSetForeground posts through
 * CloudManager, and ActionRunnable stops native detection if the queued action throws.
 */
package com.prinevia.zdetection.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.prinevia.alerts.ResourceIds;
import com.prinevia.cloud.CloudManager;
import com.prinevia.cloud.LoginHandler;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zips.Zips;

public class ZcloudRunnerService extends Service implements DetectionStateCallback {

  private ZcloudRunnerBinder binder = new ZcloudRunnerBinder(this);

  /**
   * Set by the first processShutdown so that its stop and shutdown steps never run twice on the
   * same instance.
   */
  private boolean shutdownRequested = false;

  private LoginHandler.LoginListener stateListener = new ZcloudStateListener(this);

  static void logMessage(String message){
    Logger.logInfo("ZcloudRunnerService: "+message);
  }

  /**
   * Both notifications use the same id, so each call replaces the last one. The running one is
   * chosen when either the cloud is RUNNING or the engine is DETECTING. Passing false removes the
   * notification.
   */
  private void processForeground(boolean inForeground) {
    logMessage("processForeground("+inForeground+")");
    if(inForeground){
      if (CloudManager.getInstance().getDetectionState().cloudState == ZCloudState.RUNNING
        || CloudManager.getInstance().getDetectionState().engineState == ZEngineState.DETECTING) {
        startForeground(ResourceIds.zdetection_notification_id, ZDetection2.getConfig().createRunningNotification(this));
      } else {
        startForeground(ResourceIds.zdetection_notification_id, ZDetection2.getConfig().createInitializingNotification(this));
      }
    }else {
      stopForeground(true);
    }
  }

  private void stopNativeDetection(){
    logMessage("stopNativeDetection()");
    processStop();
  }
  /**
   * Only the engine state is recorded; null is passed for the other two arguments.
   */
  private void processStop(){
    logMessage("processStop()");
    logMessage("\tBegin native stop.");

    Zips.stopDetection();

    CloudManager.getInstance().updateDetectionState(null, ZEngineState.NOT_DETECTING, null);
    logMessage("\tEnd native stop.");
  }

  private void processShutdown(){
    logMessage("processShutdown()");

    if(!shutdownRequested) {
      //We cannot run re-entrant code twice!
      shutdownRequested = true;

      processStop(); //Stops the native threat detection

      logMessage("\tshutting down...");

      try {
        if (ZDetection2.getConfig().shouldRunForeground()) {
          stopForeground(true);
        }
      }catch (Exception e){
        Logger.logErrorException("Error stopping foreground mode",e);
      }

      // Runs only after native detection has stopped above, and before stopSelf.
      CloudManager.getInstance().processShutdown(getApplicationContext());

      stopSelf();

    } else {
      logMessage("\talready shutdown.");
    }
  }

  public void queueSetForeground(boolean inForeground) {
    logMessage("queueSetForeground(" + inForeground + ")");
    // A delay of 0 runs the action on CloudManager's queue instead of on the caller's thread.
    CloudManager.getInstance().postDelayed(new ActionRunnable(new ForegroundStateCallback(this, inForeground)), 0L);
  }

  @Override
  public IBinder onBind(Intent intent) {
    Logger.logDebug("Service bound", "boundTo", this);
    // Promotion happens only from API 26 on and only when the config asks for foreground mode.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (ZDetection2.getConfig().shouldRunForeground()) {
        processForeground(true);
      }
    }
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    logMessage("onCreate()");
    ZDetection2.logMessage(ZLogLevel.DEBUG, "Detection Service created");
    ZDetection2.ensureConfigStore(getApplicationContext());
    ZDetection2.addDetectionStateCallback(this, false);
    CloudManager.getInstance().addListener(stateListener);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    logMessage("ZCLOUD RUNNER SERVICE onDestroy");
    ZDetection2.removeDetectionStateCallback(this);
    processShutdown();
    CloudManager.getInstance().removeListener(stateListener);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    logMessage("onStartCommand() detectionState=" + CloudManager.getInstance().getDetectionState());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ZDetection2.getConfig().shouldRunForeground()) {
      processForeground(true);
    }

    // Auto-login takes precedence. The saved token is used only when it is non-null and non-empty,
    // and otherwise no login starts.
    if (CloudManager.getInstance().getDetectionState().cloudState == ZCloudState.NOT_RUNNING) {
      if (ZDetection2.getConfig().shouldAttemptAutoLogin()) {
        logMessage("\tAutoLogin is enabled and this device as not logged in yet. Queue the auto-login path.");
        CloudManager.getInstance().detectLoginPath();
      } else {
        String oldToken = CloudManager.getInstance().getAuthToken(getApplicationContext());
        if (oldToken != null && oldToken.length() > 0) {
          logMessage("\tWe have a token from previous login, using it to attempt a login.");
          CloudManager.getInstance().loginWithAuthToken(oldToken);
        }
      }
    }

    // START_STICKY asks the system to recreate the service after it is killed, and
    // START_NOT_STICKY does not.
    if(ZDetection2.getConfig().shouldRunForeground()){
      return START_STICKY;
    }else {
      return START_NOT_STICKY;
    }
  }

  @Override
  public void onStateChanged(DetectionState oldState, DetectionState newState) {
    logMessage("onStateChanged: " + newState);

  }

  interface ProcessAction {
    void perform();
  }

  /**
   * Any exception from the action is logged and native detection is stopped.
   */
  private class ActionRunnable implements Runnable {
    private ProcessAction action;

    ActionRunnable(ProcessAction action) {
      this.action = action;
    }

    @Override
    public final void run() {
      try {
        action.perform();
      } catch (Exception ex) {
        Logger.logErrorException("Error in ZCloudRunnerService", ex);
        stopNativeDetection();
      }
    }
  }

}
