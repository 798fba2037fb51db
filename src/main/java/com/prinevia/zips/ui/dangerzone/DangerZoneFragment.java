/*
 * Shows danger-zone points on a Google map, loading them for the visible area and grouping them
 * with the clustering library. onStart creates the details and loading panels and may ask for
 * location permission. Each onResume requests the map, and onMapReady chooses a start position
 * (last known fix, else saved preferences) and zoom before initialize5 wires the map once per
 * start and moves the camera. Every camera stop saves the view and, when it leaves the last
 * requested bounds, asks the app's danger-zone object for points there; DangerZoneRequestCallback
 * then refills the cluster manager. Cluster clicks zoom in or split clusters, and point clicks
 * open the details panel.
 */
package com.prinevia.zips.ui.dangerzone;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.PermissionChecker2;
import com.prinevia.location.GeoPoint;
import com.prinevia.location.PositionListener;
import com.prinevia.location.PositionManager;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.framework.BackPressHandler;
import com.prinevia.zips.framework.TitleProvider;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DangerZoneFragment extends SupportMapFragment
        implements
        OnMapReadyCallback,
        TitleProvider,
        BackPressHandler,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener,
        ClusterManager.OnClusterClickListener<DangerZoneClusterItem>,
        ClusterManager.OnClusterItemClickListener<DangerZoneClusterItem>, PositionListener {

    /**
     * Region of the last bounds request; null forces the next camera stop to request. initialize5,
     * onStop and request errors reset it.
     */
    VisibleRegion visibleRegion;
    GoogleMap map;
    /**
     * Both maps hold only points split out of clusters as plain markers; onMarkerClick uses them
     * to tell those markers from cluster-managed ones.
     */
    Map<String, Marker> markersById = new HashMap<String, Marker>();
    Map<Marker, DangerZoneClusterItem> pointsByMarker = new HashMap<Marker, DangerZoneClusterItem>();
    ClusterManager<DangerZoneClusterItem> clusterManager;
    DangerZoneOverlay loadingPanel;
    private DangerZoneDetails detailsPanel;
    /**
     * One listener instance serves every bounds request.
     */
    private final DangerZoneRequestListener dangerZoneListener = new DangerZoneRequestCallback(
            this);
    /**
     * Guards the one-time map wiring in initialize5; onStop clears it so the next onMapReady wires
     * the map again.
     */
    private boolean initialized = false;
    private final GoogleMap.OnMyLocationButtonClickListener locationButtonListener = new MyLocationClickListener(
            this);

    /**
     * Wires the map only when not yet initialized, but always clears markers and items and moves
     * the camera. Setting visibleRegion to null makes the camera stop that follows the move
     * request fresh points.
     */
    private void initialize5(LatLng latLng, float zoom) {

        log("initialize(): initialized already:" + initialized);
        log("\tlocation:" + latLng);
        log("\tzoom:" + zoom);
        log("\tmaxZoom:" + map.getMaxZoomLevel());
        log("\tminZoom:" + map.getMinZoomLevel());

        if (!initialized) {

            initialized = true;

            map.setOnCameraIdleListener(this);
            map.setOnMarkerClickListener(this);

            // Passing the permission check keeps the my-location layer off when neither location
            // permission is granted.
            map.setMyLocationEnabled(hasLocationPermission());

            // Only allow myLocation button if the user has granted us access
            if (hasLocationPermission()) {
                log("\tisLocationEnabled: true");
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.setOnMyLocationButtonClickListener(locationButtonListener);
            } else {
                log("\tisLocationEnabled: false");
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.setOnMyLocationButtonClickListener(null);
            }

            // The clustering library routes its clicks back here through the two listener
            // interfaces, and the renderer draws its markers.
            clusterManager = new ClusterManager<DangerZoneClusterItem>(getContext(), map);

            clusterManager.setOnClusterItemClickListener((ClusterManager.OnClusterItemClickListener<DangerZoneClusterItem>)
                    this);
            clusterManager.setOnClusterClickListener((ClusterManager.OnClusterClickListener<DangerZoneClusterItem>)
                    this);

            DangerZoneClusterRenderer renderer = new DangerZoneClusterRenderer(
                    (AppCompatActivity) getActivity(), map, clusterManager);
            clusterManager.setRenderer(renderer);
        }

        // A latitude or longitude of exactly 0 counts as no location; saved preferences default to
        // 0f, so a first run with no fix falls back to the default coordinates in the string
        // resources.
        if (latLng == null || latLng.longitude == 0f || latLng.latitude == 0f) {
            // Not a valid location
            latLng = new LatLng(Float.valueOf(getString(R.string.default_latitude)),
                    Float.valueOf(getString(R.string.default_longitude)));
            log("\tdefaulting user location: " + latLng);
        }

        // Markers from the previous map state are dropped, so the lookup maps are emptied with
        // them.
        pointsByMarker.clear();
        markersById.clear();

        map.clear();
        clusterManager.clearItems();
        visibleRegion = null;

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    void log(String s) {
        Logger.logInfo("DangerZoneFragment: " + s);
    }

    /**
     * Fits the camera to every item of the cluster with 50 pixels of padding; any exception from
     * the camera update is logged instead of propagated.
     */
    private void moveCameraToCluster(Cluster<DangerZoneClusterItem> cluster) {
        log("moveCameraToCluster()");

        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem item : cluster.getItems()) {
            // Extend bounds to see all icons.
            builder.include(item.getPosition());
        }
        LatLngBounds bounds = builder.build();
        try {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
        } catch (Exception e) {
            log("\tException: " + e);
        }
    }

    /**
     * Registers the marker in both lookup maps so onMarkerClick handles it directly rather than
     * passing it to the cluster manager.
     */
    private void addPointMarker(DangerZoneClusterItem item) {
        MarkerOptions options = new MarkerOptions();
        options.position(item.getPosition());
        options.title(item.getSsid());
        options.icon(BitmapDescriptorFactory.fromResource(item
                .getMarkerIcon()));

        Marker marker = map.addMarker(options);
        markersById.put(item.getId(), marker);
        pointsByMarker.put(marker, item);
    }

    /**
     * Either fine or coarse location is enough.
     */
    private boolean hasLocationPermission() {
        return PermissionChecker.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Centers the camera 300 pixels below the point on screen, so the point stays visible above
     * the details panel. A point at screen (540, 800) gives a target at (540, 1100); once that
     * target is centered, the point sits 300 pixels above the center.
     */
    private void moveCameraToPoint(DangerZoneClusterItem point) {
        log("moveCameraToPoint(): " + point);
        // Need to account for detail pane
        Projection projection = map.getProjection();
        LatLng latlng = point.getPosition();
        LatLng target = new LatLng(latlng.latitude, latlng.longitude);
        Point projected = projection.toScreenLocation(target);
        projected.set(projected.x, projected.y + 300);
        LatLng unprojected = projection.fromScreenLocation(projected);
        map.animateCamera(CameraUpdateFactory.newLatLng(unprojected));
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.danger_zone);
    }

    /**
     * The zoom is only stored when positive, so an earlier saved zoom survives a zero or negative
     * value. The latitude and longitude are always written, and apply writes them asynchronously.
     */
    public void saveCameraPosition(Context context, float lat, float lng, float zoom) {

        SharedPreferences prefs = context.getSharedPreferences("danger_zone",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = prefs.edit();

        if (zoom > 0) {
            ed.putFloat("zoom", zoom);
        }
        ed.putFloat("latitude", lat);
        ed.putFloat("longitude", lng);

        ed.apply();
    }

    /**
     * Saves the center of the visible bounds, which onMapReady reads back as its fallback start
     * position.
     */
    public void saveCameraBounds(Context context, LatLngBounds bounds, float zoom) {
        saveCameraPosition(context, (float) bounds.getCenter().latitude,
                (float) bounds.getCenter().longitude, zoom);
    }

    /**
     * Animates to the new fix at four levels below the maximum zoom, so a maximum of 21 gives zoom
     * 17.
     */
    @Override
    public void onPositionChanged(GeoPoint location) {
        log("onLocationChanged: " + location);
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, map.getMaxZoomLevel() - 4));
    }

    /**
     * Consumes the back press only to close an open details panel.
     */
    @Override
    public boolean handleBackPress() {
        if (detailsPanel.isShown()) {
            detailsPanel.hide();
            return true;
        }
        return false;
    }

    /**
     * Always returns true, so the clustering library does its own default handling only for clicks
     * passed elsewhere.
     */
    @Override
    public boolean onClusterClick(Cluster<DangerZoneClusterItem> cluster) {
        log("onClusterClick(): zoom=" + map.getCameraPosition().zoom);
        log("\tmax=" + map.getMaxZoomLevel());
        log("\tmin=" + map.getMinZoomLevel());

        // At maximum zoom, a cluster of two or more items can't be split by zooming, so its items
        // are moved from the cluster manager to plain markers and the rest is reclustered. The
        // test compares float zoom levels for exact equality.
        if (map.getCameraPosition().zoom == map.getMaxZoomLevel()
                && cluster.getSize() > 1) {
            log("\tAlready zoomed in and this cluster remains. Break it up.");
            // Already zoomed as far as possible and the cluster still remains,
            // so break it apart into single markers.
            for (DangerZoneClusterItem item : cluster.getItems()) {
                clusterManager.removeItem(item);
                addPointMarker(item);
            }
            clusterManager.cluster();
        } else {

            // Do a zoom into the cluster so it breaks apart.
            // Zoom to fit all the pois within the cluster.
            moveCameraToCluster(cluster);
        }
        return true;
    }

    /**
     * A null item returns false and leaves the click to the default handling.
     */
    @Override
    public boolean onClusterItemClick(DangerZoneClusterItem z) {
        log("onClusterItemClick: " + z);
        if (z != null) {
            moveCameraToPoint(z);
            detailsPanel.bindPoint(z.getPoint());
            detailsPanel.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A request is needed when there is no stored region or when either new corner falls outside
     * it. Zooming in keeps both corners inside and only reclusters; panning or zooming out
     * requests again. visibleRegion changes only when a request is made, so it always holds the
     * bounds last requested.
     */
    @Override
    public void onCameraIdle() {

        log("onCameraIdle:");

        LatLngBounds oldBounds = visibleRegion != null ? visibleRegion.latLngBounds : null;
        LatLngBounds newBounds = map.getProjection().getVisibleRegion().latLngBounds;
        saveCameraBounds(getContext(), newBounds, map.getCameraPosition().zoom);

        boolean needRequest = false;
        if (visibleRegion != null) {
            log("\toldBounds:" + visibleRegion.latLngBounds);
            log("\tnewBounds:" + newBounds);
            needRequest = !visibleRegion.latLngBounds.contains(newBounds.northeast) ||
                    !visibleRegion.latLngBounds.contains(newBounds.southwest);
            if (needRequest) {
                visibleRegion = map.getProjection().getVisibleRegion();
            }
        } else {
            visibleRegion = map.getProjection().getVisibleRegion();
            needRequest = true;
        }

        if (needRequest) {
            log("\tMaking request...");

            // The loading panel is shown only on a first request or when the northeast corner
            // moved more than 1000 as measured by GeoPoint.distanceTo; small pans load without it.
            if (oldBounds == null ||
                    new GeoPoint(oldBounds.northeast.latitude, oldBounds.northeast.longitude)
                            .distanceTo(new GeoPoint(newBounds.northeast.latitude,
                                    newBounds.northeast.longitude)) > 1000) {
                loadingPanel.show();
            }

            // Request the points inside the north-east / south-west corners of the visible region
            LatLngBounds bounds = visibleRegion.latLngBounds;

            // The request is bounded by the northeast and southwest corners of the region just
            // stored.
            double northFarLatitude = bounds.northeast.latitude;
            double northFarLongitude = bounds.northeast.longitude;
            DangerZoneLocation northFarLocation = new DangerZoneLocation(northFarLatitude,
                    northFarLongitude);
            double southNearLatitude = bounds.southwest.latitude;
            double southNearLongitude = bounds.southwest.longitude;
            DangerZoneLocation southernEdgeLocation = new DangerZoneLocation(southNearLatitude,
                    southNearLongitude);

            ZipsApp.getInstance().getDangerZone()
                    .getPointsByBounds(northFarLocation, southernEdgeLocation, dangerZoneListener);
        } else {
            log("\tBypassing request.");
            clusterManager.cluster();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        log("onHiddenChanged()");
        super.onHiddenChanged(hidden);
    }

    /**
     * Runs after each getMapAsync from onResume or the permission callback, so the start position
     * and zoom are worked out again each time.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        log("onMapReady()");

        SharedPreferences prefs = getContext().getSharedPreferences("danger_zone",
                Context.MODE_PRIVATE);

        // User position.

        LatLng latLng = null;
        // Start camera at last known position.
        if (hasLocationPermission()) {
            PositionManager manager = ZDetection2.getPositionManager(getContext());
            String provider = manager.getBestProvider();
            log("\tprovider:" + provider);
            try {
                GeoPoint location = manager.getLastKnownPosition(provider);
                if (location != null) {
                    latLng = new LatLng(location.getLatitude(), location.getLongitude());
                }
                // Asks for one fresh fix with this fragment as listener. An exception here is
                // logged and the saved preferences are used instead.
                manager.requestSingleUpdate(this);
            } catch (Exception e) {
                log("\tException:" + e);
            }
        }

        // User position from persisted data.

        if (latLng == null) {

            float lat = prefs.getFloat("latitude", 0f);
            float lng = prefs.getFloat("longitude", 0f);

            latLng = new LatLng(lat, lng);
        }

        // Last zoom level from persisted data.

        float zoom = prefs.getFloat("zoom", map.getMaxZoomLevel() - 5);

        initialize5(latLng, zoom);
    }

    /**
     * The map's only marker listener is this fragment. Markers split out of clusters open the
     * details panel here, and all other markers go to the cluster manager, which calls
     * onClusterClick or onClusterItemClick.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        log("onMarkerClick()");
        if (markersById.containsValue(marker)) {
            log("\tOpen marker.");
            // Clicked item that is not part of a cluster.
            DangerZoneClusterItem clusterItem = pointsByMarker.get(marker);
            moveCameraToPoint(clusterItem);
            detailsPanel.bindPoint(clusterItem.getPoint());
            detailsPanel.show();
            return true;
        } else {
            log("\tOpen cluster.");
            return clusterManager.onMarkerClick(marker);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        log("onProviderDisabled: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        log("onProviderEnabled: " + provider);
    }

    @Override
    public void onResume() {
        log("onResume()");
        super.onResume();
        // Requests the map on every resume, so initialize5 runs again and clears the previous
        // markers.
        getMapAsync(this);
    }

    @Override
    public void onStart() {
        log("onStart()");
        super.onStart();
        // Both panels are rebuilt on each start, attached to this fragment's root view.
        detailsPanel = new DangerZoneDetails((AppCompatActivity) getActivity(),
                (ViewGroup) getView());
        loadingPanel = new DangerZoneOverlay((AppCompatActivity) getActivity(),
                (ViewGroup) getView());
        // Make sure we have location permission
        PermissionChecker2 permChecker = new PermissionChecker2(getContext(), false);

        ArrayList<String> requiredPermissions = permChecker.getRequiredPermissions();

        // Ask for location permission again if it is required but not granted yet
        if ((requiredPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                || requiredPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION))
                && !hasLocationPermission()) {

            permChecker.setAlwaysShowJustification(true);

            List<String> permissionsToRequest = new ArrayList<>();
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);

            // The callback requests the map again once the user has answered.
            permChecker.checkPermissions(new PermissionCallback(this), permissionsToRequest);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        log("onStatusChanged: " + provider);
    }

    @Override
    public void onStop() {
        log("onStop()");
        super.onStop();
        // Clearing both fields makes the next onMapReady wire the map again and its first camera
        // stop request points.
        initialized = false;
        visibleRegion = null;
    }
}
