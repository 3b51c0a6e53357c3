// Stand-in for Google Play services Maps (not servable here): told when the map object can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
