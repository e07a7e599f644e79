// Stand-in for Google Maps' MarkerOptions (see SupportMapFragment): a marker, which no renderer
// here draws.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }
}
