/*
 * Shows one event received through the launching Intent: its title, its date reformatted to
 * day-month-year, its description, and an image downloaded in the background from the server
 * domain. Pressing the button fetches the event's linked advert with an authenticated REST GET and
 * parses it into an entidadAnuncio. On success it opens Activity_interactiva with that advert and
 * the domain, then closes this screen. The two AsyncTask inner classes share the activity's
 * fields: CargaImagen writes bmImagen for its own onPostExecute, and BuscaAnuncioWS owns
 * progressDialog from onPreExecute to onPostExecute.
 */
package com.peltelor.peltelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class activity_evento extends Activity {


    /**
     * Written on the background thread by CargaImagen and read on the UI thread in its
     * onPostExecute; stays null when the download or decode fails.
     */
    Bitmap bmImagen;
    ImageView btnImagen;
    String dominio;
    entidadEvento evento;
    /**
     * Created in BuscaAnuncioWS.onPreExecute and dismissed in its onPostExecute; each button press
     * replaces it with a new dialog.
     */
    ProgressDialog progressDialog;
    CargaImagen cargaImagen;
    BuscaAnuncioWS buscaAnuncio;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evento);

        dominio = getIntent().getStringExtra("dominio");
        // getExtras() is used without a check, so the Intent must carry extras including the
        // "evento" Parcelable.
        evento = getIntent().getExtras().getParcelable("evento");

        TextView txtTitulo = (TextView) findViewById(R.id.txtTitulo);
        txtTitulo.setText(evento.getTitulo());

        TextView txtFecha = (TextView) findViewById(R.id.txtFecha);
        // Server dates use the full pattern with time; sdf2 keeps only day, month and year, so the
        // time of day is dropped from the display.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy");
        Date f = null;
        try {
            f = sdf1.parse(evento.getFecha());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String fecha = sdf2.format(f);
        txtFecha.setText(fecha);

        TextView txtDescripcion = (TextView) findViewById(R.id.txtDescripcion);
        txtDescripcion.setText(evento.getDescripcion());

        btnImagen = (ImageView) findViewById(R.id.imagen);
        cargaImagen = new CargaImagen();
        // The image is named after the event id, so id 12 loads dominio + "/imagesE/12.jpg".
        cargaImagen.execute(dominio + "/imagesE/" + Integer.toString(evento.getIdEvento()) + ".jpg");


        Button btnIr = (Button) findViewById(R.id.btnIr);
        btnIr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is built on each click because an AsyncTask instance can be executed
                // only once.
                buscaAnuncio = new BuscaAnuncioWS();
                buscaAnuncio.execute(Integer.toString(evento.getIdAnuncio()));
            }
        });

    }


    /**
     * Opens a plain GET, decodes the whole response body as a bitmap and always disconnects in
     * finally. Any IOException is swallowed and yields null, and a body BitmapFactory cannot
     * decode also yields null. It blocks on the network, so it must run off the UI thread, as
     * CargaImagen does.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
        } finally {
            if (connection != null) connection.disconnect();
        }



        return bitmap;

    }




    //Carga la imagen asincrona
    private class CargaImagen extends AsyncTask<String,Void,Boolean> {


        @Override
        protected Boolean doInBackground(String... params) {
            // Always true; success is judged in onPostExecute only by whether bmImagen is null.
            boolean resultado = true;
            String url = params[0];
            bmImagen = getBitmapFromURL(url);
            return resultado;
        }



        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // On a null bitmap the ImageView keeps whatever the layout set.
            if (bmImagen != null) {
                btnImagen.setImageBitmap(bmImagen);
            }
        }
    }





    //carga el anuncio asociado al evento
    private class BuscaAnuncioWS extends AsyncTask<String,Void,Boolean> {

        /**
         * Holds the last object of the response array; it stays null for an empty array, and that
         * null is what goes into the bundle.
         */
        entidadAnuncio anuncio;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity_evento.this);
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelable lets the user dismiss the spinner, but nothing here cancels the task,
            // which still finishes and acts in onPostExecute.
            progressDialog.setCancelable(true);
            progressDialog.show();


        }



        @Override
        protected Boolean doInBackground(String... urls) {
            boolean resultado = true;
            String id = urls[0];
            HttpClient httpClient = new DefaultHttpClient();
            // For example, id "5" requests dominio + "/restapi/index.php/datosAnuncio/5".
            HttpGet httpGet = new HttpGet(dominio + "/restapi/index.php/datosAnuncio/" + id);
            // Sends a preemptive Basic Authorization header, encoded as UTF-8, for the server
            // rather than a proxy (the false argument).
            httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("USERNAME", "PASSWORD"), "UTF-8", false));
            httpGet.setHeader("content-type", "application/json");

            try {
                HttpResponse resp = httpClient.execute(httpGet);
                String respStr = EntityUtils.toString(resp.getEntity());
                // The body must be a JSON array; anything else throws JSONException and the result
                // becomes false.
                JSONArray respJSON = new JSONArray(respStr);
                // Each element overwrites anuncio, so with several elements only the last is kept.
                for (int i = 0; i < respJSON.length(); i++) {
                    JSONObject obj = respJSON.getJSONObject(i);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date fini = null;
                    Date ffin = null;
                    try {
                        fini = sdf.parse(obj.getString("fechaInicio"));
                        ffin = sdf.parse(obj.getString("fechaFin"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        resultado = false;
                    }
                    // A missing or non-numeric key throws JSONException, which aborts the loop and
                    // returns false.
                    String latitud = Double.toString(obj.getDouble("latitud"));
                    String longitud = Double.toString(obj.getDouble("longitud"));

                    //Almacena en la entidadAnuncio los datos del anuncio
                    anuncio = new entidadAnuncio(obj.getInt("idAnuncio"),obj.getString("musico"),obj.getInt("tipo"),obj.getInt("subtipo"),obj.getString("Nombre"),obj.getString("Direccion"),obj.getString("Localidad"),obj.getString("Provincia"),obj.getString("CP"),obj.getString("Telefono"),obj.getString("Descripcion"),latitud,longitud,0,fini,ffin);

                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                resultado = false;
            } catch (IOException e) {
                e.printStackTrace();
                resultado = false;
            } catch (JSONException e) {
                e.printStackTrace();
                resultado = false;
            }
            return resultado;
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // Dismissed before branching so the spinner closes on success and on error.
            progressDialog.dismiss();

            if (aBoolean) {

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("anuncio", anuncio);
                    bundle.putString("dominio", dominio);

                    //abre la siguiente
                    Intent i = new Intent(activity_evento.this,Activity_interactiva.class);
                    i.putExtras(bundle);
                    startActivity(i);
                    overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                    // Finishing removes this screen, so going back from the advert screen does not
                    // return to it.
                    finish();
                }
                else {
                    // Reached on any protocol, network, JSON or date-parse failure.
                    Toast.makeText(activity_evento.this, R.string.errorServidor, Toast.LENGTH_SHORT).show();
                }
            }
        }


    }
