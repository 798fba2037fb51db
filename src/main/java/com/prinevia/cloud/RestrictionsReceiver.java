package com.prinevia.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the managed configuration again when the device admin changes the app's restrictions.
 */
class RestrictionsReceiver extends BroadcastReceiver {
    final CloudManager cloud;

    RestrictionsReceiver(CloudManager cloud) {
        this.cloud = cloud;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CloudManager.log("Application restrictions changed");
        cloud.processConfig(context.getApplicationContext());
    }
}
