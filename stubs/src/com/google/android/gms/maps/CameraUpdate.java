// Stand-in for Google Maps' CameraUpdate (see SupportMapFragment): a camera move, which no
// renderer here draws.
package com.google.android.gms.maps;

public class CameraUpdate {
}
