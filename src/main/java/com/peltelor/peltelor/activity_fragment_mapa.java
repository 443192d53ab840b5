/*
 * Shows the location of the host activity's entidadAnuncio on an embedded map, with a button that
 * opens the same point in an external maps view. onCreateView reads the anuncio from
 * Activity_interactiva, places a titled marker at its coordinates and animates the camera there.
 * Latitude and longitude are kept as strings and parsed to doubles, so non-numeric values throw
 * NumberFormatException.
 */
package com.peltelor.peltelor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class activity_fragment_mapa extends Fragment{

    Button btnIr;
    GoogleMap mapa;
    entidadAnuncio anuncio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_fragment_mapa, container, false);
        anuncio = ((Activity_interactiva)getActivity()).getAnuncio();
        btnIr = (Button)view.findViewById(R.id.btnIr);
        btnIr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String geoUri = "http://maps.google.com/maps?q=loc:" + anuncio.getLatitud() + "," + anuncio.getLongitud() + " (" + anuncio.getNombre() + ")";
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri));
                startActivity(intent);
            }
        });
        // The map belongs to the SupportMapFragment with id map nested in this layout, so it is
        // looked up through the child fragment manager.
        mapa = ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mapa.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(anuncio.getLatitud()),Double.parseDouble(anuncio.getLongitud()))).title(anuncio.getNombre()));
        // Zoom level 16, centred on the same coordinates as the marker, which are read again from
        // the activity.
        CameraUpdate camara = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(((Activity_interactiva)getActivity())
                .getAnuncio().getLatitud()),Double.parseDouble(((Activity_interactiva)getActivity()).getAnuncio().getLongitud())),16);
        mapa.animateCamera(camara);
        return view;
    }
}
