/*
 * Drives the shared noticeboard tab and the user's own noticeboard inside Activity_Principal
 * against the substitute REST server. Data is seeded with publica (a POST to the server),
 * registraMusico or filaLocal (a row written straight into the local Tablon table) before the
 * screen is opened. Each step then waits through esperaHasta-based helpers until lists, fragments
 * or dialogs reach the expected state. Some tests stop the server with paraServidor to check the
 * error toast, and one holds the AsyncTask executor to leave the form before its request runs.
 * Results are checked both on screen and by querying the server directly.
 */
package com.peltelor.peltelor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// El tablón de todos y el tablón propio
public class TablonTest extends PruebaBase {

    // Tablón (pestaña 1): todos los anuncios, filtro de todas las palabras (en el título o en la descripción);
    // un anuncio se abre en frameTablon y su chat solo vale para los de otros, a los que abre el chat
    @Test
    public void tablonFiltraYAbreElChat() throws Exception {
        // Three ads from three authors: another registered musician, the user, and a service
        // address that only publishes.
        registraMusico("otro@example.com", "Luis", 40.42, -3.70);
        publica("otro@example.com", "Busco batería", "Grupo de rock en Madrid");
        publica(EMAIL, "Vendo bajo", "Bajo de cuatro cuerdas en Madrid");
        publica("info@service.example", "Novedades", "Nueva versión de Peltelor");
        final Activity_Principal p = abrePrincipal();
        // Page 1 is the noticeboard; the pager adapter's item at that index is the list fragment
        // read below.
        p.pager.setCurrentItem(1);
        ListFragment tablon = (ListFragment) p.adaptador_pager.getItem(1);
        final ListView lista = tablon.getListView();
        EditText filtro = (EditText) tablon.getView().findViewById(R.id.txtFiltro);
        // All three ads must be listed before filtering, so the later counts reflect the filter
        // and not a slow load.
        espera(lista, 3);

        // Every word must appear in the title or description, case-insensitively: "MADRID" matches
        // "Madrid" in a description, and only the first ad also has "batería".
        filtro.setText("batería MADRID");  // una palabra en el título y otra en la descripción
        espera(lista, 1);
        assertEquals("Busco batería", titulo(lista, 0, R.id.txtNombre));
        filtro.setText("batería bajo");  // cada palabra está en un anuncio, ninguno tiene las dos
        espera(lista, 0);
        filtro.setText("");
        espera(lista, 3);

        // Rows are expected in publishing order, so index i maps to the author of the i-th publica
        // call.
        String[] autores = {"otro@example.com", EMAIL, "info@service.example"};
        activity_fragment_tablon post = null;
        // Rows are opened from last to first, so the ad left open afterwards is row 0, the other
        // musician's, the only one whose chat button is enabled.
        for (int i = 2; i >= 0; i--) {
            pulsa(lista, i);
            // The previous detail fragment is remembered so the wait ignores it until a new
            // activity_fragment_tablon with a created view replaces it in frameTablon.
            final Fragment anterior = post;
            esperaHasta(new Callable<Boolean>() {
                public Boolean call() {
                    Fragment f = p.getSupportFragmentManager().findFragmentById(R.id.frameTablon);
                    return f instanceof activity_fragment_tablon && f != anterior && f.getView() != null;
                }
            });
            post = (activity_fragment_tablon) p.getSupportFragmentManager().findFragmentById(R.id.frameTablon);
            assertEquals(autores[i], post.tablon.getEmail());
            assertEquals(titulo(lista, i, R.id.txtNombre), post.txtTitulo.getText().toString());
            assertEquals(i == 0, post.btnChat.isEnabled());
        }
        post.btnChat.performClick();
        Intent chat = esperaActividad(p);
        assertEquals(Activity_interactiva.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the chat flag 1, the ad's author as an entidadMusico parcelable,
        // and the server domain.
        assertEquals(1, chat.getIntExtra("chat", 0));
        assertEquals("otro@example.com", ((entidadMusico) chat.getParcelableExtra("musico")).getEmail());
        assertEquals(Activity_Principal.dominio, chat.getStringExtra("dominio"));
    }

    // Tu tablón (cajón, posición 4): alta con título y descripción obligatorios (POST y fila local),
    // edición de lo que trae el servidor (PUT) y borrado desde el menú contextual
    @Test
    public void tuTablonAltaEdicionYBorrado() throws Exception {
        final Activity_Principal p = abrePrincipal();
        // Drawer position 4 puts the user's own noticeboard list into frameBusqueda.
        p.seleccionaFragment(4);
        ListFragment tuTablon = (ListFragment) fragmento(p, activity_fragment_lista_tutablon.class);
        // Starts empty: this test has published nothing and written no local row.
        espera(tuTablon.getListView(), 0);
        tuTablon.getView().findViewById(R.id.btnNuevoAnuncio).performClick();
        activity_fragment_perfil_tutablon perfil = (activity_fragment_perfil_tutablon) fragmento(p, activity_fragment_perfil_tutablon.class);
        perfil.txtTitulo.setText("Busco local");
        // With only a title the form refuses: the datosTablonRequeridos toast appears and the
        // server still lists no ads ("[]").
        perfil.btnAceptar.performClick();
        assertEquals(p.getString(R.string.datosTablonRequeridos), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", pideServidor("GET", "/restapi/index.php/tablones", null));

        perfil.txtDescripcion.setText("Local de ensayo en Lavapiés");
        perfil.btnAceptar.performClick();
        // After a successful save the list is back in frameBusqueda and must show exactly one row.
        ListFragment lista = (ListFragment) fragmento(p, activity_fragment_lista_tutablon.class);
        espera(lista.getListView(), 1);
        JSONObject enServidor = new JSONArray(pideServidor("GET", "/restapi/index.php/tablones", null)).getJSONObject(0);
        assertEquals(EMAIL, enServidor.getString("email"));
        assertEquals("Local de ensayo en Lavapiés", enServidor.getString("descripcion"));
        assertEquals("Busco local", titulo(lista.getListView(), 0, R.id.txtTitulo));

        // Opening the row fills the form from the server's data, and this save must change the
        // same ad, read back through /tablon/{id}.
        pulsa(lista.getListView(), 0);
        perfil = (activity_fragment_perfil_tutablon) fragmento(p, activity_fragment_perfil_tutablon.class);
        assertEquals("Local de ensayo en Lavapiés", perfil.txtDescripcion.getText().toString());
        perfil.txtTitulo.setText("Busco local barato");
        perfil.btnAceptar.performClick();
        lista = (ListFragment) fragmento(p, activity_fragment_lista_tutablon.class);
        JSONObject editado = new JSONArray(pideServidor("GET", "/restapi/index.php/tablon/" + enServidor.getInt("id"), null)).getJSONObject(0);
        assertEquals("Busco local barato", editado.getString("Titulo"));
        assertEquals("Busco local barato", titulo(lista.getListView(), 0, R.id.txtTitulo));

        ListView filas = lista.getListView();   // pulsación larga: menú contextual con "Eliminar"
        // performLongClick returns true only if the long press was handled, here by opening the
        // context menu.
        assertTrue(filas.getChildAt(0).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(p.getString(R.string.eliminar), menu.getAdapter().getItem(0).toString());
        // Item 0 is "Eliminar"; clicking it must empty the list.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        espera(filas, 0);
    }

    // Sin servidor: abrir un anuncio del tablón o el tuyo y el alta avisan del fallo;
    // no se abre nada ni se cierra el alta
    @Test
    public void sinServidorAvisa() throws Exception {
        // The ad exists both on the server and as local row 1, so both lists have a row to open
        // once the server stops.
        publica(EMAIL, "Vendo bajo", "Bajo de cuatro cuerdas");
        filaLocal();
        Activity_Principal p = abrePrincipal();
        p.pager.setCurrentItem(1);
        activity_fragment_lista_tablon tablon = (activity_fragment_lista_tablon) p.adaptador_pager.getItem(1);
        espera(tablon.getListView(), 1);
        // Stopped after the list has loaded, so only the request fired by opening the row fails.
        paraServidor();
        pulsa(tablon.getListView(), 0);
        // Waiting for the progress dialog to close means the failed request has finished before
        // the toast is read.
        avisaFallo(p, tablon.progressDialog);
        assertFalse(p.getSupportFragmentManager().findFragmentById(R.id.frameTablon) instanceof activity_fragment_tablon);

        p.seleccionaFragment(4);
        activity_fragment_lista_tutablon tuyo = (activity_fragment_lista_tutablon) fragmento(p, activity_fragment_lista_tutablon.class);
        espera(tuyo.getListView(), 1);
        pulsa(tuyo.getListView(), 0);
        avisaFallo(p, tuyo.progressDialog);
        // The list fragment is still the one in frameBusqueda: the failed open replaced nothing.
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.frameBusqueda) == tuyo);

        tuyo.getView().findViewById(R.id.btnNuevoAnuncio).performClick();
        activity_fragment_perfil_tutablon alta = (activity_fragment_perfil_tutablon) fragmento(p, activity_fragment_perfil_tutablon.class);
        alta.txtTitulo.setText("Busco local");
        alta.txtDescripcion.setText("Local de ensayo");
        alta.btnAceptar.performClick();
        avisaFallo(p, alta.progressDialog);
        // After a failed save the form stays in frameBusqueda with its input.
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.frameBusqueda) == alta);
    }

    // Alta en tu tablón y vuelta atrás antes de la respuesta: el anuncio se publica y nada se cae
    @Test
    public void tuTablonAltaYVuelveAtras() throws Exception {
        Activity_Principal p = abrePrincipal();
        p.seleccionaFragment(4);
        fragmento(p, activity_fragment_lista_tutablon.class).getView().findViewById(R.id.btnNuevoAnuncio).performClick();
        activity_fragment_perfil_tutablon alta = (activity_fragment_perfil_tutablon) fragmento(p, activity_fragment_perfil_tutablon.class);
        alta.txtTitulo.setText("Busco local");
        alta.txtDescripcion.setText("Local de ensayo");
        // PausedExecutorService holds the AsyncTask work, so the back navigation below happens
        // before the request runs.
        PausedExecutorService fondo = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(fondo);
        alta.btnAceptar.performClick();
        p.getSupportFragmentManager().popBackStackImmediate();
        // runAll lets the request and its callbacks run against a form no longer shown; the test
        // needs no exception and one ad on the server.
        fondo.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals(1, new JSONArray(pideServidor("GET", "/restapi/index.php/tablones", null)).length());
    }

    // Tu tablón tras pausar y reanudar la pantalla: lo borrado desaparece de la lista
    @Test
    public void tuTablonBorraTrasPausa() throws Exception {
        // Local row only, with nothing on the server; the user's list is expected to show this one
        // row.
        filaLocal();
        registraMusico(EMAIL, "Ana", 40.4168, -3.7038);
        // Built directly from the preferences registraMusico wrote, skipping Activity_Carga.
        ActivityController<Activity_Principal> control = Robolectric.buildActivity(Activity_Principal.class).setup();
        control.get().seleccionaFragment(4);
        ListView filas = ((ListFragment) fragmento(control.get(), activity_fragment_lista_tutablon.class)).getListView();
        espera(filas, 1);
        // The delete comes after a pause and resume; the ListView captured before the cycle must
        // still drop the row, so its adapter must be the one the delete updates.
        control.pause().resume();
        filas.getChildAt(0).performLongClick();
        // Item 0 of the context menu is "Eliminar", as tuTablonAltaEdicionYBorrado asserts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, filas.getAdapter().getCount());
    }

    // Anuncio 1 en la tabla local de tu tablón
    private void filaLocal() {
        // Opens the app's database helper with its own name and version and inserts row _id 1
        // directly, bypassing the server.
        SQLiteDatabase db = new DBManager(contexto, DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION).getWritableDatabase();
        db.execSQL("INSERT INTO Tablon (_id, titulo) VALUES (1, 'Vendo bajo')");
        db.close();
    }

    // Espera a que se cierre el diálogo de espera y comprueba el aviso de fallo del servidor
    private static void avisaFallo(Activity_Principal p, final ProgressDialog espera) throws Exception {
        esperaHasta(new Callable<Boolean>() {
            public Boolean call() {
                return !espera.isShowing();
            }
        });
        // Reset afterwards so a later avisaFallo cannot pass on an earlier errorServidor toast.
        assertEquals(p.getString(R.string.errorServidor), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    private void publica(String email, String titulo, String descripcion) throws Exception {
        // The JSON is built by concatenation, so titles and descriptions must not contain double
        // quotes; the date is fixed.
        pideServidor("POST", "/restapi/index.php/tablon", "{\"email\":\"" + email + "\",\"titulo\":\"" + titulo
                + "\",\"descripcion\":\"" + descripcion + "\",\"fecha\":\"2030-01-01 10:00:00\"}");
    }

    // Espera a que el fragment de esa clase esté en frameBusqueda con su vista
    private static Fragment fragmento(final Activity_Principal p, final Class<?> clase) throws Exception {
        // Waiting for the created view as well as the class lets callers read the fragment's
        // widgets at once.
        esperaHasta(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = p.getSupportFragmentManager().findFragmentById(R.id.frameBusqueda);
                return clase.isInstance(f) && f.getView() != null;
            }
        });
        return p.getSupportFragmentManager().findFragmentById(R.id.frameBusqueda);
    }

    private static void espera(final ListView lista, final int elementos) throws Exception {
        esperaHasta(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter can still be null before the fragment sets it, so it is checked
                // before counting.
                return lista.getAdapter() != null && lista.getAdapter().getCount() == elementos;
            }
        });
    }

    private static void pulsa(ListView lista, int pos) {
        // The row view is built from the adapter rather than taken from the ListView's children,
        // so it works even for a row not laid out; the id passed is the adapter's id for that
        // position.
        lista.performItemClick(lista.getAdapter().getView(pos, null, lista), pos, lista.getAdapter().getItemId(pos));
    }

    private static String titulo(ListView lista, int pos, int id) {
        // Renders the row afresh from the adapter and reads the TextView with the given id.
        return ((TextView) lista.getAdapter().getView(pos, null, lista).findViewById(id)).getText().toString();
    }
}
