/*
 * Lists events fetched from a REST service and opens a detail screen for the one the user taps. On
 * first creation it reads the domain (and, inside Activity_interactiva, the ad id) from the host
 * activity and starts CargaEventosWS, which fills eventos in the background. On success fEventos
 * is pointed at that list and the adapter is told to redraw. The adapter builds each row from
 * fEventos and starts one CargaImagen per row to fetch its picture. A tap reads the event id
 * stored in the row's tag and runs CargaEventoWS, which fetches the full event and starts
 * activity_evento with it; eventos, dominio and idAnuncio go into the saved state so a recreated
 * fragment shows them without another request.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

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

public class activity_fragment_lista_eventos extends ListFragment {
    AdaptadorListaEventos adaptador;
    ArrayList<entidadEvento> eventos;
    /**
     * The list the adapter reads. It starts empty and, once loading succeeds or state is restored,
     * is set to eventos, so from then on both fields refer to the same list.
     */
    ArrayList<entidadEvento> fEventos;
    CargaEventosWS cargaEventos;
    CargaEventoWS cargaEvento;
    ProgressDialog progressDialog;
    /**
     * An empty idAnuncio makes CargaEventosWS request every event; a non-empty one requests only
     * the events of that ad.
     */
    String dominio, idAnuncio = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On restore no request is made; fEventos is aliased to the restored list so the rows
        // appear at once.
        if(savedInstanceState != null)
        {   //Si se restaura un estado guardado
            eventos = savedInstanceState.getParcelableArrayList("eventos");
            dominio = savedInstanceState.getString("dominio");
            idAnuncio = savedInstanceState.getString("idAnuncio");
            fEventos = eventos;
        }
        else
        {
            // The comparison is on the exact class, so a subclass of either activity matches
            // neither branch and dominio is left unset.
            if(getActivity().getClass() == Activity_interactiva.class) { //Si se ejecuta en la ventana de anuncio
                dominio = ((Activity_interactiva)getActivity()).getDominio();
                idAnuncio = Integer.toString(((Activity_interactiva)getActivity()).getAnuncio().getIdAnuncio());
            }
            else if(getActivity().getClass() == Activity_Principal.class) //Si se ejecuta en la ventana de usuario
                dominio = ((Activity_Principal)getActivity()).getDominio();

            eventos = new ArrayList<entidadEvento>();
            fEventos = new ArrayList<entidadEvento>();
            // The task starts before any view exists; the adapter, created just below, is notified
            // in onPostExecute when the data arrives.
            cargaEventos = new CargaEventosWS();
            cargaEventos.execute(idAnuncio);
        }

        // Created in both branches after fEventos is assigned, because getCount reads fEventos as
        // soon as the list asks for rows.
        adaptador = new AdaptadorListaEventos();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resultados_busqueda, container, false); //Carga el layout del fragmento
        EditText txtFiltro = (EditText) view.findViewById(R.id.txtFiltro);
        txtFiltro.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // eventos is saved rather than fEventos; onCreate rebuilds fEventos from it on restore.
        outState.putParcelableArrayList("eventos", eventos);
        outState.putString("dominio", dominio);
        outState.putString("idAnuncio", idAnuncio);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set here rather than in onCreate because the list view only exists once onCreateView has
        // returned.
        getListView().setAdapter(adaptador);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The tag is the event id as a string, set at the end of getView.
        String idEvento = v.getTag().toString();

        cargaEvento = new CargaEventoWS();
        cargaEvento.execute(idEvento);
    }

    /**
     * Downloads and decodes an image on the calling thread, so it is only called from
     * CargaImagen's background step. It returns null when an IOException occurs or when
     * BitmapFactory cannot decode the stream; the connection is disconnected in the finally block
     * either way.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection=(HttpURLConnection)url.openConnection();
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
     * Takes two parameters: index 0 is the image URL as a String and index 1 is the row View whose
     * ImageView receives the picture. The Boolean result is always true; success is told apart by
     * bmImagen being non-null.
     */
    private class CargaImagen extends AsyncTask<Object, Void, Boolean> {
        ImageView imagen;
        View view;
        Bitmap bmImagen;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean resultado = true;
            String url = (String) params[0];
            view = (View) params[1];
            // The ImageView is only looked up here; it is changed in onPostExecute, which runs on
            // the UI thread.
            imagen = (ImageView) view.findViewById(R.id.imagen);
            bmImagen = getBitmapFromURL(url);

            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Stops if the fragment has left its activity, since getResources below needs an
            // attached fragment.
            if (getActivity() == null) return;
            if(bmImagen != null)
                imagen.setImageBitmap(bmImagen);
            else
                imagen.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_cancel));
        }
    }

    private class AdaptadorListaEventos extends BaseAdapter {
        LayoutInflater inflater;
        CargaImagen cargaImagen;

        public AdaptadorListaEventos() {
            inflater = LayoutInflater.from(getActivity().getApplicationContext());
        }

        @Override
        public int getCount() {
            return fEventos.size(); //Devuelve el número de eventos
        }

        @Override
        public Object getItem(int position) {
            return fEventos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return fEventos.get(position).getIdEvento();
        }

        /**
         * Crea una vista con la información de cada evento para mostrar en la lista
         * @param position int
         * @param convertView View
         * @param parent ViewGroup
         * @return View
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each call also
            // starts a fresh image download for that row.
            View view = inflater.inflate(R.layout.item_evento, parent, false); //Carga el layout del item
            entidadEvento evento = fEventos.get(position);

            cargaImagen = new CargaImagen();
            // For an event with id 42 the URL is dominio + "/imagesE/42.jpg"; the row view is
            // passed so the task can set its image.
            cargaImagen.execute(dominio + "/imagesE/" + Integer.toString(evento.getIdEvento()) + ".jpg", view); //Recupera la imagen del evento

            TextView txtAnunciante = (TextView) view.findViewById(R.id.anunciante);
            txtAnunciante.setText(evento.getAnunciante());

            TextView txtTitulo = (TextView) view.findViewById(R.id.titulo);
            txtTitulo.setText(evento.getTitulo());

            TextView txtFecha = (TextView) view.findViewById(R.id.fecha);
            // Turns the stored year-first timestamp with time into a day-month-year string for
            // display.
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
            // Stored so onListItemClick can recover which event the row belongs to.
            view.setTag(Integer.toString(evento.getIdEvento()));

            return view;
        }
    }

    /**
     * AsyncTask para recuperar la información del evento seleccionado
     */
    private class CargaEventoWS extends AsyncTask<String, Void, Boolean> {
        entidadEvento evento;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user cannot dismiss the dialog while the request runs; onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Conecta con el WS para recuperar la información
         * @param params String[]
         * @return Boolean
         */
        @Override
        protected Boolean doInBackground(String... params) {
            boolean resultados = true;
            String id = params[0];
            HttpClient httpClient = new DefaultHttpClient(); //Crea un objeto HttpClient
            // For id 7 the request goes to dominio + "/restapi/index.php/evento/7".
            HttpGet httpGet = new HttpGet(dominio + "/restapi/index.php/evento/" + id); //Crea un objeto HttpGet con la ruta del WS
            httpGet.setHeader("content-type", "application/json");
            httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false)); //Añade la cabecera de autentificación a la cabecera

            HttpResponse httpResponse = null;
            try {
                httpResponse = httpClient.execute(httpGet);
                String respuesta = EntityUtils.toString(httpResponse.getEntity());
                JSONArray jsonArray = new JSONArray(respuesta);
                // Each element overwrites evento, so only the last one is kept; an empty array
                // leaves evento null while the result stays true.
                for(int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    evento = new entidadEvento(obj.getInt("idEvento"), obj.getInt("idAnuncio"), obj.getString("Titulo"), obj.getString("Descripcion"), obj.getString("Fecha"));
                }
            } catch (IOException e) {
                e.printStackTrace();
                resultados = false;
            } catch (JSONException e) {
                resultados = false;
                e.printStackTrace();
            }

            // ClientProtocolException from execute is a subclass of IOException, so it lands in
            // the first catch and also yields false.
            return resultados;
        }

        @Override
        /**
         * Pasa con el objeto del evento a la actividad que mostrará los datos del evento
         * @param aBoolean Boolean
         */
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The dialog is closed before the activity check so it does not stay on screen when
            // the fragment has been detached.
            progressDialog.dismiss();
            if (getActivity() == null) return;
            // On failure nothing is shown and the user stays on the list.
            if(aBoolean) {
                Bundle argumentos = new Bundle();
                argumentos.putParcelable("evento", evento);
                argumentos.putString("dominio", dominio);
                Intent i = new Intent(getActivity().getApplicationContext(), activity_evento.class);
                i.putExtras(argumentos);
                startActivity(i);
            }
        }
    }

    /**
     * AsyncTask para recuperar los datos de los eventos
     */
    private class CargaEventosWS extends AsyncTask<String, Void, Boolean> {

        @Override
        /**
         * Conecta con el WS para recuperar la información de los eventos
         * @param params String[]
         * @return Boolean
         */
        protected Boolean doInBackground(String... params) {
            boolean resultado = true;
            String id = params[0];
            HttpClient httpClient = new DefaultHttpClient(); //Crea un objeto HttpClient

            HttpGet httpGet;
            // idAnuncio is passed as the parameter; the empty value set in onCreate selects the
            // unfiltered endpoint.
            if(id.equals(""))
                httpGet = new HttpGet(dominio + "/restapi/index.php/eventos");  //Crea un objeto HttpGet con la ruta del WS
            else
                httpGet = new HttpGet(dominio + "/restapi/index.php/eventos/" + id);
            httpGet.setHeader("content-type", "application/json");
            httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false)); //Añade la cabecera de autentificación a la cabecera

            HttpResponse httpResponse = null;
            try {
                httpResponse = httpClient.execute(httpGet);
                String respuesta = EntityUtils.toString(httpResponse.getEntity());
                JSONArray jsonArray = new JSONArray(respuesta);
                // Rows are appended to eventos, which is a new empty list when the task is started
                // from onCreate.
                for(int i = 0; i < jsonArray.length(); i++)
                { //Recorre la respuesta y va guardando los objetos uno a uno para mostrarlos posteriormente en la lista
                    JSONObject obj = jsonArray.getJSONObject(i);
                    eventos.add(new entidadEvento(obj.getInt("idEvento"), obj.getInt("idAnuncio"), obj.getString("Titulo"), obj.getString("Nombre"), obj.getString("Descripcion"), obj.getString("Fecha")));
                }

            } catch (IOException e) {
                e.printStackTrace();
                resultado = false;
            } catch (JSONException e) {
                resultado = false;
                e.printStackTrace();
            }

            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On failure fEventos keeps its empty list, so the list shows no rows.
            if(aBoolean) {
                fEventos = eventos;
                adaptador.notifyDataSetChanged();
            }
        }
    }
}
