/*
 * Drives the "your ads" screen of Activity_Principal under Robolectric, checking the list
 * adapter's Cursor rows and the JSON the server returns for datosAnuncio. The first test creates
 * an ad through the form, reopens it from the list and saves it again as an edit. The second test
 * checks the toasts shown when the name or the location is missing. Each test must call abreLista
 * first, because it sets the field p that espera, actual, ubica and eligeFecha all read; espera
 * waits until frameBusqueda holds a fragment of the wanted class.
 */
package com.peltelor.peltelor;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Address;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// Tus anuncios (posición 3 del menú): la lista de la tabla Anuncios y el formulario que crea (POST) o modifica (PUT) un anuncio.
public class TusAnunciosTest extends PruebaBase {

    /**
     * Null until abreLista assigns it, so every other helper depends on abreLista having run.
     */
    private Activity_Principal p;

    @Test
    public void creaYModificaUnAnuncio() throws Exception {
        activity_fragment_lista_anuncios lista = abreLista();
        // The list starts empty, so row 0 checked later is the ad this test creates.
        assertEquals(0, lista.getListAdapter().getCount());
        lista.getView().findViewById(R.id.btnNuevoAnuncio).performClick();
        activity_fragment_perfil_anuncio f = espera(activity_fragment_perfil_anuncio.class);

        // Agrupación (tipo 2) de subtipo 3, con sus datos, fechas de DialogoFecha y ubicación
        selecciona(f.sTipo, 2);
        selecciona(f.sSubtipo, 3);
        f.txtNombre.setText("Banda Ñandú");
        f.txtTelefono.setText("600111222");
        // DatePickerDialog months are zero-based: 0 gives January and 10 gives November, hence
        // "15/01/2030" and "30/11/2030" below.
        eligeFecha(f.txtFechaInicio, 2030, 0, 15);
        eligeFecha(f.txtFechaFin, 2030, 10, 30);
        assertEquals("15/01/2030", f.txtFechaInicio.getText().toString());
        assertEquals("30/11/2030", f.txtFechaFin.getText().toString());
        // ubica always hands over the same "Gran Vía 1" Address, so only the latitude checked
        // later depends on these coordinates.
        ubica(40.42, -3.70);
        assertEquals("Gran Vía 1", f.txtDireccion.getText().toString());
        f.btnAceptar.performClick();

        // Llega al servidor y a la lista
        lista = espera(activity_fragment_lista_anuncios.class);
        // espera polls until the list replaces the form, instead of assuming the switch happens at
        // once.
        assertEquals(1, lista.getListAdapter().getCount());
        // Column 1 of the list cursor holds the ad name.
        assertEquals("Banda Ñandú", ((Cursor) lista.getListAdapter().getItem(0)).getString(1));
        JSONObject anuncio = datosAnuncio(1);
        assertEquals(EMAIL, anuncio.getString("musico"));
        assertEquals(2, anuncio.getInt("tipo"));
        assertEquals(3, anuncio.getInt("subtipo"));
        assertEquals("Banda Ñandú", anuncio.getString("Nombre"));
        assertEquals("600111222", anuncio.getString("Telefono"));
        assertEquals(40.42, anuncio.getDouble("latitud"), 1e-9);
        // The form shows dd/MM/yyyy, but the server receives the same day as "yyyy-MM-dd
        // 00:00:00".
        assertEquals("2030-01-15 00:00:00", anuncio.getString("fechaInicio"));
        assertEquals("2030-11-30 00:00:00", anuncio.getString("fechaFin"));

        // Reabierto desde la lista: el formulario trae el anuncio y el botón a sus eventos
        shadowOf(lista.getListView()).performItemClick(0);
        f = espera(activity_fragment_perfil_anuncio.class);
        assertEquals("Banda Ñandú", f.txtNombre.getText().toString());
        assertEquals(2, f.sTipo.getSelectedItemId());
        assertEquals(3, f.sSubtipo.getSelectedItemId());
        assertEquals("Gran Vía 1", f.txtDireccion.getText().toString());
        assertEquals("15/01/2030", f.txtFechaInicio.getText().toString());
        // A saved ad of type 2 shows btnFunciones with the tusEventos label.
        assertEquals(View.VISIBLE, f.btnFunciones.getVisibility());
        assertEquals(p.getString(R.string.tusEventos), f.btnFunciones.getText().toString());

        // Guardar lo modifica (PUT) en el servidor y en su fila
        f.txtNombre.setText("Banda Ñandú Trío");
        f.btnAceptar.performClick();
        lista = espera(activity_fragment_lista_anuncios.class);
        assertEquals(1, lista.getListAdapter().getCount());
        assertEquals("Banda Ñandú Trío", ((Cursor) lista.getListAdapter().getItem(0)).getString(1));
        anuncio = datosAnuncio(1);
        assertEquals("Banda Ñandú Trío", anuncio.getString("Nombre"));
        assertEquals("2030-01-15 00:00:00", anuncio.getString("fechaInicio"));
        // Nothing exists at id 2 after the second save, which proves the save changed ad 1 rather
        // than adding another.
        assertEquals("[]", pideServidor("GET", "/restapi/index.php/datosAnuncio/2", null));
    }

    @Test
    public void sinNombreOSinUbicacionPideElCp() throws Exception {
        abreLista().getView().findViewById(R.id.btnNuevoAnuncio).performClick();
        activity_fragment_perfil_anuncio f = espera(activity_fragment_perfil_anuncio.class);
        f.txtNombre.setText("Banda");
        f.btnAceptar.performClick();
        // Accepting with a name but no location shows exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        f.txtNombre.setText("");
        ubica(40.42, -3.70);
        f.btnAceptar.performClick();
        // With a location but an empty name, a second toast is shown, and its text is cpRequerido.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(p.getString(R.string.cpRequerido), ShadowToast.getTextOfLatestToast());
    }

    // Abre la pantalla principal y en ella la lista de tus anuncios
    private activity_fragment_lista_anuncios abreLista() throws Exception {
        p = abrePrincipal();
        // Position 3 of the menu is the ads list.
        p.seleccionaFragment(3);
        return espera(activity_fragment_lista_anuncios.class);
    }

    // Espera a que frameBusqueda muestre un fragment de esa clase
    private <T> T espera(final Class<T> clase) throws Exception {
        // The lambda calls actual() again on each check, because the fragment in frameBusqueda
        // changes while the test waits.
        esperaHasta(() -> clase.isInstance(actual()));
        return clase.cast(actual());
    }

    private Fragment actual() {
        return p.getSupportFragmentManager().findFragmentById(R.id.frameBusqueda);
    }

    // Lo que DialogoUbicacion entrega a la actividad al aceptar un punto
    private void ubica(double latitud, double longitud) {
        // Only the address line is asserted; the locality, postal code and region just complete
        // the Address given to p.direccion.
        Address direccion = new Address(new Locale("es", "ES"));
        direccion.setAddressLine(0, "Gran Vía 1");
        direccion.setLocality("Madrid");
        direccion.setPostalCode("28013");
        direccion.setAdminArea("Madrid");
        // Calls the activity's callback directly, so no map or geocoder is involved.
        p.direccion(direccion, new LatLng(latitud, longitud));
    }

    // Pulsa el campo de fecha y elige el día en el DatePickerDialog de DialogoFecha
    private void eligeFecha(EditText campo, int anyo, int mes, int dia) {
        campo.performClick();
        // Runs the work posted by the click, so the dialog exists before getLatestDialog reads it.
        shadowOf(p.getMainLooper()).idle();
        DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialogo.updateDate(anyo, mes, dia);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date reach the field before the caller reads its text.
        shadowOf(p.getMainLooper()).idle();
    }

    private static JSONObject datosAnuncio(int id) throws Exception {
        // The server answers with an array; getJSONObject(0) throws on "[]", so this helper is
        // only called for ids that exist.
        return new JSONArray(pideServidor("GET", "/restapi/index.php/datosAnuncio/" + id, null)).getJSONObject(0);
    }
}
