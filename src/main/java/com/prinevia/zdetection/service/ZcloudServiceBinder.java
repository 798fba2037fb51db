package com.prinevia.zdetection.service;

import android.content.Context;
import android.content.Intent;

import com.prinevia.logging.Logger;

public class ZcloudServiceBinder {

  /**
   * Flags 0 means binding never creates the service, so the listener runs once it is running,
   * now or when it is started later. Bind errors are logged and the listener is not called.
   */
  public static void runOnZcloudService(final Context context, final ZcloudRunnerListener listener) {
    try {
      context.bindService(new Intent(context, ZcloudRunnerService.class), new ZcloudServiceConnection(listener, context), 0);
    } catch (Exception ex) {
      Logger.logErrorException("runOnZcloudService(): ", ex);
    }
  }
}
