// Sustituto de com.google.android.gms.maps.CameraUpdate (Google Play services, mapas), que ningún
// repositorio sirve en la versión que usa el código: guarda el destino y el zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    final LatLng objetivo;
    final float zoom;

    CameraUpdate(LatLng objetivo, float zoom) {
        this.objetivo = objetivo;
        this.zoom = zoom;
    }
}
