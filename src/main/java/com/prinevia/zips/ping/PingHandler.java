/*
 * Routes each message to PingManager on the given Looper's thread according to its what code.
 * MSG_START_AUTH carries a URL string and starts login with the owner's current session,
 * MSG_HANDLE_URI carries the redirect Uri, and the refresh, user-info, introspect and revoke codes
 * each carry a PingSession. msg.obj must hold the matching type or the cast throws
 * ClassCastException; unmatched codes are ignored.
 */
package com.prinevia.zips.ping;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class PingHandler extends Handler {

    final PingManager owner;

    PingHandler(PingManager manager, Looper looper) {
        super(looper);
        this.owner = manager;
    }

    @Override
    public void handleMessage(Message msg) {

        if (msg.what == owner.MSG_START_AUTH) {
            String handlerUrl = (String)msg.obj;
            owner.startLogin(handlerUrl, owner.getSession());
        } else if (msg.what == owner.MSG_HANDLE_URI) {
            Uri uri = (Uri)msg.obj;
            owner.handleAuthorizationResponse(uri);
        } else if (msg.what == owner.MSG_REFRESH_TOKEN) {
            PingSession session = (PingSession)msg.obj;
            owner.handleRefreshTokenRequest(session);
        } else if (msg.what == owner.MSG_USER_INFO) {
            PingSession session = (PingSession)msg.obj;
            owner.handleUserInfoRequest(session);
        } else if (msg.what == owner.MSG_INTROSPECT) {
            PingSession session = (PingSession)msg.obj;
            owner.handleIntrospectRequest(session);
        } else if (msg.what == owner.MSG_REVOKE_TOKEN) {
            PingSession session = (PingSession)msg.obj;
            owner.handleRevokeToken(session);
        }

    }
}
