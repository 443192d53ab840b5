/*
 * Exercises Activity_Principal under Robolectric against the substitute REST server that
 * PruebaBase starts empty before each test. Most tests open the screen through abrePrincipal,
 * which registers the user and passes through Activity_Carga. They then drive the screen and poll
 * with esperaHasta until asynchronous work lands. One test walks the tabs and the drawer, checking
 * which frame shows and which fragment fills frameBusqueda. Another checks provinces, push
 * registration and location against server data, and the last stops the server before start-up to
 * show that no push id is stored.
 */
package com.peltelor.peltelor;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// La pantalla principal (pestañas, menú lateral, provincias, registro push y ubicación).
public class PrincipalTest extends PruebaBase {

    private Activity_Principal principal;

    /**
     * Returns whatever fragment currently occupies frameBusqueda, or null when none is there; the
     * drawer checks use that null to recognise the plain search view.
     */
    private Fragment enBusqueda() {
        return principal.getSupportFragmentManager().findFragmentById(R.id.frameBusqueda);
    }

    @Test
    public void pestanasYMenuLateral() throws Exception {
        principal = abrePrincipal();
        ActionBar barra = principal.getSupportActionBar();
        String[] titulos = {"Búsqueda", "Tablón", "Ofertas", "Eventos"};
        assertEquals(4, barra.getTabCount());
        // Tab 0 alone shows frameBusqueda and hides frameTablon, every other tab does the reverse,
        // and the pager page follows the tab index; ending the loop on tab 0 leaves the search
        // view in place for the drawer checks.
        for (int t = 3; t >= 0; t--) {
            assertEquals(titulos[t], barra.getTabAt(t).getText());
            barra.selectTab(barra.getTabAt(t));
            assertEquals(t, principal.pager.getCurrentItem());
            assertEquals(t == 0 ? View.VISIBLE : View.GONE, principal.frameBusqueda.getVisibility());
            assertEquals(t == 0 ? View.GONE : View.VISIBLE, principal.frameTablon.getVisibility());
        }

        // Menú lateral: cada opción pone su fragment en frameBusqueda; "Buscar" vuelve a la búsqueda
        ListView menu = (ListView) principal.findViewById(R.id.drawer);
        // Indexed by drawer position; position 1 is null because "Buscar" removes the fragment
        // instead of placing one.
        Class<?>[] destinos = {activity_fragment_perfil_musico.class, null, activity_fragment_lista_chats.class,
                activity_fragment_lista_anuncios.class, activity_fragment_lista_tutablon.class};
        // Position 1 is clicked last, so the final assertions see "Buscar" empty frameBusqueda and
        // restore tab navigation after the others switched to standard mode.
        for (int pos : new int[]{0, 2, 3, 4, 1}) {
            shadowOf(menu).performItemClick(pos);
            // A condition already true still idles the main looper once, letting the pending
            // fragment transaction commit before it is read.
            esperaHasta(() -> true);
            if (destinos[pos] != null) {
                assertEquals(destinos[pos], enBusqueda().getClass());
                assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, barra.getNavigationMode());
            }
        }
        assertEquals(null, enBusqueda());
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, barra.getNavigationMode());
    }

    @Test
    public void provinciasRegistroPushYUbicacion() throws Exception {
        principal = abrePrincipal();
        // Todas las provincias del servidor llegan al autocompletado de la búsqueda
        final AutoCompleteTextView provincias = (AutoCompleteTextView) principal.findViewById(R.id.txtProvincias);
        // The expected count is taken from the server itself, so the test holds whatever number of
        // provinces it serves.
        final int total = new JSONArray(pideServidor("GET", "/restapi/index.php/provincias", null)).length();
        esperaHasta(() -> provincias.getAdapter().getCount() == total);

        // Registro push: el id llega al servidor y queda en las preferencias
        esperaHasta(() -> !contexto.getSharedPreferences("Peltelor", Context.MODE_PRIVATE)
                .getString("registration_id", "").isEmpty());
        // Read only after the wait has seen it non-empty; it must equal the regId the server
        // stored for this user.
        String regId = contexto.getSharedPreferences("Peltelor", Context.MODE_PRIVATE).getString("registration_id", "");
        assertEquals(regId, new JSONArray(pideServidor("GET", "/restapi/index.php/datosMusicov3/" + EMAIL + "/es", null))
                .getJSONObject(0).getString("regId"));

        // La ubicación del dispositivo llega a la pantalla
        Location donde = new Location(LocationManager.GPS_PROVIDER);
        donde.setLatitude(41.3874);
        donde.setLongitude(2.1686);
        // Robolectric's LocationManager shadow delivers this fix to registered listeners; the
        // screen keeps the coordinates as strings, so 41.3874 must arrive as "41.3874".
        shadowOf((LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(donde);
        esperaHasta(() -> !principal.latitud.isEmpty());
        assertEquals("41.3874", principal.latitud);
        assertEquals("2.1686", principal.longitud);
    }

    // Si el servidor no recibe el id push, no queda como registrado y se vuelve a intentar en el siguiente arranque.
    @Test
    public void registroPushSinServidorNoSeGuarda() throws Exception {
        // registraMusico fills the preferences without any registration_id, and paraServidor makes
        // the server unreachable before the activity starts.
        registraMusico(EMAIL, "Ana", 40.4168, -3.7038);
        paraServidor();
        // Built directly instead of through arrancaApp, since the server is already down.
        Robolectric.buildActivity(Activity_Principal.class).setup();
        // Drains AsyncTask's serial queue so the failed request has finished before the preference
        // is checked.
        esperaTareas();
        assertEquals("", contexto.getSharedPreferences("Peltelor", Context.MODE_PRIVATE).getString("registration_id", ""));
    }
}
