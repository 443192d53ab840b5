// Sustituto de com.google.android.gms.maps.model.LatLng (Google Play services, mapas), que ningún
// repositorio sirve en la versión que usa el código.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
