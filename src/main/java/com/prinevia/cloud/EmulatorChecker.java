package com.prinevia.cloud;

import android.content.Context;

/**
 * Detects whether the app runs on an emulator.
 */
public interface EmulatorChecker {
    /**
     * Returns true when the running device looks like an emulator.
     */
    boolean isEmulator(Context context);
}
