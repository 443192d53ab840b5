/*
 * Shows the user's ads from the local Anuncios table as a list. Tapping a row fetches that ad's
 * full record from the REST service and opens it in the ad form, while the new-ad button opens the
 * same form empty. The database is opened in onCreateView and queried in onActivityCreated. It is
 * closed together with the adapter's cursor in onDestroyView, so the list only reads between those
 * callbacks. The host must be an Activity_Principal that also implements ListenerCambioFragment,
 * because both casts are unchecked.
 */
package com.peltelor.peltelor;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.text.SimpleDateFormat;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lista de los anuncios del usuario (tabla local Anuncios).
 */
public class activity_fragment_lista_anuncios extends ListFragment {

    /**
     * Opened in onCreateView and closed in onDestroyView. The adapter's cursor reads from it in
     * between.
     */
    SQLiteDatabase db;
    /**
     * Shared with CargaAnuncioWS. Each tap creates a new dialog and overwrites this reference.
     */
    ProgressDialog progressDialog;
    String dominio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lista_tutablon, container, false);
        // Throws ClassCastException if the fragment is attached to any other activity.
        dominio = ((Activity_Principal) getActivity()).getDominio();
        db = new DBManager(getActivity().getApplicationContext(), DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION).getWritableDatabase();
        view.findViewById(R.id.btnNuevoAnuncio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListenerCambioFragment) getActivity()).cambioFragmentBusqueda(new activity_fragment_perfil_anuncio());
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // El id de cada fila es el idAnuncio del servidor
        setListAdapter(new SimpleCursorAdapter(getActivity(), R.layout.item_lista_tutablon,
                db.query("Anuncios", new String[]{"idAnuncio AS _id", "nombre"}, null, null, null, null, null),
                new String[]{"nombre"}, new int[]{R.id.txtTitulo}));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((SimpleCursorAdapter) getListAdapter()).getCursor().close();
        // The cursor is closed first on the line above, then the database. After this the adapter
        // must not be asked for rows again.
        db.close();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // id is the row's _id, which the query aliases from idAnuncio. Tapping the row for ad 42
        // therefore requests ".../datosAnuncio/42".
        new CargaAnuncioWS().execute(Long.toString(id));
    }

    // Carga el anuncio del servidor y abre su formulario
    private class CargaAnuncioWS extends AsyncTask<String, Void, Boolean> {

        /**
         * Holds the last object parsed from the reply. It stays null if the reply array is empty.
         */
        entidadAnuncio anuncio;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancellable, so Back hides the dialog while the request keeps running. onPostExecute
            // still dismisses it and may still open the form.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean resultado = true;
            HttpGet httpGet = new HttpGet(dominio + "/restapi/index.php/datosAnuncio/" + params[0]);
            httpGet.setHeader("content-type", "application/json");
            httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));
            try {
                HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
                JSONArray jsonArray = new JSONArray(EntityUtils.toString(httpResponse.getEntity()));
                // Server dates must match this pattern. A parse error throws into the catch below
                // and makes the result false.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // When several objects come back, only the last is kept. An empty array leaves
                // resultado true and anuncio null, so the form then opens as for a new ad.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // Latitude and longitude are turned into text because the form keeps its
                    // coordinates as strings.
                    anuncio = new entidadAnuncio(obj.getInt("idAnuncio"), obj.getString("musico"), obj.getInt("tipo"), obj.getInt("subtipo"),
                            obj.getString("Nombre"), obj.getString("Direccion"), obj.getString("Localidad"), obj.getString("Provincia"),
                            obj.getString("CP"), obj.getString("Telefono"), obj.getString("Descripcion"),
                            Double.toString(obj.getDouble("latitud")), Double.toString(obj.getDouble("longitud")), 0,
                            sdf.parse(obj.getString("fechaInicio")), sdf.parse(obj.getString("fechaFin")));
                }
            } catch (Exception e) {
                // Network, JSON and date errors all end here. The message is logged and no form is
                // opened.
                Log.e("Error ServiceRest", "" + e.getMessage());
                resultado = false;
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // If the fragment left its activity while loading, this returns before touching the
            // dialog or the activity.
            if (getActivity() == null) return;
            progressDialog.dismiss();
            if (aBoolean) {
                Bundle argumentos = new Bundle();
                Fragment fragment = new activity_fragment_perfil_anuncio();
                // The parsed ad travels as a Parcelable under "anuncio", the key the form reads to
                // switch into edit mode.
                argumentos.putParcelable("anuncio", anuncio);
                fragment.setArguments(argumentos);
                ((ListenerCambioFragment) getActivity()).cambioFragmentBusqueda(fragment);
            }
        }
    }
}
