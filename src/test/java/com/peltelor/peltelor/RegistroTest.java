package com.peltelor.peltelor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

// El registro (Activity_Registro) y DialogoUbicacion sobre la pantalla de registro.
@Config(shadows = RegistroTest.SombraGeocoder.class)
public class RegistroTest extends PruebaBase {

    // El ShadowGeocoder de Robolectric no responde al getFromLocationName síncrono en SDK 35 (agota el tiempo
    // con IOException): esta sombra responde a las dos búsquedas con la lista que pone la prueba.
    @Implements(Geocoder.class)
    public static class SombraGeocoder {
        /**
         * Static because Robolectric creates the shadow instance itself. The test sets it before
         * each lookup.
         */
        static List<Address> respuesta;

        @Implementation
        protected List<Address> getFromLocationName(String nombre, int maximo) {
            return respuesta;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitud, double longitud, int maximo) {
            return respuesta;
        }
    }

    @Test
    public void registraConUbicacionDelDialogoEInstrumentos() throws Exception {
        // No registraMusico here, so start-up lands on registration with the account email already
        // filled in.
        Activity_Registro r = Robolectric.buildActivity(Activity_Registro.class, arrancaApp()).setup().get();
        assertEquals(EMAIL, r.txtEmail.getText().toString());

        // Sin nombre ni ubicación, y con nombre sin ubicación: el aviso y nada enviado.
        r.bAceptar.performClick();
        assertEquals(r.getString(R.string.cpRequerido), ShadowToast.getTextOfLatestToast());
        r.txtNombre.setText("Ana");
        // Reset so the second check cannot pass on the toast left by the first click.
        ShadowToast.reset();
        r.bAceptar.performClick();
        assertEquals(r.getString(R.string.cpRequerido), ShadowToast.getTextOfLatestToast());

        // Búsqueda de una dirección: marca y cámara en el punto; al aceptar llegan la dirección y las coordenadas.
        SombraGeocoder.respuesta = direccion("Calle Mayor 1", "28013", "Madrid", null, "Madrid", 40.4153, -3.7074);
        DialogoUbicacion d = abreDialogo(r, r.txtDireccion);
        d.txtDireccion.setText("Calle Mayor 1, Madrid");
        d.btnBuscar.performClick();
        assertEquals(1, d.mapa.getMarcadores().size());
        assertEquals(-3.7074, d.mapa.getObjetivoCamara().longitude, 0);
        d.btnAceptar.performClick();
        // Lets the dismissal be processed before isAdded is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(d.isAdded());
        // The subarea is null here, so the province comes from the admin area "Madrid".
        assertEquals("Calle Mayor 1|28013|Madrid|Madrid|40.4153|-3.7074", pantalla(r));

        // Pulsación en el mapa (desde otro campo): la marca se mueve y la provincia sale de la subárea.
        SombraGeocoder.respuesta = direccion("Carrer Gran 5", "08002", "Barcelona", "Barcelona", "Cataluña", 0, 0);
        d = abreDialogo(r, r.txtLocalidad);
        // The second click moves the marker instead of adding one, so there is still only one.
        d.mapa.simulaClick(new LatLng(41.0, 2.0));
        d.mapa.simulaClick(new LatLng(41.3851, 2.1734));
        assertEquals(1, d.mapa.getMarcadores().size());
        d.btnAceptar.performClick();
        // The province comes from the subarea "Barcelona" rather than the area "Cataluña".
        assertEquals("Carrer Gran 5|08002|Barcelona|Barcelona|41.3851|2.1734", pantalla(r));

        // Con ubicación pero sin nombre: el aviso.
        r.txtNombre.setText("");
        ShadowToast.reset();
        r.bAceptar.performClick();
        assertEquals(r.getString(R.string.cpRequerido), ShadowToast.getTextOfLatestToast());
        // Still null, so no registration request was started.
        assertNull(r.insertaMusicoWS);

        // Instrumentos en los desplegables, y registro completo.
        r.btnInstrumentos.performClick();
        // Selection is by adapter id. Instruments left untouched stay at 1, as the server record
        // shows.
        selecciona(r.sInstrumento, 2);
        selecciona(r.sInstrumento2, 4);
        r.btnPerfil.performClick();
        r.txtNombre.setText("Ana");
        r.txtApellidos.setText("Núñez");
        r.bAceptar.performClick();
        Intent siguiente = esperaActividad(r);
        assertEquals(Activity_Principal.class.getName(), siguiente.getComponent().getClassName());

        JSONObject m = new JSONArray(pideServidor("GET", "/restapi/index.php/musico/" + EMAIL, null)).getJSONObject(0);
        // The server keeps the last dialog result (Barcelona) and the coordinates as numbers.
        assertEquals("Ana|Núñez|2|4|1|1|1|Carrer Gran 5|Barcelona|41.3851|2.1734", m.getString("Nombre") + "|"
                + m.getString("Apellidos") + "|" + m.getInt("Instrumento") + "|" + m.getInt("Instrumento2") + "|"
                + m.getInt("Instrumento3") + "|" + m.getInt("Instrumento4") + "|" + m.getInt("Instrumento5") + "|"
                + m.getString("Direccion") + "|" + m.getString("Provincia") + "|" + m.getDouble("latitud") + "|"
                + m.getDouble("longitud"));
        SharedPreferences p = contexto.getSharedPreferences("Peltelor", Context.MODE_PRIVATE);
        // The preferences keep the coordinates as text.
        assertEquals("Ana|4|Barcelona|41.3851|2.1734", p.getString("nombre", null) + "|" + p.getInt("instrumento2", 0)
                + "|" + p.getString("provincia", null) + "|" + p.getString("latitud", null) + "|"
                + p.getString("longitud", null));
    }

    private static List<Address> direccion(String linea, String cp, String localidad, String subarea, String area,
                                           double latitud, double longitud) {
        Address a = new Address(Locale.getDefault());
        a.setAddressLine(0, linea);
        a.setPostalCode(cp);
        a.setLocality(localidad);
        a.setSubAdminArea(subarea);
        a.setAdminArea(area);
        a.setLatitude(latitud);
        a.setLongitude(longitud);
        return Arrays.asList(a);
    }

    // Pulsa el campo y devuelve el diálogo de ubicación que abre.
    private static DialogoUbicacion abreDialogo(Activity_Registro r, View campo) {
        campo.performClick();
        ShadowLooper.idleMainLooper();
        DialogoUbicacion d = null;
        // Only a resumed instance is taken, so a dismissed dialog still in the list is not
        // returned. The result is null if none opened.
        for (Fragment f : r.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogoUbicacion && f.isResumed()) {
                d = (DialogoUbicacion) f;
            }
        }
        return d;
    }

    // Dirección, CP, localidad, provincia y coordenadas de la pantalla de registro.
    private static String pantalla(Activity_Registro r) {
        return r.txtDireccion.getText() + "|" + r.txtCp.getText() + "|" + r.txtLocalidad.getText() + "|"
                + r.txtProvincia.getText() + "|" + r.latitud + "|" + r.longitud;
    }
}
