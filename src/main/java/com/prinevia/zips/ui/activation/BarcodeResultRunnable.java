/*
 * Builds the result that ActivationFragment.onActivityResult reads: SUCCESS with the barcode under
 * the "Barcode" key.
 */
package com.prinevia.zips.ui.activation;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Returns the given barcode as the result of BarcodeCaptureActivity and finishes it.
 */
class BarcodeResultRunnable implements Runnable {
    final BarcodeCaptureActivity activity;
    final Barcode barcode;

    BarcodeResultRunnable(BarcodeCaptureActivity activity, Barcode barcode) {
        this.activity = activity;
        this.barcode = barcode;
    }

    @Override
    public void run() {
        Intent data = new Intent();
        data.putExtra("Barcode", barcode);
        // The result must be set before finish so that it is delivered to the caller.
        activity.setResult(CommonStatusCodes.SUCCESS, data);
        activity.finish();
    }
}
