// Stand-in for Google Maps' SupportMapFragment, which no registry serves for the support library.
// A map renderer isn't rebuilt: the fragment shows a plain empty map area, and its GoogleMap
// takes the markers and camera moves it is given and draws none.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View area = new View(getActivity());
        area.setBackgroundColor(Color.rgb(200, 230, 201));
        return area;
    }

    public GoogleMap getMap() {
        return map;
    }
}
