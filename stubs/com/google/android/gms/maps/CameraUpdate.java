// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps): a camera move, worked out
// against the map it is applied to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(GoogleMap map) {
        if (bounds == null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? map.getCameraPosition().zoom : zoom);
        }
        int width = map.getWidth() - 2 * padding;
        int height = map.getHeight() - 2 * padding;
        if (map.getWidth() == 0 || map.getHeight() == 0 || width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
        }
        // spans at zoom 0, in pixels
        double worldSize = Projection.TILE_SIZE * map.getDensity();
        double dx = (Projection.x(bounds.northeast) - Projection.x(bounds.southwest)) * worldSize;
        double dy = (Projection.y(bounds.southwest) - Projection.y(bounds.northeast)) * worldSize;
        double fit = Math.min(dx > 0 ? width / dx : Double.MAX_VALUE, dy > 0 ? height / dy : Double.MAX_VALUE);
        float z = (float) (Math.log(fit) / Math.log(2));
        z = Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), z));
        return new CameraPosition(bounds.getCenter(), z);
    }
}
