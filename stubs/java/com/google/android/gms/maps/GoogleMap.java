// Sustituto de com.google.android.gms.maps.GoogleMap (Google Play services, mapas), que ningún
// repositorio sirve en la versión que usa el código. No pinta nada: guarda las marcas, la cámara,
// el tipo de mapa y el listener de clics; getMarcadores, getObjetivoCamara, getZoom, getTipoMapa y
// simulaClick son para las pruebas.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<MarkerOptions> marcadores = new ArrayList<MarkerOptions>();
    private LatLng objetivoCamara;
    private float zoom;
    private int tipoMapa = MAP_TYPE_NORMAL;
    private OnMapClickListener listenerClick;

    public void setMapType(int tipo) {
        tipoMapa = tipo;
    }

    // Como el mapa real, guarda una copia de las opciones (el código reutiliza el objeto).
    public void addMarker(MarkerOptions opciones) {
        marcadores.add(new MarkerOptions().position(opciones.getPosition()).title(opciones.getTitle()));
    }

    public void clear() {
        marcadores.clear();
    }

    public void animateCamera(CameraUpdate camara) {
        objetivoCamara = camara.objetivo;
        zoom = camara.zoom;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        listenerClick = listener;
    }

    public List<MarkerOptions> getMarcadores() {
        return marcadores;
    }

    public LatLng getObjetivoCamara() {
        return objetivoCamara;
    }

    public float getZoom() {
        return zoom;
    }

    public int getTipoMapa() {
        return tipoMapa;
    }

    // Simula que el usuario pulsa el mapa en ese punto.
    public void simulaClick(LatLng latLng) {
        if (listenerClick != null) {
            listenerClick.onMapClick(latLng);
        }
    }
}
