/*
 * Runs locator requests on the looper it is given: a message whose what equals the manager's
 * requestMessageId has its obj read as an email string and passed to LocatorManager.handleRequest
 * on that looper's thread; other messages are ignored.
 */
package com.prinevia.zips.locator;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LocatorHandler extends Handler {
    final LocatorManager manager;

    LocatorHandler(LocatorManager mgr, Looper looper) {
        super(looper);
        this.manager = mgr;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == manager.requestMessageId) {
            String uri = (String) msg.obj;
            manager.handleRequest(uri);
        }
    }
}
