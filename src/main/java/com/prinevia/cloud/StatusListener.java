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
     * The service failed with this error message
     * @param category  a category describing the failure
     * @param message  a message describing the failure
     */
    void onFailure(String category, String message);
}
