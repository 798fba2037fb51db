package com.prinevia.zdetection.api.v1.dangerzone;

import java.util.List;

public interface DangerZoneRequestListener {
    enum DZ_REQUEST_TYPE {
        REGION,
        CURRENT,
        NEAR
    }

    void onRequestComplete(DZ_REQUEST_TYPE type, List<DangerZonePoint> points);

    void onRequestError(DZ_REQUEST_TYPE type);
}
