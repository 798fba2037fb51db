package com.prinevia.cloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the given looper and passes every message to LoginHandler.processMessage together with
 * the owner.
 */
class ServiceHandler extends Handler {
    final LoginHandler owner;
    ServiceHandler(LoginHandler owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        owner.processMessage(msg);
    }
}
