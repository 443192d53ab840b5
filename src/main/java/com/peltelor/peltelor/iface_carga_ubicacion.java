/*
 * Callback that receives a resolved postal address together with its map coordinates.
 */
package com.peltelor.peltelor;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

public interface iface_carga_ubicacion {
    public void direccion(Address address,LatLng latlng);
}
