package com.prinevia.zips.ui.scanner;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zips.services.MalwareScanService;
import com.prinevia.zips.services.ScanState;

/**
 * Hands the bound MalwareScanService to the scanner screen. A service that has not scanned yet
 * starts its scan; one that has shows where it stands again.
 */
class ScanServiceConnection implements ServiceConnection {
    final ScannerFragment fragment;

    ScanServiceConnection(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ScannerFragment.log("onServiceConnected()");
        MalwareScanService service = ((MalwareScanService.ScanBinder) binder).getService();
        fragment.scanService = service;
        service.setScanListener(fragment);
        if (service.getState() == ScanState.INITIAL) {
            service.startScan();
        } else {
            fragment.onStateChanged(service.getState(), ScanType.LOCAL_AND_SERVER);
        }
        fragment.startProgress();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ScannerFragment.log("onServiceDisconnected()");
        fragment.scanService = null;
        fragment.stopProgress();
    }
}
