/*
 * One-shot connection that hands the bound ZcloudRunnerService to its listener and unbinds at
 * once, so the binding lasts only for that callback. Disconnects are only logged.
 */
package com.prinevia.zdetection.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prinevia.logging.Logger;

final class ZcloudServiceConnection implements ServiceConnection {
  final ZcloudRunnerListener listener;

  final Context context;

  ZcloudServiceConnection(ZcloudRunnerListener listener, Context context) {
    this.listener = listener;
    this.context = context;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    Logger.logInfo("Bound Zcloud Service");
    // The cast holds because ZcloudRunnerService.onBind returns its ZcloudRunnerBinder.
    ZcloudRunnerService service = ((ZcloudRunnerBinder) iBinder).getService();
    this.listener.onRunnerReady(service);
    // Unbinding comes after the listener returns, so the service stays bound while the listener
    // runs.
    context.unbindService(this);
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    Logger.logInfo("Unbound Zcloud Service");
  }
}
