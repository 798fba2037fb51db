package com.prinevia.zdetection.api.v1;

import android.net.Uri;

public interface ThreatCallback {
    /** threatUri is the stored threat's content Uri. */
    void onThreat(Uri threatUri, Threat threat);
}
