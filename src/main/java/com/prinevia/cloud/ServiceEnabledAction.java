package com.prinevia.cloud;

import com.prinevia.zdetection.service.ZcloudRunnerListener;
import com.prinevia.zdetection.service.ZcloudRunnerService;

/**
 * Runs once the runner is ready, then passes the stored flag to queueSetForeground.
 */
final class ServiceEnabledAction implements ZcloudRunnerListener
{
    final boolean enabled;
    ServiceEnabledAction(boolean enabled)
    {
        this.enabled = enabled;
    }
    @Override
    public void onRunnerReady(ZcloudRunnerService runner)
    {
        runner.queueSetForeground(this.enabled);
    }
}
