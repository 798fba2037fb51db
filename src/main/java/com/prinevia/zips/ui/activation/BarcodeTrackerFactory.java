package com.prinevia.zips.ui.activation;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes one BarcodeTracker per barcode the detector finds, reporting to the hosting activity.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final Context context;

    BarcodeTrackerFactory(Context context) {
        this.context = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeTracker(context);
    }
}
