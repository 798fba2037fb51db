package com.prinevia.cloud;

class CloudPollTask implements Runnable {
    final CloudManager cloud;

    CloudPollTask(CloudManager cloud) {
        this.cloud = cloud;
    }

    @Override
    public void run() {
        long elapsed = System.currentTimeMillis() - cloud.lastUpdate;
        // Runs within 60000 ms of the last poll are skipped, not deferred. lastUpdate is set only
        // after send returns.
        if (elapsed > 1L * 60L * 1000L) { // Poll at most once a minute
            final String url = ZDetection2.getConfigStore().getCommandsUrl();
            CloudManager.log("\tQuery command url: " + url);
            PushNotifier.notifyCommandsUrl(url);
            cloud.lastUpdate = System.currentTimeMillis();
        } else {
            CloudManager.log("\tBypassing this message. Try to query too quickly. Last poll " + elapsed + " millis ago.");
        }
    }
}
