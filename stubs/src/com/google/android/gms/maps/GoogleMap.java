// Stand-in for Google Maps' GoogleMap (see SupportMapFragment): no renderer, so markers and camera
// moves are taken and not drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public void addMarker(MarkerOptions marker) {
    }

    public void animateCamera(CameraUpdate update) {
    }
}
