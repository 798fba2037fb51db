/*
 * One-shot service connection. Once bound to the VPN service, it runs a single action on the
 * service instance and then unbinds itself.
 */
package com.prinevia.zdetection.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prinevia.logging.Logger;

final class VpnServiceConnection implements ServiceConnection {
    final ZVpnService.VpnServiceAction action;
    final Context context;

    VpnServiceConnection(ZVpnService.VpnServiceAction action, Context context) {
        this.action = action;
        this.context = context;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        try {
            Logger.logInfo("\tConnected to zVPN service");

            // The cast expects a local binder. A binder of any other type throws, lands in the
            // outer catch, and the unbind is skipped.
            ZVpnService.LocalBinder zbinder = (ZVpnService.LocalBinder) binder;
            ZVpnService service = zbinder.getService();

            if (service!= null) {
                try {
                    Logger.logInfo("\tzVPN service running start");
                    // An exception from the action is logged here so that the unbind below still
                    // runs.
                    action.run(service);
                    Logger.logInfo("\tzVPN service running successful");
                } catch (Exception e) {
                    Logger.logErrorException("Error executing on zvpn service", e);
                }
            }

            // Unbinding right after the action keeps the binding only as long as this one call.
            context.unbindService(this);
        } catch (Exception eee) {
            Logger.logInfoException("Error setting up runnable for zvpn service", eee);
        }
    }

    /**
     * This only logs, and the pending action is not retried.
     */
    @Override public void onServiceDisconnected(ComponentName className) {
        Logger.logInfo("\tDisconnected from zVPN service");
    }
}
