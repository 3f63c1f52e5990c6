// Stand-in for Google Maps' GoogleMap (the map service and Play services can't run here): keeps the markers, camera and location setting it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean mMyLocationEnabled;

    public boolean isMyLocationEnabled() { return mMyLocationEnabled; }
    public void setMyLocationEnabled(boolean enabled) { mMyLocationEnabled = enabled; }
    public CameraPosition getCameraPosition() { return mCameraPosition; }
    public void moveCamera(CameraUpdate update) { mCameraPosition = new CameraPosition(update.getTarget(), update.getZoom()); }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /** The markers now on the map (stand-in only, for reading). */
    public List<Marker> getMarkers() { return Collections.unmodifiableList(mMarkers); }
}
