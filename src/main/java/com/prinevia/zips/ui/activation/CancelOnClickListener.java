package com.prinevia.zips.ui.activation;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Click listener that finishes the scan activity with a canceled result.
 */
class CancelOnClickListener implements View.OnClickListener {
    final BarcodeCaptureActivity activity;

    CancelOnClickListener(BarcodeCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The canceled code with an empty intent makes ActivationFragment drop any pending
        // barcode.
        activity.setResult(CommonStatusCodes.CANCELED, new Intent());
        activity.finish();
    }
}
