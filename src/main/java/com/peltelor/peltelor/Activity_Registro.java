/*
 * Registers a musician with the remote REST service and, on success, caches the same profile
 * locally before opening the main screen. The form pre-fills the email with the first Google
 * account on the device and fills five instrument spinners from the local SQLite table, using the
 * column for the device language. Address fields open a location dialog whose result arrives
 * through direccion(), which sets the coordinates the accept button requires. Accepting runs
 * TareaInsertaMusicoWS in the background, which POSTs the form as JSON and reports the outcome
 * back on the UI thread.
 */
package com.peltelor.peltelor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for taps on the address fields itself, and receives the chosen address and coordinates
 * through the iface_carga_ubicacion callback.
 */
public class Activity_Registro extends FragmentActivity implements
        iface_carga_ubicacion, View.OnClickListener {

    /**
     * Base URL that both background tasks prefix to their REST paths.
     */
    public static final String dominio = "http://www.app-host.example";

    EditText txtEmail;
    EditText txtNombre;
    EditText txtApellidos;
    EditText txtDireccion;
    EditText txtCp;
    EditText txtLocalidad;
    EditText txtProvincia;
    TextView txtInstrumento;
    Spinner sInstrumento;
    Spinner sInstrumento2;
    Spinner sInstrumento3;
    Spinner sInstrumento4;
    Spinner sInstrumento5;
    Button bAceptar;
    Button btnInstrumentos;
    Button btnPerfil;
    Geocoder geocoder;
    /**
     * Latitude and longitude as decimal strings; they stay empty until direccion() runs, and the
     * accept handler refuses to submit while either is empty.
     */
    String latitud = "";
    String longitud = "";

    /**
     * Adds nothing beyond the default state, so latitud and longitud are not carried across a
     * recreation of the activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    SQLiteDatabase db;
    ProgressDialog progressDialog;

    /**
     * Holds the most recent submission task; a new one is made on each accepted click because an
     * AsyncTask instance can only be executed once.
     */
    TareaInsertaMusicoWS insertaMusicoWS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);
        geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtNombre = (EditText) findViewById(R.id.txtNombre);
        txtApellidos = (EditText) findViewById(R.id.txtApellidos);

        txtDireccion = (EditText) findViewById(R.id.txtDireccion);
        txtDireccion.setOnClickListener(this);
        txtCp = (EditText) findViewById(R.id.txtCp);
        txtCp.setOnClickListener(this);
        txtInstrumento = (TextView) findViewById(R.id.txtInstrumento);
        sInstrumento = (Spinner) findViewById(R.id.Instrumento);
        sInstrumento2 = (Spinner) findViewById(R.id.Instrumento2);
        sInstrumento3 = (Spinner) findViewById(R.id.Instrumento3);
        sInstrumento4 = (Spinner) findViewById(R.id.Instrumento4);
        sInstrumento5 = (Spinner) findViewById(R.id.Instrumento5);

        txtLocalidad = (EditText) findViewById(R.id.txtLocalidad);
        txtLocalidad.setOnClickListener(this);
        txtProvincia = (EditText) findViewById(R.id.txtProvincia);
        txtProvincia.setOnClickListener(this);

        latitud = "";
        longitud = "";

        // The email field comes from the device's Google accounts; with none, the activity shows a
        // message and closes before any view wiring below runs.
        Account[] cuentas = AccountManager.get(this).getAccountsByType("com.google");
        // Sin cuenta de Google no hay email con el que registrarse
        if (cuentas.length == 0) {
            Toast.makeText(this, R.string.sinCuenta, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // When several Google accounts exist, only the first one's name is used as the email.
        Account cuenta = cuentas[0];
        String userName = cuenta.name.toString();

        txtEmail.setText(userName);
        DBManager dbManager = new DBManager(this, DBManager.DATABASE_NAME,null,DBManager.DATABASE_VERSION);

        // The database is opened only to read the instrument list and is closed once the adapter
        // is built.
        db = dbManager.getReadableDatabase();

        //Recuperamos el sufijo del idioma del dispositivo (por defecto inglés)
        String idioma = "_en";
        String idiomaSelecionado = Locale.getDefault().getLanguage();

        // Maps the device language to a column suffix, e.g. "it" gives "_it", so the query sorts
        // by and shows Instrumento_it; any other language, such as "de", keeps "_en".
        if (idiomaSelecionado.equals("es"))
            idioma = "_es";
        else if (idiomaSelecionado.equals("ca"))
            idioma = "_ca";
        else if (idiomaSelecionado.equals("it"))
            idioma = "_it";
        else if (idiomaSelecionado.equals("fr"))
            idioma = "_fr";

        // Obtenemos el listado de los instrumentos
        Cursor c = db.rawQuery("SELECT * FROM Instrumentos ORDER BY Instrumento" + idioma + " ASC", null);

        // SimpleCursorAdapter needs an _id column in the cursor, and that _id is what
        // getSelectedItemId() later returns for each spinner.
        SimpleCursorAdapter sca = new SimpleCursorAdapter(this, R.layout.item_spinner, c, new String[] {"Instrumento" + idioma }, new int[] { R.id.texto});

        // Relacionamos los instrumentos con los spinners
        sInstrumento.setAdapter(sca);
        // All five spinners share one adapter, so each offers the same instrument list and each
        // selection is sent separately as instrumento to instrumento5.
        sInstrumento2.setAdapter(sca);
        sInstrumento3.setAdapter(sca);
        sInstrumento4.setAdapter(sca);
        sInstrumento5.setAdapter(sca);

        db.close();

        bAceptar = (Button) findViewById(R.id.btnAceptar);
        // Only the name and the coordinates are checked; surname, address text and instruments may
        // be empty when the request is sent.
        bAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*
                 Check si el registro es correcto
                  1º Comprobamos que tenga un nombre
                  2º Comprobamos que tenga una latitud y una longitud.
                */

                if ((txtNombre.getText().toString().equals("")) || (latitud.equals("")) || (longitud.equals(""))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cpRequerido), Toast.LENGTH_SHORT).show();
                }
                else {
                    insertaMusicoWS = new TareaInsertaMusicoWS();
                    insertaMusicoWS.execute();
                }

            }
        });

        btnInstrumentos=(Button) findViewById(R.id.btnInstrumentos);
        // This button and btnPerfil toggle the same form between an instruments view and a profile
        // view by swapping visibility, each hiding itself and showing the other.
        btnInstrumentos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mostramos los instrumentos.

                txtNombre.setVisibility(View.GONE);
                txtApellidos.setVisibility(View.GONE);
                txtDireccion.setVisibility(View.GONE);
                txtCp.setVisibility(View.GONE);
                txtInstrumento.setVisibility(View.VISIBLE);
                sInstrumento.setVisibility(View.VISIBLE);
                sInstrumento2.setVisibility(View.VISIBLE);
                sInstrumento3.setVisibility(View.VISIBLE);
                sInstrumento4.setVisibility(View.VISIBLE);
                sInstrumento5.setVisibility(View.VISIBLE);
                txtLocalidad.setVisibility(View.GONE);
                txtProvincia.setVisibility(View.GONE);
                bAceptar.setVisibility(View.GONE);
                btnInstrumentos.setVisibility(View.GONE);
                btnPerfil.setVisibility(View.VISIBLE);
            }
        });

        // btnPerfil is assigned after the instruments listener is registered, but before any click
        // can run that listener, so the listener finds it set.
        btnPerfil = (Button)findViewById(R.id.btnPerfil);
        btnPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mostramos los datos del perfil.

                txtNombre.setVisibility(View.VISIBLE);
                txtApellidos.setVisibility(View.VISIBLE);
                txtDireccion.setVisibility(View.VISIBLE);
                txtCp.setVisibility(View.VISIBLE);
                txtInstrumento.setVisibility(View.GONE);
                sInstrumento.setVisibility(View.GONE);
                sInstrumento2.setVisibility(View.GONE);
                sInstrumento3.setVisibility(View.GONE);
                sInstrumento4.setVisibility(View.GONE);
                sInstrumento5.setVisibility(View.GONE);
                txtLocalidad.setVisibility(View.VISIBLE);
                txtProvincia.setVisibility(View.VISIBLE);
                bAceptar.setVisibility(View.VISIBLE);
                btnInstrumentos.setVisibility(View.VISIBLE);
                btnPerfil.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Fills the address fields from the chosen Address and stores the coordinates as strings, e.g.
     * latitude 40.4168 becomes "40.4168"; within this class this is the only place latitud and
     * longitud become non-empty.
     */
    @Override
    public void direccion(Address direccion,LatLng ubicacion) {
        txtDireccion.setText(direccion.getAddressLine(0));
        txtLocalidad.setText(direccion.getLocality());
        txtCp.setText(direccion.getPostalCode());
        // Prefers the sub-administrative area for the province field and falls back to the
        // administrative area when there is none.
        if (direccion.getSubAdminArea() != null) {
            txtProvincia.setText(direccion.getSubAdminArea());
        } else
            txtProvincia.setText(direccion.getAdminArea());

        latitud = Double.toString(ubicacion.latitude);
        longitud = Double.toString(ubicacion.longitude);
    }

    /**
     * Shared by the address, postcode, town and province fields, so tapping any of them opens the
     * location dialog instead of relying on typing.
     */
    @Override
    public void onClick(View view) {

        DialogoUbicacion ubicacion = new DialogoUbicacion();
        ubicacion.show(getSupportFragmentManager(), null);

    }

    /**
     * Sends the registration and yields true only when the server answers with estado true;
     * onPreExecute and onPostExecute run on the UI thread around the network call.
     */
    private class TareaInsertaMusicoWS extends AsyncTask <String, Integer,
            Boolean> {


        @Override
        protected Boolean doInBackground(String... strings) {
            // Starts as true and is set to false by a negative server answer or by any exception.
            Boolean resultado = true;
            String respStr;

            HttpClient httpClient = new DefaultHttpClient();
            String dir = dominio + "/restapi/index.php/musicosv2";
            HttpPost post = new HttpPost(dir);
            post.setHeader("content-type", "application/json");
            // Adds an HTTP Basic Authorization header built from the fixed credentials, with the
            // credentials encoded as UTF-8.
            post.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));

            try
            {
                //Construimos el objeto cliente en formato JSON
                JSONObject dato=new JSONObject ();

                // Text fields are turned into UTF-8 bytes and those bytes are read back as
                // ISO-8859-1, so each byte becomes one char; a two-byte character such as "ñ"
                // therefore becomes two chars in the JSON.
                dato.put("email", new String(txtEmail.getText().toString().getBytes("UTF-8"), "ISO-8859-1"));
                dato.put("nombre", new String(txtNombre.getText().toString().getBytes("UTF-8"), "ISO-8859-1"));
                dato.put("apellidos", new String(txtApellidos.getText().toString().getBytes("UTF-8"), "ISO-8859-1"));
                // Sends the _id of the selected instrument row rather than its displayed name.
                dato.put("instrumento", sInstrumento.getSelectedItemId());
                dato.put("instrumento2", sInstrumento2.getSelectedItemId());
                dato.put("instrumento3", sInstrumento3.getSelectedItemId());
                dato.put("instrumento4", sInstrumento4.getSelectedItemId());
                dato.put("instrumento5", sInstrumento5.getSelectedItemId());
                dato.put("direccion", new String(txtDireccion.getText().toString().getBytes("UTF-8"), "ISO-8859-1"));
                dato.put("cp", new String (txtCp.getText().toString().getBytes("UTF-8"), "ISO-8859-1"));
                dato.put("localidad", new String ( txtLocalidad.getText().toString().getBytes("UTF-8"), "ISO-8859-1"));
                dato.put("provincia", new String (txtProvincia.getText().toString().getBytes("UTF-8"), "ISO-8859-1"));
                dato.put("latitud", latitud);
                dato.put("longitud", longitud);

                // StringEntity is built without a charset argument, so the JSON text is encoded
                // with the library's default charset.
                StringEntity entity = new StringEntity(dato.toString());

                post.setEntity(entity);

                HttpResponse resp=httpClient.execute(post);

                respStr=EntityUtils.toString(resp.getEntity());

                // estadoResp holds the negation of the server's "estado" flag; a response without
                // that key, or one that is not a JSON object, throws and is handled in the catch
                // below.
                boolean estadoResp=!new JSONObject(respStr).getBoolean("estado");

                if (estadoResp){
                    resultado=false;
                } else {
                    // The profile is cached only after the server accepts it; this block stores
                    // the unconverted field text, not the re-encoded strings sent in the JSON.
                    SharedPreferences preferencias = getSharedPreferences("Peltelor", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = preferencias.edit();

                    editor.putString("email", txtEmail.getText().toString());
                    editor.putString("nombre", txtNombre.getText().toString());
                    editor.putString("apellidos", txtApellidos.getText().toString());
                    // Row ids are long, and they are cast to int for storage.
                    editor.putInt("instrumento", (int) sInstrumento.getSelectedItemId());
                    editor.putInt("instrumento2", (int) sInstrumento2.getSelectedItemId());
                    editor.putInt("instrumento3", (int) sInstrumento3.getSelectedItemId());
                    editor.putInt("instrumento4", (int) sInstrumento4.getSelectedItemId());
                    editor.putInt("instrumento5", (int) sInstrumento5.getSelectedItemId());
                    editor.putString("direccion", txtDireccion.getText().toString());
                    editor.putString("cp", txtCp.getText().toString());
                    editor.putString("localidad", txtLocalidad.getText().toString());
                    editor.putString("provincia", txtProvincia.getText().toString());
                    editor.putString("latitud", latitud);
                    editor.putString("longitud", longitud);

                    editor.commit();
                }




            } catch (Exception ex){
                // Every failure, whether network, encoding or JSON, is logged and turned into a
                // false result, which onPostExecute shows as a server error.
                Log.e("ServicioRest", "Error!", ex);
                resultado=false;
        }
            // Runs on both the success and the failure path, since the catch block does not return
            // early.
            httpClient.getConnectionManager().shutdown();

            return resultado;
        }

        @Override
        public void onPreExecute(){
            super.onPreExecute();
            // Disabling the button and showing a non-cancelable dialog keep a second submission
            // from starting while one is running.
            bAceptar.setEnabled(false);
            progressDialog= new ProgressDialog(Activity_Registro.this);
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Boolean resultado){
            progressDialog.dismiss();
            bAceptar.setEnabled(true);
            if (resultado){
                // On success this screen finishes and the main activity starts with a slide
                // animation; on failure the form stays as filled so the user can retry.
                final Intent i = new Intent(Activity_Registro.this, Activity_Principal.class);
                finish();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                startActivity(i);

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorServidor), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Fetches a musician record by appending the email to the musico path, then walks the returned
     * JSON array and keeps its last element in a local variable; it always returns null.
     */
    private class TareaCargaMusicoWS extends AsyncTask<String, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            HttpClient httpClient = new DefaultHttpClient();
            String dir = dominio + "/restapi/index.php/musico/" + txtEmail.getText().toString();
            HttpGet httpGet = new HttpGet(dir);

            httpGet.setHeader("content-type", "application/json");
            httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));

            try {
                HttpResponse resp = httpClient.execute(httpGet);
                String r = EntityUtils.toString(resp.getEntity());


                // The body must be a JSON array; otherwise a JSONException is thrown and only its
                // stack trace is printed.
                JSONArray arrayJson = new JSONArray(r);
                JSONObject obj = null;

                for(int i=0;i<arrayJson.length();i++){

                    obj = arrayJson.getJSONObject(i);
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }


            return null;
        }
    }
}
