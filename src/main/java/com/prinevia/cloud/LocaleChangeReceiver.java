package com.prinevia.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/**
 * On a change of the device language, asks the console for its commands again, so texts chosen by
 * language (the message list) come for the new one.
 */
class LocaleChangeReceiver extends BroadcastReceiver {
    final CloudManager cloud;

    LocaleChangeReceiver(CloudManager cloud) {
        this.cloud = cloud;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CloudManager.log("Locale changed: " + Locale.getDefault());
        cloud.scheduleStart(0);
    }
}
