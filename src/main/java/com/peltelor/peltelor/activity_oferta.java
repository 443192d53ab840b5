/*
 * Shows one offer from the launching intent: its title, its price in euros and its description.
 * The offer's picture loads in the background, and a button fetches the advertisement the offer
 * belongs to. CargaImagen calls getBitmapFromURL off the main thread and stores the result in the
 * shared bmImagen field, which its onPostExecute then displays. BuscaAnuncioWS queries the REST
 * API and builds an entidadAnuncio from the JSON. On success it replaces this screen with the
 * interactive activity, carrying the advertisement and the domain; on failure it shows a server
 * error toast.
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

public class activity_oferta extends Activity{


    String dominio;
    entidadOferta oferta;
    ImageView btnImagen;
    Bitmap bmImagen;
    CargaImagen cargaImagen;
    ProgressDialog progressDialog;
    BuscaAnuncioWS buscaAnuncio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oferta);
        // The intent must carry "dominio" and a parcelable "oferta"; without "oferta" the setText
        // calls below throw NullPointerException.
        dominio = getIntent().getStringExtra("dominio");
        oferta = getIntent().getExtras().getParcelable("oferta");

        TextView txtTitulo = (TextView) findViewById(R.id.txtTitulo);
        txtTitulo.setText(oferta.getTitulo());

        TextView txtPrecio = (TextView) findViewById(R.id.txtPrecio);
        // Double.toString ignores the locale: 12.5 shows as "12.5 €" and 12 as "12.0 €".
        txtPrecio.setText(Double.toString(oferta.getPrecio())+" \u20ac");

        TextView txtDescripcion = (TextView) findViewById(R.id.txtDescripcion);
        txtDescripcion.setText(oferta.getDescripcion());

        btnImagen = (ImageView) findViewById(R.id.imagen);
        cargaImagen = new CargaImagen();
        // The image URL is domain + "/imagesO/" + offer id + ".jpg"; for id 42 it ends in
        // "/imagesO/42.jpg".
        cargaImagen.execute(dominio+"/imagesO/"+Integer.toString(oferta.getIdOferta())+".jpg");

        Button btnIr = (Button) findViewById(R.id.btnIr);
        btnIr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buscaAnuncio = new BuscaAnuncioWS();
                buscaAnuncio.execute(Integer.toString(oferta.getIdAnuncio()));
            }
        });

    }

    /**
     * Blocking download and decode, so call it only off the main thread. It returns null when the
     * URL is malformed, the connection fails or BitmapFactory cannot decode the data. The
     * connection is disconnected in finally whatever the outcome.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap=null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();

            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        return myBitmap;
    }


    private class CargaImagen extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            // Always true; success is judged in onPostExecute by whether bmImagen is non-null.
            Boolean resultado = true;

            bmImagen = getBitmapFromURL(strings[0]);
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // After a failed download the ImageView keeps whatever image the layout gave it.
            if(bmImagen!=null){
                btnImagen.setImageBitmap(bmImagen);
            }
        }
    }

    private class BuscaAnuncioWS extends AsyncTask<String, Void, Boolean> {
        entidadAnuncio anuncio;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity_oferta.this);
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelable: back closes the spinner, but the request keeps running and onPostExecute
            // still acts on its result.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean resultado = true;
            // Id of the advertisement, as a decimal string.
            String buscaAnuncio = strings[0];
            HttpClient cliente = new DefaultHttpClient();
            HttpGet get = new HttpGet(dominio + "/restapi/index.php/datosAnuncio/"+buscaAnuncio);
            get.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));
            get.setHeader("content-type", "application/json");
            try {
                HttpResponse respuesta = cliente.execute(get);
                String resp = EntityUtils.toString(respuesta.getEntity());
                JSONArray datos = new JSONArray(resp);
                // Each element overwrites anuncio, so the last one wins. An empty array leaves
                // anuncio null while resultado stays true.
                for (int i = 0; i < datos.length(); i++) {
                    JSONObject obj = datos.getJSONObject(i);
                    // Both dates must match "yyyy-MM-dd HH:mm:ss". A parse failure marks the
                    // lookup as failed, but the entity is still built with a null date.
                    SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date fini = null, ffin = null;
                    try {
                        fini = formatoDelTexto.parse(obj.getString("fechaInicio"));
                        ffin = formatoDelTexto.parse(obj.getString("fechaFin"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        resultado = false;
                    }
                    // Coordinates are read as JSON numbers and passed on as text; 41.5 becomes
                    // "41.5".
                    String latitud = Double.toString(obj.getDouble("latitud"));
                    String longitud = Double.toString(obj.getDouble("longitud"));
                    anuncio = new entidadAnuncio(obj.getInt("idAnuncio"), obj.getString("musico"), obj.getInt("tipo"), obj.getInt("subtipo"),obj.getString("Nombre"), obj.getString("Direccion"), obj.getString("Localidad"),
                            obj.getString("Provincia"), obj.getString("CP"), obj.getString("Telefono"), obj.getString("Descripcion"), latitud , longitud, 0, fini, ffin);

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
            progressDialog.dismiss();
            if (aBoolean) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("anuncio", anuncio);
                bundle.putString("dominio",dominio);
                Intent intent = new Intent(activity_oferta.this, Activity_interactiva.class);
                intent.putExtras(bundle);
                startActivity(intent);
                // finish removes the offer screen, so back from the interactive screen skips it.
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                finish();
            }
            else {
                // Shown for any network, JSON or date failure.
                Toast.makeText(activity_oferta.this, R.string.errorServidor, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
