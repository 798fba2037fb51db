/*
 * Draws map markers for danger zone items using the map clustering library. A group of two or more
 * items becomes one cluster marker. Its icon comes from a single inflated layout that is refilled
 * and drawn to a bitmap each time a cluster is about to render. The pin switches to the danger
 * image if any item's point reports danger, and a text shows the item count. A single item uses
 * the icon resource the item itself supplies. Every cluster render reuses the one layout, so the
 * view only ever holds the most recently drawn cluster's state.
 */
package com.prinevia.zips.ui.dangerzone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.prinevia.zips.R;

import java.util.Collection;

class DangerZoneClusterRenderer extends DefaultClusterRenderer<DangerZoneClusterItem> {
    private final View clusterView;
    private final ImageView clusterIcon;
    private final TextView clusterCount;

    DangerZoneClusterRenderer(AppCompatActivity activity,
        GoogleMap map,
        ClusterManager<DangerZoneClusterItem> clusterManager) {
        super(activity, map, clusterManager);
        // Inflated with no parent, so the view is never attached to a window; it exists only to be
        // measured and drawn into bitmaps.
        clusterView = activity.getLayoutInflater().inflate(R.layout.dangerzone_cluster,
            null);
        clusterIcon = (ImageView) clusterView.findViewById(R.id.image);
        clusterCount = (TextView) clusterView.findViewById(R.id.amu_text);
    }

    private Bitmap renderToBitmap() {
        int spaceSpec = View.MeasureSpec.UNSPECIFIED;
        // UNSPECIFIED is zero, so this spec carries size 0 in unspecified mode, which lets the
        // view measure itself at its natural content size in both directions.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(spaceSpec, spaceSpec);
        clusterView.measure(measureSpec, measureSpec);

        int measuredWidth = clusterView.getMeasuredWidth();
        int measuredHeight = clusterView.getMeasuredHeight();

        // Laying out at the measured size gives each child its position before draw; the bitmap
        // below gets exactly these dimensions.
        clusterView.layout(0, 0, measuredWidth, measuredHeight);
        Bitmap r = Bitmap.createBitmap(measuredWidth, measuredHeight,
                Bitmap.Config.ARGB_8888);
        // Starts the bitmap fully transparent so only the layout's own pixels show around the pin
        // on the map.
        r.eraseColor(Color.TRANSPARENT);
        Canvas c = new Canvas(r);
        clusterView.draw(c);
        return r;
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<DangerZoneClusterItem> cluster,
        MarkerOptions markerOptions) {

        Collection<DangerZoneClusterItem> markers = cluster.getItems();

        boolean isDangerous = false;
        // Stops at the first dangerous item, since one is enough to choose the danger image; a
        // cluster with no dangerous items keeps the normal image.
        for (DangerZoneClusterItem pirateAttackMarker : markers) {
            if (pirateAttackMarker.getPoint().isDangerous()) {
                isDangerous = true;
                break;
            }
        }

        if (isDangerous) {
            clusterIcon.setImageResource(R.drawable.ic_dz_pin_cluster_danger);

        } else {
            clusterIcon.setImageResource(R.drawable.ic_dz_pin_cluster_normal);
        }

        // The label is the cluster size as text, so a cluster of 4 items shows "4".
        clusterCount.setText(String.valueOf(cluster.getSize()));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(renderToBitmap()));
    }

    @Override
    protected void onBeforeClusterItemRendered(DangerZoneClusterItem marker, MarkerOptions markerOptions) {

        markerOptions.icon(
            BitmapDescriptorFactory.fromResource(marker.getMarkerIcon()));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<DangerZoneClusterItem> cluster) {
        // A lone item keeps its own marker from onBeforeClusterItemRendered; with two or more
        // items the combined cluster icon is drawn.
        return cluster.getSize() > 1;
    }
}
