package com.prinevia.cloud;

/**
 * Callback for the service status.
 */
public interface StatusListener {
    /**
     * The service is ready for use
     */
    void onReady();

    /**
     * The console asked to lock the device screen
     * @param category  the message shown on the locked screen
     * @param message  the PIN that unlocks it
     */
    void lockDevice(String category, String message);
}
