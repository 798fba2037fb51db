package com.prinevia.cloud;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

/**
 * Told of changes to the system settings CloudManager registers it for, on the given handler.
 */
class SettingsObserver extends ContentObserver {
    final CloudManager cloud;

    SettingsObserver(CloudManager cloud, Handler handler) {
        super(handler);
        this.cloud = cloud;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        CloudManager.log("Setting changed: " + uri);
    }
}
