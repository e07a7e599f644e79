// Stand-in for Google Maps' LatLng (see SupportMapFragment): a place, which no renderer here draws.
package com.google.android.gms.maps.model;

public class LatLng {
    public LatLng(double latitude, double longitude) {
    }
}
