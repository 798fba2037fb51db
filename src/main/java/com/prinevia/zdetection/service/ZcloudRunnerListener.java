/*
 * Callback interface with one method that receives the runner service when it is ready.
 */
package com.prinevia.zdetection.service;

public interface ZcloudRunnerListener {
    void onRunnerReady(ZcloudRunnerService runner);
}
