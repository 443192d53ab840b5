/*
 * Shows a list of offers fetched as JSON from the REST service under dominio, either all offers or
 * those of one ad, and opens a detail screen for a tapped offer. onCreate either restores the list
 * from saved state, or reads dominio and the ad id from the host activity and starts
 * CargaOfertasWS. That task fills ofertas in the background and, on success, points fOfertas at it
 * and refreshes AdaptadorListaOfertas, which renders fOfertas. Each row starts a CargaImagen
 * download for its picture, and a tap runs CargaOfertaWS, which fetches one offer and starts
 * activity_oferta with it. Both web tasks send the same basic-auth header.
 */
package com.peltelor.peltelor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List fragment whose rows come from fOfertas; each row's tag holds the offer id that is used when
 * the row is tapped.
 */
public class activity_fragment_lista_ofertas extends ListFragment {

    CargaOfertasWS cargaOfertas;
    CargaOfertaWS cargaOferta;
    /**
     * Full list filled by CargaOfertasWS and saved across recreation; fOfertas is what the adapter
     * reads, and after a load or a restore both fields refer to the same list.
     */
    ArrayList<entidadOferta> ofertas;
    ArrayList<entidadOferta> fOfertas;

    AdaptadorListaOfertas adaptador;
    ProgressDialog progressDialog;

    String dominio;
    /**
     * Empty means no ad was selected, which makes CargaOfertasWS request every offer instead of
     * those of one ad.
     */
    String idAnuncio="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the saved list is shown as it is and no request is sent.
        if(savedInstanceState!=null)
        {
            ofertas=savedInstanceState.getParcelableArrayList("ofertas");
            dominio=savedInstanceState.getString("dominio");
            idAnuncio=savedInstanceState.getString("idAnuncio");

            fOfertas=ofertas;

        }else{

            // This compares exact classes, so a subclass of either activity matches neither
            // branch; with any other host dominio stays null and idAnuncio stays empty.
            if(getActivity().getClass()==Activity_interactiva.class)
            {
                dominio=((Activity_interactiva)getActivity()).getDominio();
                idAnuncio=Integer.toString(((Activity_interactiva)getActivity()).getAnuncio().getIdAnuncio());

            }else if(getActivity().getClass()==Activity_Principal.class)
            {
                dominio=((Activity_Principal)getActivity()).getDominio();

            }

            // Both lists start empty and stay separate objects until a successful load makes
            // fOfertas refer to ofertas.
            ofertas=new ArrayList<entidadOferta>();
            fOfertas=new ArrayList<entidadOferta>();

            cargaOfertas = new CargaOfertasWS();
            cargaOfertas.execute(idAnuncio);
        }

        // Created after the lists exist because getCount reads fOfertas as soon as the adapter is
        // attached in onActivityCreated.
        adaptador = new AdaptadorListaOfertas();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Requires entidadOferta to be Parcelable; whatever ofertas holds is saved, including
        // entries added before a failed load.
        outState.putParcelableArrayList("ofertas",ofertas);
        outState.putString("dominio",dominio);
        outState.putString("idAnuncio",idAnuncio);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_resultados_busqueda, container, false);

        // The layout is shared with a screen that filters results; here the filter box is hidden.
        EditText txtFiltro=(EditText)view.findViewById(R.id.txtFiltro);
        txtFiltro.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Done here rather than in onCreate because the list view only exists after onCreateView.
        getListView().setAdapter(adaptador);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The tag is the offer id string set in getView, e.g. "7", which becomes the last path
        // segment of the single-offer request.
        String idOferta=v.getTag().toString();

        cargaOferta=new CargaOfertaWS();
        cargaOferta.execute(idOferta);
    }

    /**
     * Returns null if the URL is malformed (MalformedURLException is an IOException), if the
     * connection fails, or if the bytes don't decode as an image; the connection is closed in
     * finally on both the success and the failure path.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap=null;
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

    /**
     * params[0] is the image URL and params[1] the row view that holds the ImageView with id
     * imagen; the Boolean result is always true, and success is judged by whether bmImagen is
     * null.
     */
    private class CargaImagen extends AsyncTask<Object,Void,Boolean>
    {
        Bitmap bmImagen;
        ImageView imagen;
        View view;

        @Override
        protected Boolean doInBackground(Object... params) {

            boolean resultado=true;

            String url=(String)params[0];
            view=(View)params[1];


            imagen=(ImageView)view.findViewById(R.id.imagen);
            bmImagen=getBitmapFromURL(url);

            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (getActivity() == null) return;

            if(bmImagen!=null) {
                imagen.setImageBitmap(bmImagen);
            }else
            {

                // A failed download shows the cancel icon in the row.
                imagen.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_cancel));
            }
        }
    }



    /**
     * Reads the fOfertas field on every call, so reassigning fOfertas and then calling
     * notifyDataSetChanged is enough to show new data.
     */
    private class AdaptadorListaOfertas extends BaseAdapter
    {
        LayoutInflater inflater;
        CargaImagen cargaImagen;

        public AdaptadorListaOfertas()
        {
            super();
            inflater=LayoutInflater.from(getActivity().getApplicationContext());
        }

        @Override
        public int getCount() {
            return fOfertas.size();
        }

        @Override
        public Object getItem(int position) {
            return fOfertas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return fOfertas.get(position).getIdOferta();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call and convertView is not reused, so each call
            // also starts a new image download for that row.
            View view=inflater.inflate(R.layout.item_oferta,parent,false);


            entidadOferta oferta=fOfertas.get(position);

            cargaImagen=new CargaImagen();
            // For offer id 7 the URL is dominio + "/imagesO/7.jpg"; execute receives the URL and
            // the row in that order, matching CargaImagen's params.
            cargaImagen.execute(dominio+"/imagesO/"+Integer.toString(oferta.getIdOferta())+".jpg",view);

            TextView txtAnunciante=(TextView)view.findViewById(R.id.anunciante);
            txtAnunciante.setText(oferta.getAnunciante());

            TextView txtTitulo=(TextView)view.findViewById(R.id.titulo);
            txtTitulo.setText(oferta.getTitulo());

            TextView txtPrecio=(TextView)view.findViewById(R.id.precio);
            // Double.toString gives "12.5 €" for 12.5 and "12.0 €" for 12.
            txtPrecio.setText(Double.toString(oferta.getPrecio())+" €");

            view.setTag(Integer.toString(oferta.getIdOferta()));

            return view;
        }
    }


    /**
     * Fetches one offer by id and opens its detail activity; the spinner shown before the request
     * cannot be cancelled and is dismissed when the task ends.
     */
    private class CargaOfertaWS extends AsyncTask<String,Void,Boolean>
    {
        entidadOferta oferta;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog=new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            boolean resultados=true;
            String id=params[0];

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet;
            // For id "7" the request goes to dominio + "/restapi/index.php/oferta/7".
            httpGet = new HttpGet(dominio+"/restapi/index.php/oferta/"+id);

            httpGet.setHeader("content-type", "application/json");
            // BasicScheme.authenticate builds an Authorization header holding user:password
            // Base64-encoded as UTF-8; false makes it a server header rather than a proxy header.
            httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(
                            "USERNAME", "PASSWORD"),
                    "UTF-8", false));

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);

                String respuesta= EntityUtils.toString(httpResponse.getEntity());
                // The response must be a JSON array even for a single offer; any other body throws
                // JSONException, and the task then reports false.
                JSONArray jsonArray=new JSONArray(respuesta);

                JSONObject obj;

                // Each element overwrites oferta, so only the last one is kept; an empty array
                // leaves oferta null while the task still reports true.
                for (int i=0;i<jsonArray.length();i++) {
                    obj = jsonArray.getJSONObject(i);

                    /*
                    * idOferta
                    * idAnuncio
                    * Titulo
                    * Nombre
                    * Precio
                    * Descripcion
                    * */

                    oferta=new entidadOferta(
                            obj.getInt("idOferta"),
                            obj.getInt("idAnuncio"),
                            obj.getString("Titulo"),
                            obj.getString("Nombre"),
                            obj.getDouble("Precio"),
                            obj.getString("Descripcion"));
                }
            } catch (IOException e) {
                e.printStackTrace();
                // IOException also covers the ClientProtocolException that HttpClient may throw;
                // on either failure the screen stays as it is and no message is shown.
                resultados=false;
            } catch (JSONException e) {
                e.printStackTrace();
                resultados=false;
            }


            return resultados;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // Dismissed before the activity check so the dialog closes even when the fragment has
            // been detached.
            progressDialog.dismiss();
            if (getActivity() == null) return;
            if(aBoolean)
            {
                // The detail screen receives the parsed offer under "oferta" and the server root
                // under "dominio".
                Bundle argumentos=new Bundle();
                argumentos.putParcelable("oferta",oferta);
                argumentos.putString("dominio",dominio);
                Intent i=new Intent(getActivity().getApplicationContext(),activity_oferta.class);
                i.putExtras(argumentos);
                startActivity(i);
            }

        }
    }


    /**
     * Loads the offer list for the ad id passed to execute, appending directly into ofertas from
     * the worker thread.
     */
    private class CargaOfertasWS extends AsyncTask<String,Void,Boolean>
    {
        @Override
        protected Boolean doInBackground(String... params) {
            boolean resultado=true;
            String id=params[0];
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet;
            // The empty id that onCreate keeps for the main screen selects every offer; an id of
            // "12" gives dominio + "/restapi/index.php/ofertas/12".
            if(id.equals("")) {
                httpGet = new HttpGet(dominio + "/restapi/index.php/ofertas");
            }else
            {
                httpGet = new HttpGet(dominio + "/restapi/index.php/ofertas/"+id);
            }


            httpGet.setHeader("content-type", "application/json");
            httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(
                            "USERNAME", "PASSWORD"),
                    "UTF-8", false));

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);

                String respuesta= EntityUtils.toString(httpResponse.getEntity());
                JSONArray jsonArray=new JSONArray(respuesta);

                JSONObject obj;

                // Entries are appended one at a time, so a JSONException on a later element leaves
                // the earlier ones in ofertas.
                for (int i=0;i<jsonArray.length();i++) {
                    obj = jsonArray.getJSONObject(i);

                    /*
                    * idOferta
                    * idAnuncio
                    * Titulo
                    * Nombre
                    * Precio
                    * Descripcion
                    * */

                    ofertas.add(new entidadOferta(
                            obj.getInt("idOferta"),
                            obj.getInt("idAnuncio"),
                            obj.getString("Titulo"),
                            obj.getString("Nombre"),
                            obj.getDouble("Precio"),
                            obj.getString("Descripcion")));
                }
            } catch (IOException e) {
                e.printStackTrace();
                resultado=false;
            } catch (JSONException e) {
                e.printStackTrace();
                resultado=false;
            }

            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // On failure fOfertas keeps its empty list, and the screen stays empty with no
            // message.
            if(aBoolean)
            {
                // From here on, the adapter and the saved state read the same list.
                fOfertas=ofertas;
                adaptador.notifyDataSetChanged();
            }
        }
    }

}
