package com.prinevia.zips.ui.dangerzone;

import static com.prinevia.zips.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.prinevia.standin.Console;
import com.prinevia.zips.AppStart;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Danger Zone map: with Danger Zone on and two dangerous access points (seen attacked) a few
 * metres from the device, the map shows them as one cluster; a tap zooms in, a tap at the closest
 * zoom splits it, and a tap on a point shows its details.
 */
@RunWith(RobolectricTestRunner.class)
public class DangerZoneMapTest {
    private static final LatLng CAFE = new LatLng(48.8584, 2.29450), LIBRARY = new LatLng(48.8584, 2.29452);

    @Test
    public void mapShowsNearbyPointsAsAClusterThatSplitsOnTap() throws Exception {
        Console.set("app.dangerzone", "true");
        Console.set("http.standins", "true");
        Console.set("http.port", "0");
        Console.set("dangerzone.points", "Free Cafe|AA:BB:CC:00:11:22|" + CAFE.latitude + "|" + CAFE.longitude + "|true|ARP_MITM/3/2024-05-01T10:00:00,"
                + "Library|AA:BB:CC:00:11:33|" + LIBRARY.latitude + "|" + LIBRARY.longitude + "|false|SSL_STRIP/1/2024-05-02T08:30:00");
        Context context = RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8585);
        here.setLongitude(2.2946);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ZipsActivity activity = AppStart.toDashboard();
        await(() -> activity.findViewById(R.id.danger_zone) != null && activity.findViewById(R.id.danger_zone).isShown());
        activity.findViewById(R.id.danger_zone).performClick();
        await(() -> activity.getCurrentFragment() instanceof DangerZoneFragment);
        DangerZoneFragment map = (DangerZoneFragment) activity.getCurrentFragment();
        // points asked for the visible region (the loading panel shows) and answered (it hides)
        await(() -> map.visibleRegion != null && map.getView().findViewById(R.id.splash_progress) == null);

        assertTrue(map.map.getProjection().getVisibleRegion().latLngBounds.contains(CAFE));
        float zoom = map.map.getCameraPosition().zoom;
        tap(map, CAFE); // the cluster: zoom in to it
        await(() -> map.map.getCameraPosition().zoom > zoom);
        assertEquals(map.map.getMaxZoomLevel(), map.map.getCameraPosition().zoom, 0);
        tap(map, CAFE); // still one cluster at the closest zoom: split into its points
        assertEquals(2, map.markersById.size());
        tap(map, LIBRARY);
        await(() -> map.getView().findViewById(R.id.dz_label) != null);
        assertEquals("Library", ((TextView) map.getView().findViewById(R.id.dz_label)).getText().toString());
        assertEquals("1", ((TextView) map.getView().findViewById(R.id.dz_elevated_count)).getText().toString());
    }

    private static void tap(DangerZoneFragment map, LatLng at) {
        Point p = map.map.getProjection().toScreenLocation(at);
        long t = SystemClock.uptimeMillis();
        View surface = map.getView();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        ShadowLooper.idleMainLooper();
    }
}
