package com.peltelor.peltelor;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Arranque y sincronización (Activity_Carga).
public class CargaTest extends PruebaBase {

    // Usuario nuevo: los instrumentos del servidor en la BD local y la pantalla de registro.
    @Test
    public void usuarioNuevoVaAlRegistro() throws Exception {
        assertEquals(Activity_Registro.class.getName(), arranca().getComponent().getClassName());
        // The server's instrument list length comes back as a string, so it compares directly with
        // the count read from the local table.
        assertEquals(instrumentosServidor(), consulta("SELECT COUNT(*) FROM Instrumentos"));
        // Instrument 2 must be stored under the Spanish name "Guitarra" with its server id as _id.
        assertEquals("1", consulta("SELECT COUNT(*) FROM Instrumentos WHERE _id = 2 AND Instrumento_es = 'Guitarra'"));
    }

    // Usuario que el servidor conoce (sin preferencias): perfil en las preferencias, sus anuncios en la BD y "gracia".
    @Test
    public void usuarioDelServidorVaAPrincipal() throws Exception {
        registraMusico(EMAIL, "Ana", 40.4168, -3.7038);
        // Clearing the preferences removes any local profile, so startup has to fetch the profile
        // and adverts from the server.
        preferencias().edit().clear().commit();
        String id = new JSONObject(pideServidor("POST", "/restapi/index.php/anuncio", "{\"musico\":\"" + EMAIL
                + "\",\"tipo\":2,\"subtipo\":1,\"nombre\":\"Los Tejados\",\"latitud\":\"40.4\",\"longitud\":\"-3.7\","
                + "\"fechaInicio\":\"2015-01-01 00:00:00\",\"fechaFin\":\"2015-12-31 00:00:00\"}")).getString("id");

        assertEquals(Activity_Principal.class.getName(), arranca().getComponent().getClassName());
        SharedPreferences p = preferencias();
        assertEquals(EMAIL, p.getString("email", null));
        assertEquals("Ana", p.getString("nombre", null));
        assertEquals(2, p.getInt("instrumento", 0));
        assertEquals("40.4168", p.getString("latitud", null));
        assertEquals("-3.7038", p.getString("longitud", null));
        assertEquals("si", p.getString("gracia", null));
        // The three columns are joined with '|' so one comparison checks the server id, the name
        // and the unchanged end date of the only advert row.
        assertEquals(id + "|Los Tejados|2015-12-31 00:00:00",
                consulta("SELECT idAnuncio || '|' || nombre || '|' || fechaFin FROM Anuncios"));
    }

    // Con perfil local abre la principal sin preguntar al servidor (que no lo conoce), y aun así carga los instrumentos.
    @Test
    public void conPerfilLocalVaDirectoAPrincipal() throws Exception {
        // A stored "nombre" alone is enough to take the local-profile branch.
        preferencias().edit().putString("nombre", "Ana").commit();
        assertEquals(Activity_Principal.class.getName(), arranca().getComponent().getClassName());
        assertEquals(instrumentosServidor(), consulta("SELECT COUNT(*) FROM Instrumentos"));
    }

    // Sin cuenta de Google en el dispositivo el arranque y el registro avisan y se cierran, sin caerse.
    @Test
    public void sinCuentaSeCierra() throws Exception {
        // Both screens are built with no accounts. The toast checked is the last one shown, from
        // Activity_Registro.
        shadowOf(AccountManager.get(contexto)).removeAllAccounts();
        assertTrue(Robolectric.buildActivity(Activity_Carga.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(Activity_Registro.class).setup().get().isFinishing());
        assertEquals(contexto.getString(R.string.sinCuenta), ShadowToast.getTextOfLatestToast());
    }

    private SharedPreferences preferencias() {
        return contexto.getSharedPreferences("Peltelor", Context.MODE_PRIVATE);
    }

    // Primer valor de la consulta en la BD local de la app.
    private String consulta(String sql) {
        // The name and version must match what the app opens. A different version would make
        // SQLiteOpenHelper run an upgrade or downgrade on the test database.
        SQLiteDatabase db = new DBManager(contexto, "PeltelorDB", null, 5).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        // Returns null when the query yields no rows.
        String valor = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return valor;
    }

    // Como arrancaApp, pero espera también a que acabe la carga de instrumentos (en la rama del perfil local sigue tras abrir la principal).
    private Intent arranca() throws Exception {
        final Activity_Carga carga = Robolectric.buildActivity(Activity_Carga.class).setup().get();
        Intent siguiente = esperaActividad(carga);
        // In the local-profile branch the next screen opens before the instrument load ends, so
        // the task is awaited on its own.
        esperaHasta(new Callable<Boolean>() {
            public Boolean call() {
                // An AsyncTask only reports FINISHED after its post-execute step has run, so the
                // rows are already written by then.
                return ((AsyncTask) carga.cargaInstrumentosWS).getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        return siguiente;
    }

    private String instrumentosServidor() throws Exception {
        return String.valueOf(new JSONArray(pideServidor("GET", "/restapi/index.php/instrumentos", null)).length());
    }
}
