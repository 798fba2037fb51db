/*
 * Binder stub for the ThreatDetailService interface, backed by AirwatchService. Each incoming call
 * first runs the service's caller-signature check and then hands the work to the service, which
 * either loads a threat detail by id or replies to the callback with the last threat.
 */
package com.prinevia.zips;

import android.os.RemoteException;

import com.prinevia.logging.Logger;

import mdm.agent.threat.api.AirwatchCallback;
import mdm.agent.threat.api.ThreatDetailService;

class AirwatchBinder extends ThreatDetailService.Stub {

    /**
     * The binder keeps no state of its own; the service does all the work.
     */
    final AirwatchService service;

    AirwatchBinder(AirwatchService service) {
        this.service = service;
    }

    @Override
    public String getThreatDetails(String id) throws RemoteException {
        Logger.logInfo("Airwatching is asking for details on threat " + id);
        service.verifyCallerSignature(service);
        return service.loadThreatDetail(id);
    }

    @Override
    public void requestTest(AirwatchCallback callback) throws RemoteException {
        Logger.logInfo("Airwatch is call for a test with listener " + callback);
        service.verifyCallerSignature(service);
        service.replyWithLastThreat(callback);
    }
}
