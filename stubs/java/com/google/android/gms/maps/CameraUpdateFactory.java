// Sustituto de com.google.android.gms.maps.CameraUpdateFactory (Google Play services, mapas), que ningún
// repositorio sirve en la versión que usa el código.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng objetivo, float zoom) {
        return new CameraUpdate(objetivo, zoom);
    }
}
