package com.prinevia.zips.ui.activation;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracker for barcodes in the QR code scanner. Passes each newly detected barcode
 * to the hosting BarcodeUpdateListener.
 */
public class BarcodeTracker extends Tracker<Barcode> {
    private BarcodeUpdateListener listener;

    /**
     * Every class that uses the BarcodeTracker must implement this interface.
     */
    public interface BarcodeUpdateListener {
        public void onBarcodeDetected(Barcode barcode);
    }

    /**
     * Initializes a new BarcodeTracker with passed in context. Ensures the context is
     * of valid type, throw runtime exception if not.
     *
     * @param context must implement BarcodeUpdateListener.
     */
    BarcodeTracker(final Context context) {
        // Fails at construction time rather than on the first detection.
        if(context instanceof BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener) context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        // Only new items are reported, so a barcode kept in view is passed on once per tracked
        // item. Updates, misses and the end of tracking are ignored.
        listener.onBarcodeDetected(item);
    }

    @Override
    public void onDone() {}

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {}

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {}
}
