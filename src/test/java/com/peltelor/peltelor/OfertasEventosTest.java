package com.peltelor.peltelor;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

// Ofertas y eventos en las pestañas de la pantalla principal y en las de un anuncio
public class OfertasEventosTest extends PruebaBase {

    // Ofertas: la pestaña 2 trae todas; una abre activity_oferta, cuyo botón abre su tienda (tipo 3),
    // y la pestaña de ofertas de la tienda solo trae las suyas
    @Test
    public void ofertaAbreSuTienda() throws Exception {
        // A second shop with its own offer shows that the shop's offers tab filters by advert.
        int tienda = creaAnuncio(3, "Musical Sol"), otra = creaAnuncio(3, "Guitarras Luna");
        pideServidor("POST", "/restapi/index.php/oferta", "{\"idAnuncio\":\"" + tienda
                + "\",\"titulo\":\"Cuerdas\",\"precio\":\"9.5\",\"descripcion\":\"Juego de cuerdas\"}");
        pideServidor("POST", "/restapi/index.php/oferta", "{\"idAnuncio\":\"" + otra
                + "\",\"titulo\":\"Púas\",\"precio\":\"2\",\"descripcion\":\"Bolsa de púas\"}");
        Activity_Principal p = abrePrincipal();
        // Tab 2 of the main screen lists every offer, two here.
        ListView lista = lista(p.pager, p.adaptador_pager.getItem(2), 2, 2);
        assertEquals("Musical Sol", texto(lista.getAdapter().getView(0, null, lista), R.id.anunciante));

        Activity oferta = abre(p, lista, 0, activity_oferta.class);
        assertEquals("Cuerdas", texto(oferta.getWindow().getDecorView(), R.id.txtTitulo));
        // The price is shown followed by " €".
        assertEquals("9.5 €", texto(oferta.getWindow().getDecorView(), R.id.txtPrecio));
        assertEquals("Juego de cuerdas", texto(oferta.getWindow().getDecorView(), R.id.txtDescripcion));

        Activity_interactiva anuncio = abreAnuncio(oferta, tienda, 3);
        // The shop's offers tab holds only the offer posted for its id.
        ListView suyas = lista(anuncio.pager, anuncio.adapter.getItem(2), 2, 1);
        assertEquals("Cuerdas", texto(suyas.getAdapter().getView(0, null, suyas), R.id.titulo));
    }

    // Eventos: la pestaña 3 los trae todos, el más próximo primero; cada uno abre activity_evento y su
    // anuncio, que tiene los eventos en la pestaña 1 si es un grupo (tipo 2) y en la 2 si es una sala (tipo 4)
    @Test
    public void eventoAbreSuGrupoOSala() throws Exception {
        int grupo = creaAnuncio(2, "Los Trastes"), sala = creaAnuncio(4, "Sala Eco");
        // The hall's event is created first but dated later. The list sorts by date, so the
        // group's event comes first.
        pideServidor("POST", "/restapi/index.php/evento", "{\"idAnuncio\":\"" + sala
                + "\",\"titulo\":\"Jam\",\"descripcion\":\"Jam abierta\",\"fecha\":\"2031-03-02 21:00:00\"}");
        pideServidor("POST", "/restapi/index.php/evento", "{\"idAnuncio\":\"" + grupo
                + "\",\"titulo\":\"Concierto\",\"descripcion\":\"Gira\",\"fecha\":\"2031-01-05 22:00:00\"}");
        Activity_Principal p = abrePrincipal();
        ListView lista = lista(p.pager, p.adaptador_pager.getItem(3), 3, 2);
        // Dates are shown as dd-MM-yyyy. The earliest, 5 January, is at the top.
        assertEquals("05-01-2031", texto(lista.getAdapter().getView(0, null, lista), R.id.fecha));

        // Because the list is sorted by date, the element index also indexes titulos and fechas.
        int[][] casos = {{0, grupo, 2, 1}, {1, sala, 4, 2}}; // elemento, anuncio, tipo, pestaña de eventos
        String[] titulos = {"Concierto", "Jam"}, fechas = {"05-01-2031", "02-03-2031"};
        for (int[] caso : casos) {
            Activity evento = abre(p, lista, caso[0], activity_evento.class);
            assertEquals(titulos[caso[0]], texto(evento.getWindow().getDecorView(), R.id.txtTitulo));
            assertEquals(fechas[caso[0]], texto(evento.getWindow().getDecorView(), R.id.txtFecha));
            Activity_interactiva anuncio = abreAnuncio(evento, caso[1], caso[2]);
            ListView suyos = lista(anuncio.pager, anuncio.adapter.getItem(caso[3]), caso[3], 1);
            assertEquals(titulos[caso[0]], texto(suyos.getAdapter().getView(0, null, suyos), R.id.titulo));
        }
    }

    private int creaAnuncio(int tipo, String nombre) throws Exception {
        // Adverts belong to another user and their dates span the 2031 events.
        return new JSONObject(pideServidor("POST", "/restapi/index.php/anuncio", "{\"musico\":\"otro@example.com\","
                + "\"tipo\":" + tipo + ",\"subtipo\":1,\"nombre\":\"" + nombre + "\",\"direccion\":\"Calle Luna 2\","
                + "\"localidad\":\"Madrid\",\"provincia\":\"Madrid\",\"cp\":\"28004\",\"telefono\":\"600000000\","
                + "\"descripcion\":\"-\",\"latitud\":\"40.42\",\"longitud\":\"-3.70\","
                + "\"fechaInicio\":\"2030-01-01 00:00:00\",\"fechaFin\":\"2032-01-01 00:00:00\"}")).getInt("id");
    }

    // Pasa a la pestaña y espera a que su lista traiga del servidor los elementos dichos
    private static ListView lista(android.support.v4.view.ViewPager pager, final android.support.v4.app.Fragment f,
                                  int pestana, final int elementos) throws Exception {
        pager.setCurrentItem(pestana);
        esperaHasta(new Callable<Boolean>() {
            public Boolean call() {
                // The pager creates the fragment's view lazily, so getView() is null until the tab
                // is shown.
                return f.getView() != null && ((ListFragment) f).getListView().getAdapter().getCount() == elementos;
            }
        });
        return ((ListFragment) f).getListView();
    }

    // Pulsa un elemento de la lista y arranca la actividad de detalle que abre
    private static Activity abre(Activity actividad, ListView lista, int pos, Class<? extends Activity> clase) throws Exception {
        // The click needs a row view. A freshly built one is enough for the listener.
        lista.performItemClick(lista.getAdapter().getView(pos, null, lista), pos, lista.getAdapter().getItemId(pos));
        Intent i = esperaActividad(actividad);
        assertEquals(clase.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(clase, i).setup().get();
    }

    // El botón del detalle abre Activity_interactiva con su anuncio y el dominio
    private static Activity_interactiva abreAnuncio(Activity detalle, int idAnuncio, int tipo) throws Exception {
        detalle.findViewById(R.id.btnIr).performClick();
        Intent i = esperaActividad(detalle);
        entidadAnuncio anuncio = i.getParcelableExtra("anuncio");
        assertEquals(idAnuncio, anuncio.getIdAnuncio());
        assertEquals(tipo, anuncio.getTipo());
        // The detail screen must pass the same domain that Activity_Principal uses.
        assertEquals(Activity_Principal.dominio, i.getStringExtra("dominio"));
        return Robolectric.buildActivity(Activity_interactiva.class, i).setup().get();
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
