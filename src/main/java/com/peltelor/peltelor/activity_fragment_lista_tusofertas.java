/*
 * Lists the offers of one ad from the local Ofertas table. Tapping a row fetches that offer from
 * the REST service and opens it in the offer form. The new-offer button opens the same form with
 * no offer. Both paths go through abreOferta, which passes the ad id and the offer or null. The
 * database opened in onCreateView is closed, with the adapter's cursor, in onDestroyView.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lista de las ofertas de un anuncio del usuario (tabla local Ofertas).
 */
public class activity_fragment_lista_tusofertas extends ListFragment {

    /**
     * Opened in onCreateView and closed in onDestroyView after the adapter's cursor.
     */
    SQLiteDatabase db;
    ProgressDialog progressDialog;
    /**
     * idAnuncio is kept as text because it is only used as a query argument and as a String
     * argument. An int argument of 7 becomes "7".
     */
    String dominio, idAnuncio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lista_tutablon, container, false);
        dominio = ((Activity_Principal) getActivity()).getDominio();
        // Requires an "idAnuncio" int argument, as the ad form supplies. Without any arguments
        // this line throws.
        idAnuncio = Integer.toString(getArguments().getInt("idAnuncio"));
        db = new DBManager(getActivity().getApplicationContext(), DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION).getWritableDatabase();
        Button btnNuevo = (Button) view.findViewById(R.id.btnNuevoAnuncio);
        // The layout is shared with the ad list, so the button gets the offer label.
        btnNuevo.setText(R.string.nuevaOferta);
        btnNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abreOferta(null);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the offers whose idAnuncio matches this ad are listed.
        setListAdapter(new SimpleCursorAdapter(getActivity(), R.layout.item_lista_tutablon,
                db.query("Ofertas", new String[]{"_id", "titulo"}, "idAnuncio = ?", new String[]{idAnuncio}, null, null, null),
                new String[]{"titulo"}, new int[]{R.id.txtTitulo}));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((SimpleCursorAdapter) getListAdapter()).getCursor().close();
        db.close();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The tapped row's _id is sent in the URL as the offer id.
        new CargaOfertaWS().execute(Long.toString(id));
    }

    // Abre el formulario de la oferta (nueva si es null); perfil_oferta lee "idAnuncio" como String
    private void abreOferta(entidadOferta oferta) {
        Fragment fragment = new activity_fragment_perfil_oferta();
        Bundle argumentos = new Bundle();
        argumentos.putString("idAnuncio", idAnuncio);
        argumentos.putParcelable("oferta", oferta);
        fragment.setArguments(argumentos);
        ((ListenerCambioFragment) getActivity()).cambioFragmentBusqueda(fragment);
    }

    // Carga la oferta del servidor y abre su formulario
    private class CargaOfertaWS extends AsyncTask<String, Void, Boolean> {

        /**
         * Keeps the last offer parsed. It stays null for an empty reply.
         */
        entidadOferta oferta;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            // Not cancellable, so the dialog stays until onPostExecute dismisses it.
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean resultado = true;
            HttpGet httpGet = new HttpGet(dominio + "/restapi/index.php/oferta/" + params[0]);
            httpGet.setHeader("content-type", "application/json");
            httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));
            try {
                HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
                JSONArray jsonArray = new JSONArray(EntityUtils.toString(httpResponse.getEntity()));
                // Only the last object is kept. An empty array still counts as success and opens
                // the form with a null offer, as the new-offer button does.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // The price is read as a double. A missing or non-numeric field throws and
                    // makes the result false.
                    oferta = new entidadOferta(obj.getInt("idOferta"), obj.getInt("idAnuncio"), obj.getString("Titulo"),
                            obj.getString("Nombre"), obj.getDouble("Precio"), obj.getString("Descripcion"));
                }
            } catch (Exception e) {
                // Network and JSON errors are logged and cause no navigation.
                Log.e("Error ServiceRest", "" + e.getMessage());
                resultado = false;
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Stops here if the fragment left its activity while the request ran.
            if (getActivity() == null) return;
            progressDialog.dismiss();
            if (aBoolean)
                abreOferta(oferta);
        }
    }
}
