package com.peltelor.peltelor;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user choose a point, by tapping the map or by searching an address. On accept, the
 * point is reverse-geocoded and handed to the host activity, and then the dialog closes.
 */
public class DialogoUbicacion extends DialogFragment implements GoogleMap.OnMapClickListener {

    // Referencia al botón aceptar.
    Button btnAceptar;

    // Referencia al mapa de google.
    GoogleMap mapa;

    // Referencia al objeto que permite geolocalizar posiciones del mapa.
    Geocoder geocoder;

    // Geolocalización de las coordenadas de un punto.
    Address direccion;

    // Marca puesta encima del punto que se ha elegido en el mapa.
    MarkerOptions marca;

    // Referencia al cuadro de búsqueda geográfica.
    EditText txtDireccion;

    // Botón de búsqueda.
    ImageButton btnBuscar;

    // Iface para comunicar el mapa con la activity.
    iface_carga_ubicacion ifaceUbicacion;

    // Referencia al fragmento que contendrá el mapa.
    SupportMapFragment fragment;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstaceState) {

        // Cargamos la vista que contendrá el fragment.
        View vista = inflater.inflate(R.layout.dialogo_ubicacion, container, false);

        // Cargamost los botones.
        geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
        txtDireccion = (EditText)vista.findViewById(R.id.txtDireccion);
        btnAceptar = (Button)vista.findViewById(R.id.btnAceptar);
        // Without a marker, accept closes the dialog and reports nothing. With a marker, a failed
        // or empty lookup keeps the dialog open. A toast is shown only on IOException.
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Comprobamos si hay marca.
                if(marca != null) {

                    // Vamos a obtener la direcciín del punto pulsado en el mapa.
                    List<Address> direccion = null;
                    try{
                        // Ahora obtenemos la dirección de las coordenadas del punto del mapa.
                        direccion = geocoder.getFromLocation(marca.getPosition().latitude,marca.getPosition().longitude,1);

                    }catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.errorServidor, Toast.LENGTH_SHORT).show();
                    }

                    if(direccion != null && direccion.size() > 0) {

                        // Cargamos las coordenadas en el layout del anuncio.
                        ifaceUbicacion.direccion(direccion.get(0), new LatLng(marca.getPosition().latitude,marca.getPosition().longitude));

                        // Salimos del diálogo cargando al vuelta los datos.
                        dismiss();
                    }
                }else {
                    dismiss();
                }

            }
        });

        // Cargamos el fragment de google maps.
        fragment = new SupportMapFragment();
        // The commit is asynchronous, so the map is not reachable here. It is fetched in onResume,
        // once the child fragment is in place.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.mapa, fragment).commit();


        // Colocamos el título en el fragment.
        getDialog().setTitle(getResources().getString(R.string.direccion));

        // Cargamos los botones del dialogo de búsqueda geográfica.
        btnBuscar = (ImageButton)vista.findViewById(R.id.btnBusqueda);

        // Configuramos la acción del botón
        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Comprobamos que hay letras en el dialogo de búsqueda.
                if(txtDireccion.getText().length() != 0){

                    try{

                        // Obtenemos una lista de direcciones, seleccionamos el primer objeto de la lista.
                        List<Address> direcciones = geocoder.getFromLocationName(txtDireccion.getText().toString(),1);
                        // No match leaves the current marker and camera unchanged.
                        if (direcciones == null || direcciones.isEmpty()) {
                            return;
                        }
                        direccion = direcciones.get(0);

                    } catch (IOException e) {
                        e.printStackTrace();
                        // Sin dirección nueva no se mueve la marca a la búsqueda anterior
                        return;
                    }

                    // Sin dirección encontrada no hay dónde situar la marca.
                    if (direccion == null) {
                        return;
                    }

                    //Comprobamos si hay crear o mover la marca..
                    if(marca == null) {

                        // Creamos la marca y la situamos en la posición..
                        marca = new MarkerOptions().position(
                                new LatLng(
                                        direccion.getLatitude(),
                                        direccion.getLongitude()));
                    }else {

                        // Borramos la marcar existente, y creamos una nueva marca..
                        mapa.clear();
                        marca.position(new LatLng(
                                direccion.getLatitude(),
                                direccion.getLongitude()));
                    }

                    // Añadimos la marca en el mapa
                    mapa.addMarker(marca);

                    // Ahora animamos la cámara en la posición..
                    CameraUpdate camara = CameraUpdateFactory.newLatLngZoom(new LatLng(
                                            direccion.getLatitude(),
                                            direccion.getLongitude()),14);

                    // Animamos la cámara.
                    mapa.animateCamera(camara);


                }
            }
        });

        return vista;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Obtenemos el mapa y añadimos el evento onMapClick.
        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapa);
        // This runs on every resume, so the click listener is set again each time the dialog comes
        // back.
        mapa = mapFragment.getMap();
        mapa.setOnMapClickListener(this);
    }

    @Override
    public void onMapClick(LatLng latLng) {

        // Comprobamos si hay que añadir una marca o moverla.
        if(marca == null){

            marca = new MarkerOptions().position(latLng);
        }else{

            // Same single-marker rule as the search: wipe the map, move the options, add again.
            mapa.clear();
            marca.position(latLng);
        }

        // Añadimos la marcar en el mapa.
        mapa.addMarker(marca);

        // Ahora animamos la cámara en la posición..
        CameraUpdate camara = CameraUpdateFactory.newLatLngZoom(latLng,14);

        // Animamos la cámara.
        mapa.animateCamera(camara);

    }

    /**
     * The host activity must implement iface_carga_ubicacion. If it does not, the cast failure is
     * only logged and ifaceUbicacion stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Asignamos el iface a la activity.
        try {
            ifaceUbicacion = (iface_carga_ubicacion) activity;
        }catch(Exception e) {
            Log.e("Error", "La activity debe implementar la interfaz iface_carga_ubicacion");
        }

    }
}
