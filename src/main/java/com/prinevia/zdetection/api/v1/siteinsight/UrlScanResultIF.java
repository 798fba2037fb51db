package com.prinevia.zdetection.api.v1.siteinsight;

import java.util.List;

public interface UrlScanResultIF {
    void onResult(List<String> cleanUrls, List<String> phishingUrls);

    void onError(Exception e);
}
