package com.peltelor.peltelor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import servidor.ServidorRest;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

// Base de las pruebas: el servidor REST de sustitución en marcha y vacío, y una cuenta de Google en el dispositivo.
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    /**
     * The Google account added in preparar. registraMusico writes preferences only for this
     * address.
     */
    public static final String EMAIL = "musico@example.com";

    protected Context contexto;

    @Before
    public void preparar() {
        // iniciar goes before vaciar because paraServidor leaves the server stopped. The previous
        // test's data is then cleared.
        ServidorRest.iniciar();
        ServidorRest.vaciar();
        contexto = RuntimeEnvironment.getApplication();
        // The app takes the user's email from this account; RegistroTest expects it in txtEmail.
        shadowOf(AccountManager.get(contexto)).addAccount(new Account(EMAIL, "com.google"));
    }

    // Deja acabar las tareas de la prueba: una respuesta tardía no debe llegar al arranque de la siguiente.
    @After
    public void terminar() throws Exception {
        esperaTareas();
    }

    // Llamada directa al servidor de sustitución (para preparar datos o comprobarlos): devuelve la respuesta.
    public static String pideServidor(String metodo, String ruta, String cuerpo) throws Exception {
        // Uses the same dominio as the app, so data prepared here is what the app reads.
        HttpURLConnection con = (HttpURLConnection) new URL(Activity_Principal.dominio + ruta).openConnection();
        con.setRequestMethod(metodo);
        if (cuerpo != null) {
            con.setDoOutput(true);
            con.setRequestProperty("content-type", "application/json");
            OutputStream salida = con.getOutputStream();
            salida.write(cuerpo.getBytes("UTF-8"));
            salida.close();
        }
        // From 400 up, HttpURLConnection throws on getInputStream, so the error body is read
        // instead. Callers get that body without the status code.
        InputStream entrada = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream leido = new ByteArrayOutputStream();
        byte[] trozo = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = entrada.read(trozo)) > 0; ) {
            leido.write(trozo, 0, n);
        }
        return leido.toString("UTF-8");
    }

    // Para el servidor de sustitución, como una caída de la red; la siguiente prueba lo vuelve a arrancar.
    public static void paraServidor() throws Exception {
        Field campo = ServidorRest.class.getDeclaredField("servidor");
        campo.setAccessible(true);
        ((HttpServer) campo.get(null)).stop(0);
        campo.set(null, null);
    }

    // Deja acabar las tareas asíncronas ya lanzadas (la cola en serie de AsyncTask llega a esta).
    public static void esperaTareas() throws Exception {
        final AtomicBoolean hecho = new AtomicBoolean();
        // A marker queued behind the tasks already on the serial executor. Since it runs them one
        // at a time in order, those tasks have finished once it runs. Tasks started later or on
        // another executor are not covered.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> hecho.set(true));
        esperaHasta(hecho::get);
    }

    // Músico en el servidor (Madrid, guitarra) y, si es el usuario, también en las preferencias como tras el registro.
    public void registraMusico(String email, String nombre, double latitud, double longitud) throws Exception {
        // The JSON is built by concatenation, so email and name must not contain quotes or
        // backslashes. Instrument codes match the preferences written below.
        pideServidor("POST", "/restapi/index.php/musicosv2", "{\"email\":\"" + email + "\",\"nombre\":\"" + nombre
                + "\",\"apellidos\":\"Pérez\",\"instrumento\":2,\"instrumento2\":1,\"instrumento3\":1,\"instrumento4\":1,"
                + "\"instrumento5\":1,\"direccion\":\"Calle Mayor 1\",\"cp\":\"28013\",\"localidad\":\"Madrid\","
                + "\"provincia\":\"Madrid\",\"latitud\":\"" + latitud + "\",\"longitud\":\"" + longitud + "\"}");
        // Only the device user gets preferences; other musicians exist only on the server.
        if (email.equals(EMAIL)) {
            SharedPreferences.Editor editor = contexto.getSharedPreferences("Peltelor", Context.MODE_PRIVATE).edit();
            editor.putString("email", email).putString("nombre", nombre).putString("apellidos", "Pérez");
            editor.putInt("instrumento", 2).putInt("instrumento2", 1).putInt("instrumento3", 1)
                    .putInt("instrumento4", 1).putInt("instrumento5", 1);
            // Coordinates are stored as Double.toString text: 40.4168 becomes "40.4168".
            editor.putString("direccion", "Calle Mayor 1").putString("cp", "28013").putString("localidad", "Madrid")
                    .putString("provincia", "Madrid").putString("latitud", Double.toString(latitud))
                    .putString("longitud", Double.toString(longitud));
            // commit writes synchronously, so the preferences are in place before any activity
            // that reads them is built.
            editor.commit();
        }
    }

    // El usuario, ya registrado, arranca la aplicación y llega a la pantalla principal.
    public Activity_Principal abrePrincipal() throws Exception {
        // The user must be on the server and in the preferences before Activity_Carga runs. Its
        // resulting intent then builds Activity_Principal with the extras it would really get.
        registraMusico(EMAIL, "Ana", 40.4168, -3.7038);
        return Robolectric.buildActivity(Activity_Principal.class, arrancaApp()).setup().get();
    }

    // Selecciona en el spinner la fila con ese _id
    public static void selecciona(Spinner spinner, long id) {
        // With no matching id the selection is unchanged. With several matches the last one wins.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getAdapter().getItemId(i) == id) spinner.setSelection(i);
    }

    // Foto de la galería: una fila de MediaStore (la de Robolectric) con un JPEG pequeño en su fichero _data
    public Uri fotoGaleria() throws Exception {
        ContentValues fila = new ContentValues();
        fila.put(MediaStore.Images.Media.DISPLAY_NAME, "galeria.jpg");
        fila.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = contexto.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fila);
        Cursor c = contexto.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        // The file path comes from the DATA column of the inserted row, so the image sits where
        // the content resolver points.
        File fichero = new File(c.getString(0));
        c.close();
        // The parent directory may not exist yet.
        fichero.getParentFile().mkdirs();
        FileOutputStream salida = new FileOutputStream(fichero);
        // A 40×30 bitmap at JPEG quality 90 gives a small but valid image.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, salida);
        salida.close();
        return uri;
    }

    // Deja correr el hilo principal (y las tareas asíncronas) hasta que se cumple la condición.
    public static void esperaHasta(Callable<Boolean> condicion) throws Exception {
        // Fails with an AssertionError after 60 seconds instead of hanging the run.
        long limite = System.currentTimeMillis() + 60000;
        while (!condicion.call()) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("La condición no se cumplió a tiempo");
            }
            // Idling runs callbacks posted by background tasks; the sleep gives those threads time
            // to progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle after the condition holds, so work posted as it became true has run before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    // Arranca la aplicación por Activity_Carga (instrumentos, anuncios y perfil) y devuelve el intent de la pantalla a la que llega.
    public static Intent arrancaApp() throws Exception {
        return esperaActividad(Robolectric.buildActivity(Activity_Carga.class).setup().get());
    }

    // Espera a que la actividad abra otra y devuelve su intent.
    public static Intent esperaActividad(final Activity actividad) throws Exception {
        final Intent[] siguiente = new Intent[1];
        esperaHasta(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity consumes the intent, so it is kept in the array rather
                // than read again after the wait.
                siguiente[0] = shadowOf(actividad).getNextStartedActivity();
                return siguiente[0] != null;
            }
        });
        assertNotNull(siguiente[0]);
        return siguiente[0];
    }
}
