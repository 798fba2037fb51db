/*
 * Process action that, when performed, passes the foreground flag fixed at construction to the
 * runner service's setForeground.
 */
package com.prinevia.zdetection.service;

class ForegroundStateCallback implements ZcloudRunnerService.ProcessAction {
    final ZcloudRunnerService service;
    final boolean foreground;
    ForegroundStateCallback(ZcloudRunnerService service, boolean foreground) {
        this.service = service;
        this.foreground = foreground;
    }
    @Override public void perform() {
        service.setForeground(foreground);
    }
};
