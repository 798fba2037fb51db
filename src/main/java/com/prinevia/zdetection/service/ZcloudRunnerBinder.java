/*
 * Binder that hands the runner service it was created with back to clients through getService.
 */
package com.prinevia.zdetection.service;

import android.os.Binder;

public class ZcloudRunnerBinder extends Binder {
    private final ZcloudRunnerService service;
    public ZcloudRunnerBinder(ZcloudRunnerService service) {
        this.service = service;
    }

    public ZcloudRunnerService getService() {
       return service;
    }
}
