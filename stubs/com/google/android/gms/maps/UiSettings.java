// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps): which map controls show.
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap map;
    boolean myLocationButtonEnabled = true;
    boolean mapToolbarEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.updateMyLocationButton();
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
