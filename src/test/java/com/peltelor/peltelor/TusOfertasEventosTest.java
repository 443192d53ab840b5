/*
 * Creates a musician and two ads on the server, a shop (type 3) and a venue (type 4), then starts
 * Activity_Principal from arrancaApp's intent. From each ad's form the test opens that ad's offers
 * or events list, adds an item with an image, and edits the offer. It then checks the server's
 * JSON, the uploaded image and the public Ofertas and Eventos tabs of the pager. The second test
 * empties the price while editing and checks that the form stays open and the stored price is
 * unchanged. Each test assigns p itself before calling abreFunciones, espera, eligeFoto or lista,
 * and all navigation is read through frameBusqueda.
 */
package com.peltelor.peltelor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Tus ofertas y eventos: desde el formulario de un anuncio (tienda: ofertas; local: eventos), altas con imagen,
// una modificación, y su aparición en las listas públicas de las pestañas Ofertas y Eventos.
public class TusOfertasEventosTest extends PruebaBase {

    /**
     * Assigned by each test through Robolectric.buildActivity; every helper except titulo and
     * creaAnuncio reads it.
     */
    private Activity_Principal p;

    @Test
    public void ofertaYEventoDeTusAnuncios() throws Exception {
        // Perfil y anuncios en el servidor; Activity_Carga los trae (tabla Anuncios) y abre la pantalla principal
        registraMusico(EMAIL, "Ana", 40.4168, -3.7038);
        // The preferences are cleared before the activity is built, so its start-up reads an empty
        // store.
        contexto.getSharedPreferences("Peltelor", Context.MODE_PRIVATE).edit().clear().commit();
        // The shop is created first and the venue second; the checks below expect the shop at
        // idAnuncio 1 and list position 0, and the venue at idAnuncio 2 and position 1.
        creaAnuncio(3, "Tienda Ñ");
        creaAnuncio(4, "Sala Sol");
        // The ads already exist on the server when setup() runs the activity's lifecycle.
        p = Robolectric.buildActivity(Activity_Principal.class, arrancaApp()).setup().get();

        // Oferta nueva con imagen en la tienda
        activity_fragment_lista_tusofertas ofertas = abreFunciones(0, activity_fragment_lista_tusofertas.class);
        ofertas.getView().findViewById(R.id.btnNuevoAnuncio).performClick();
        activity_fragment_perfil_oferta oferta = espera(activity_fragment_perfil_oferta.class);
        oferta.txtNombre.setText("Guitarra española");
        oferta.txtPrecio.setText("199.5");
        eligeFoto(oferta.btnImagen);
        oferta.btnAceptar.performClick();
        ofertas = espera(activity_fragment_lista_tusofertas.class);
        assertEquals("Guitarra española", titulo(ofertas, 0));
        // oferta/1 looks up an offer by its own id.
        JSONObject o = new JSONArray(pideServidor("GET", "/restapi/index.php/oferta/1", null)).getJSONObject(0);
        assertEquals(1, o.getInt("idAnuncio"));
        assertEquals(199.5, o.getDouble("Precio"), 1e-9);
        // A non-empty body shows that the image was uploaded to imagesO under offer id 1.
        assertTrue(pideServidor("GET", "/imagesO/1.jpg", null).length() > 0);

        // Modificación: reabierta desde la lista, PUT oferta y la lista con el título nuevo
        shadowOf(ofertas.getListView()).performItemClick(0);
        oferta = espera(activity_fragment_perfil_oferta.class);
        assertEquals("Guitarra española", oferta.txtNombre.getText().toString());
        // The price text comes back exactly as it was typed.
        assertEquals("199.5", oferta.txtPrecio.getText().toString());
        oferta.txtNombre.setText("Guitarra española 3/4");
        oferta.txtPrecio.setText("149");
        oferta.btnAceptar.performClick();
        ofertas = espera(activity_fragment_lista_tusofertas.class);
        // Still one row: the save replaced the offer instead of adding a second one.
        assertEquals(1, ofertas.getListAdapter().getCount());
        assertEquals("Guitarra española 3/4", titulo(ofertas, 0));
        // ofertas/1 filters by ad id 1 (the shop), not by offer id.
        o = new JSONArray(pideServidor("GET", "/restapi/index.php/ofertas/1", null)).getJSONObject(0);
        assertEquals("Guitarra española 3/4", o.getString("Titulo"));
        assertEquals(149, o.getDouble("Precio"), 1e-9);

        // Evento nuevo con fecha de DialogoFecha e imagen en el local
        activity_fragment_lista_tuseventos eventos = abreFunciones(1, activity_fragment_lista_tuseventos.class);
        eventos.getView().findViewById(R.id.btnNuevoAnuncio).performClick();
        activity_fragment_perfil_evento evento = espera(activity_fragment_perfil_evento.class);
        evento.txtTitulo.setText("Concierto acústico");
        evento.txtFecha.performClick();
        shadowOf(p.getMainLooper()).idle();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 5 is June, because months are zero-based; the field shows "20/06/2031" and the
        // server stores "2031-06-20 00:00:00".
        fecha.updateDate(2031, 5, 20);
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(p.getMainLooper()).idle();
        assertEquals("20/06/2031", evento.txtFecha.getText().toString());
        eligeFoto(evento.btnImagen);
        evento.btnAceptar.performClick();
        eventos = espera(activity_fragment_lista_tuseventos.class);
        assertEquals("Concierto acústico", titulo(eventos, 0));
        JSONObject e = new JSONArray(pideServidor("GET", "/restapi/index.php/evento/1", null)).getJSONObject(0);
        assertEquals(2, e.getInt("idAnuncio"));
        assertEquals("2031-06-20 00:00:00", e.getString("Fecha"));
        assertTrue(pideServidor("GET", "/imagesE/1.jpg", null).length() > 0);

        // Listas públicas de las pestañas Ofertas y Eventos (tras volver con "Buscar"), con el nombre del anuncio
        p.seleccionaFragment(1);
        p.getSupportActionBar().setSelectedNavigationItem(2);
        shadowOf(p.getMainLooper()).idle();
        // Pager item 2 is the public offers list and item 3 the events list; they are final so the
        // lambda can use them.
        final ListAdapter publicas = lista(2), publicos = lista(3);
        esperaHasta(() -> publicas.getCount() == 1 && publicos.getCount() == 1);
        assertEquals("Guitarra española 3/4", ((entidadOferta) publicas.getItem(0)).getTitulo());
        // The advertiser shown is the name of the ad the offer belongs to.
        assertEquals("Tienda Ñ", ((entidadOferta) publicas.getItem(0)).getAnunciante());
        assertEquals("Concierto acústico", ((entidadEvento) publicos.getItem(0)).getTitulo());
        assertEquals("Sala Sol", ((entidadEvento) publicos.getItem(0)).getAnunciante());
    }

    @Test
    public void precioVacioAlModificarNoCierraLaApp() throws Exception {
        registraMusico(EMAIL, "Ana", 40.4168, -3.7038);
        contexto.getSharedPreferences("Peltelor", Context.MODE_PRIVATE).edit().clear().commit();
        creaAnuncio(3, "Tienda");
        p = Robolectric.buildActivity(Activity_Principal.class, arrancaApp()).setup().get();
        abreFunciones(0, activity_fragment_lista_tusofertas.class).getView().findViewById(R.id.btnNuevoAnuncio).performClick();
        activity_fragment_perfil_oferta oferta = espera(activity_fragment_perfil_oferta.class);
        oferta.txtNombre.setText("Guitarra");
        oferta.txtPrecio.setText("100");
        oferta.btnAceptar.performClick();
        // Reopens the only offer for editing.
        shadowOf(espera(activity_fragment_lista_tusofertas.class).getListView()).performItemClick(0);
        final activity_fragment_perfil_oferta editada = espera(activity_fragment_perfil_oferta.class);
        editada.txtPrecio.setText("");
        editada.btnAceptar.performClick();
        // Waits until the save attempt has finished and its progress dialog has closed.
        esperaHasta(() -> !editada.progressDialog.isShowing());
        // The same form is still shown, so the app neither went back to the list nor closed.
        assertTrue(actual() == editada);
        // The stored price is still 100.
        assertEquals(100, new JSONArray(pideServidor("GET", "/restapi/index.php/oferta/1", null)).getJSONObject(0).getDouble("Precio"), 1e-9);
    }

    // Abre tus anuncios, el de esa posición y, con su botón, sus ofertas o eventos
    private <T> T abreFunciones(int posicion, Class<T> clase) throws Exception {
        p.seleccionaFragment(3);
        activity_fragment_lista_anuncios anuncios = espera(activity_fragment_lista_anuncios.class);
        shadowOf(anuncios.getListView()).performItemClick(posicion);
        activity_fragment_perfil_anuncio anuncio = espera(activity_fragment_perfil_anuncio.class);
        // Asserting visibility first makes a hidden button fail here instead of at the wait in
        // espera.
        assertEquals(View.VISIBLE, anuncio.btnFunciones.getVisibility());
        anuncio.btnFunciones.performClick();
        return espera(clase);
    }

    // Espera a que frameBusqueda muestre un fragment de esa clase
    private <T> T espera(final Class<T> clase) throws Exception {
        esperaHasta(() -> clase.isInstance(actual()));
        return clase.cast(actual());
    }

    private Fragment actual() {
        return p.getSupportFragmentManager().findFragmentById(R.id.frameBusqueda);
    }

    // Título de una fila de la lista (tabla local)
    private static String titulo(ListFragment lista, int fila) {
        // Column 1 of the list cursor holds the title.
        return ((Cursor) lista.getListAdapter().getItem(fila)).getString(1);
    }

    private ListAdapter lista(int pestanya) {
        // getListView needs the fragment's view to exist, so callers select the tab and idle
        // first.
        return ((ListFragment) p.adaptador_pager.getItem(pestanya)).getListView().getAdapter();
    }

    // Anuncio del usuario en el servidor (lo demás, vacío)
    private static void creaAnuncio(int tipo, String nombre) throws Exception {
        // Only these fields are sent; the server stores every other ad field as empty text or
        // zero.
        pideServidor("POST", "/restapi/index.php/anuncio", "{\"musico\":\"" + EMAIL + "\",\"tipo\":" + tipo + ",\"nombre\":\""
                + nombre + "\",\"fechaInicio\":\"2025-01-01 00:00:00\",\"fechaFin\":\"2035-01-01 00:00:00\"}");
    }

    // Pulsa el botón de la imagen; la galería devuelve una fila de MediaStore con un JPEG pequeño en su fichero
    private void eligeFoto(View boton) throws Exception {
        boton.performClick();
        // Takes the intent that the button started for a result and returns RESULT_OK to p, with
        // fotoGaleria() as the data URI.
        ShadowActivity.IntentForResult pedida = shadowOf(p).getNextStartedActivityForResult();
        shadowOf(p).receiveResult(pedida.intent, Activity.RESULT_OK, new Intent().setData(fotoGaleria()));
    }
}
