// Stand-in for Google Maps' Projection (com.google.android.gms.maps): screen points and map
// coordinates of one camera position, by the Web Mercator projection.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_SIZE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = TILE_SIZE * density * Math.pow(2, camera.zoom);
    }

    /** x of a point on the world map, 0..1 west to east. */
    static double x(LatLng latLng) {
        return (latLng.longitude + 180.0) / 360.0;
    }

    /** y of a point on the world map, 0..1 north to south. */
    static double y(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latLng.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        double px = (x(location) - x(camera.target)) * worldSize + width / 2.0;
        double py = (y(location) - y(camera.target)) * worldSize + height / 2.0;
        return new Point((int) Math.round(px), (int) Math.round(py));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = x(camera.target) + (point.x - width / 2.0) / worldSize;
        double wy = y(camera.target) + (point.y - height / 2.0) / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(lat, wx * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
