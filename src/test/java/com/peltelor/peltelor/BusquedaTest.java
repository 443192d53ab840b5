/*
 * Runs end-to-end search scenarios against the substitute server from PruebaBase. Each test seeds
 * musicians or listings over HTTP, opens Activity_Principal, and then goes through the same steps:
 * busca fills the search form and waits for a new results fragment, filas reads what its list
 * shows, and abre taps a row and captures the intent. The resulting Activity_interactiva is built
 * from that intent so its tabs and fields can be checked.
 */
package com.peltelor.peltelor;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// Búsqueda de músicos y de anuncios (por distancia y por lugar), resultados con filtro y su ficha.
public class BusquedaTest extends PruebaBase {

    /**
     * This is set by each test through abrePrincipal before any helper is called, because every
     * helper looks up views through it.
     */
    private Activity_Principal principal;

    // Rellena el formulario de búsqueda (tipo = posición en sBusqueda), pulsa Buscar y devuelve los resultados
    private activity_fragment_resultados busca(int tipo, int subtipo, int km, String provincia, String localidad)
            throws Exception {
        // The previous fragment is remembered, so the wait below needs a new results instance and
        // does not return a repeated search's old list right away.
        final Fragment antes = enBusqueda();
        ((Spinner) principal.findViewById(R.id.sBusqueda)).setSelection(tipo);
        ((Spinner) principal.findViewById(R.id.sTipo)).setSelection(subtipo);
        // The loop picks the instrument item whose id is 2 rather than a fixed position; if more
        // than one matched, the last one would stay selected.
        Spinner instrumento = (Spinner) principal.findViewById(R.id.sInstrumento);
        for (int i = 0; i < instrumento.getCount(); i++) {
            if (instrumento.getItemIdAtPosition(i) == 2) instrumento.setSelection(i); // guitarra
        }
        ((SeekBar) principal.findViewById(R.id.kmBusqueda)).setProgress(km - 10);
        ((TextView) principal.findViewById(R.id.txtProvincias)).setText(provincia);
        ((TextView) principal.findViewById(R.id.txtLocalidades)).setText(localidad);
        principal.findViewById(R.id.btnAceptar).performClick();
        // The search result is asynchronous, so the test waits until the search frame holds a
        // results fragment other than the one it had before.
        esperaHasta(() -> enBusqueda() instanceof activity_fragment_resultados && enBusqueda() != antes);
        return (activity_fragment_resultados) enBusqueda();
    }

    private Fragment enBusqueda() {
        return principal.getSupportFragmentManager().findFragmentById(R.id.frameBusqueda);
    }

    // Nombre y distancia de cada fila de la lista
    private List<String> filas(activity_fragment_resultados r) {
        List<String> filas = new ArrayList<String>();
        ListView lista = r.getListView();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Each row is built with a null convertView, so it reflects the adapter's current
            // filtered data and not a recycled view.
            android.view.View fila = lista.getAdapter().getView(i, null, lista);
            // A row is written as "name|distance"; the distance part is empty when the results
            // carry no distance, as in the searches by place below.
            filas.add(((TextView) fila.findViewById(R.id.txtNombre)).getText() + "|"
                    + ((TextView) fila.findViewById(R.id.txtDistancia)).getText());
        }
        return filas;
    }

    // Pulsa una fila y devuelve el intent de la pantalla que abre
    private Intent abre(activity_fragment_resultados r, int pos) throws Exception {
        ListView lista = r.getListView();
        // The position is passed as both the position and the row id.
        lista.performItemClick(lista.getAdapter().getView(pos, null, lista), pos, pos);
        return esperaActividad(principal);
    }

    @Test
    public void buscaMusicosPorDistanciaYLugar() throws Exception {
        registraMusico("luis@example.com", "Luis", 40.4300, -3.7000);
        registraMusico("pedro@example.com", "Pedro", 40.3000, -3.7300);
        // Marta is registered with Barcelona coordinates and then moved to Barcelona in her
        // locality and province by the PUT below, so she is left out of the searches by place in
        // Madrid.
        registraMusico("marta@example.com", "Marta", 41.3874, 2.1686);
        pideServidor("PUT", "/restapi/index.php/musicosv2",
                "{\"email\":\"marta@example.com\",\"localidad\":\"Barcelona\",\"provincia\":\"Barcelona\"}");
        principal = abrePrincipal();

        // 10 km alrededor del punto del perfil: sólo Luis (el propio usuario no sale; Pedro está a 13 km)
        activity_fragment_resultados r = busca(0, 0, 10, "", "");
        // Only Luis is within 10 km; Pedro, at 13 km, is left out, and so is the current user.
        assertEquals(Arrays.asList("Luis|2 Km"), filas(r));
        // Con la ubicación del dispositivo, la distancia se mide desde ella y no desde el perfil
        Location donde = new Location(LocationManager.GPS_PROVIDER);
        donde.setLatitude(41.3874);
        donde.setLongitude(2.1686);
        shadowOf((LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(donde);
        // The search is repeated only once the activity has stored the simulated device latitude.
        esperaHasta(() -> !principal.latitud.isEmpty());
        r = busca(0, 0, 10, "", "");
        assertEquals(Arrays.asList("Marta|"), filas(r));
        // Por lugar (sin mayúsculas), sin distancia
        final activity_fragment_resultados lugar = busca(0, 0, 10, "madrid", "Madrid");
        // The lowercase province "madrid" still matches both Madrid musicians, and no distance is
        // shown.
        assertEquals(Arrays.asList("Luis|", "Pedro|"), filas(lugar));

        // Filtro por nombre o apellidos
        TextView filtro = (TextView) lugar.getView().findViewById(R.id.txtFiltro);
        // The filter ignores case: "PED" keeps only Pedro.
        filtro.setText("PED");
        esperaHasta(() -> filas(lugar).size() == 1);
        assertEquals(Arrays.asList("Pedro|"), filas(lugar));
        filtro.setText("pérez");
        // "pérez" keeps two rows, so the filter also searches surnames and matches both of these
        // musicians.
        esperaHasta(() -> filas(lugar).size() == 2);

        // Un músico abre su perfil y el chat, con el servidor
        Intent i = abre(lugar, 1);
        assertEquals(Activity_interactiva.class.getName(), i.getComponent().getClassName());
        Activity_interactiva ficha = Robolectric.buildActivity(Activity_interactiva.class, i).setup().get();
        assertEquals(Arrays.asList("Perfil", "Chat"), pestanas(ficha));
        assertEquals(Activity_Principal.dominio, ficha.getDominio());
        assertEquals("Pedro", ((TextView) ficha.findViewById(R.id.txtNombre)).getText().toString());
        assertEquals("Guitar", ((TextView) ficha.findViewById(R.id.txtInstrumento)).getText().toString());
    }

    // Anuncio en el servidor, como lo crea la app (tipo 2 agrupación con su subtipo, 3 tienda, 4 local)
    private void anuncio(int tipo, int subtipo, String nombre, String descripcion, double lat, double lng, String provincia)
            throws Exception {
        // The JSON is built by string concatenation, so names and descriptions must not contain
        // quotes; the date range keeps every listing active.
        pideServidor("POST", "/restapi/index.php/anuncio", "{\"musico\":\"otro@example.com\",\"tipo\":" + tipo
                + ",\"subtipo\":" + subtipo + ",\"nombre\":\"" + nombre + "\",\"direccion\":\"Calle 1\",\"localidad\":\""
                + provincia + "\",\"provincia\":\"" + provincia + "\",\"cp\":\"28001\",\"telefono\":\"911223344\","
                + "\"descripcion\":\"" + descripcion + "\",\"latitud\":" + lat + ",\"longitud\":" + lng
                + ",\"fechaInicio\":\"2015-01-01 00:00:00\",\"fechaFin\":\"2030-01-01 00:00:00\"}");
    }

    private List<String> pestanas(Activity_interactiva ficha) {
        List<String> t = new ArrayList<String>();
        for (int i = 0; i < ficha.getSupportActionBar().getTabCount(); i++) {
            t.add(ficha.getSupportActionBar().getTabAt(i).getText().toString());
        }
        return t;
    }

    @Test
    public void buscaAnunciosYAbrePorTipo() throws Exception {
        anuncio(2, 1, "Charanga Los Tuneros", "Fiestas", 40.4300, -3.7000, "Madrid");
        anuncio(2, 2, "Grupo Rock", "Conciertos", 40.4300, -3.7000, "Madrid");
        anuncio(3, 0, "Tienda Sol", "Partituras", 40.4300, -3.7000, "Madrid");
        anuncio(3, 0, "Música Luna", "Guitarras y bajos", 40.3000, -3.7300, "Madrid");
        anuncio(4, 0, "Sala Apolo", "Rock en directo", 41.3744, 2.1700, "Barcelona");
        principal = abrePrincipal();

        // Agrupaciones del subtipo elegido (Charangas), por distancia
        activity_fragment_resultados r = busca(1, 0, 10, "", "");
        assertEquals(Arrays.asList("Charanga Los Tuneros|2 Km"), filas(r));
        Activity_interactiva ficha = Robolectric.buildActivity(Activity_interactiva.class, abre(r, 0)).setup().get();
        assertEquals(Arrays.asList("Anuncio", "Eventos"), pestanas(ficha));
        assertEquals(Activity_Principal.dominio, ficha.getDominio());
        assertEquals("Fiestas", ((TextView) ficha.findViewById(R.id.txtDescripcion)).getText().toString());
        ficha.findViewById(R.id.btnLlamada).performClick();
        // The call button must start ACTION_CALL with the listing's phone number.
        Intent llamada = shadowOf(ficha).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:911223344", llamada.getDataString());

        // Tiendas por distancia, con el filtro por nombre o descripción
        final activity_fragment_resultados tiendas = busca(2, 0, 20, "", "");
        assertEquals(Arrays.asList("Tienda Sol|2 Km", "Música Luna|13 Km"), filas(tiendas));
        ((TextView) tiendas.getView().findViewById(R.id.txtFiltro)).setText("guitarras");
        esperaHasta(() -> filas(tiendas).size() == 1);
        assertEquals(Arrays.asList("Música Luna|13 Km"), filas(tiendas));
        // Position 0 is now Música Luna, because the filter is still applied.
        ficha = Robolectric.buildActivity(Activity_interactiva.class, abre(tiendas, 0)).setup().get();
        assertEquals(Arrays.asList("Anuncio", "Mapa", "Ofertas"), pestanas(ficha));
        activity_fragment_mapa mapa = null;
        // The map fragment is found by type among the activity's fragments; if none were present,
        // mapa would stay null and the next line would fail.
        for (Fragment f : ficha.getSupportFragmentManager().getFragments()) {
            if (f instanceof activity_fragment_mapa) mapa = (activity_fragment_mapa) f;
        }
        MarkerOptions marca = mapa.mapa.getMarcadores().get(0);
        assertEquals("40.3,-3.73 Música Luna", marca.getPosition().latitude + "," + marca.getPosition().longitude
                + " " + marca.getTitle());
        // The directions button must open a maps URL built from the marker's coordinates and name.
        mapa.btnIr.performClick();
        Intent ruta = shadowOf(ficha).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ruta.getAction());
        assertEquals("http://maps.google.com/maps?q=loc:40.3,-3.73 (Música Luna)", ruta.getDataString());

        // Locales por lugar: mapa y eventos
        r = busca(3, 0, 10, "Barcelona", "");
        assertEquals(Arrays.asList("Sala Apolo|"), filas(r));
        ficha = Robolectric.buildActivity(Activity_interactiva.class, abre(r, 0)).setup().get();
        assertEquals(Arrays.asList("Anuncio", "Mapa", "Eventos"), pestanas(ficha));
    }
}
