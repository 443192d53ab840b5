/*
 * Shows the rows of the local SQLite table Tablon as a list of titles and opens a detail fragment
 * for the chosen row. The cursor opened in onCreateView feeds the Adaptador, which tags each row
 * view with its _id. A click hands that id to TareaCargaTablonWS, which fetches the record from
 * the REST service and, on success, passes it as a Parcelable to a new
 * activity_fragment_perfil_tutablon through the host's ListenerCambioFragment. A long press opens
 * a context menu; its delete action goes through eliminaItem, which removes the row locally and
 * reloads the cursor.
 */
package com.peltelor.peltelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class activity_fragment_lista_tutablon extends ListFragment implements interface_elimina_item{

    /**
     * Set in onAttach; it stays null if the host activity does not implement the interface,
     * because the failed cast is only logged.
     */
    ListenerCambioFragment cambioFragment;
    SQLiteDatabase db;
    DBManager dbManager;
    Cursor c;
    Adaptador sca;
    Button btnNuevoAnuncio;
    TareaCargaTablonWS cargaTablon;
    ProgressDialog progressDialog;
    /**
     * Base URL read from the host activity; the REST path is appended to it.
     */
    String dominio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lista_tutablon,container,false);
        // The cast requires the host to be an Activity_Principal.
        dominio = ((Activity_Principal)getActivity()).getDominio();
        dbManager = new DBManager(getActivity().getApplicationContext(), DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION);
        db = dbManager.getWritableDatabase();
        // Only _id and titulo are read. The cursor stays open for the adapter until onDestroyView,
        // so it must exist before onActivityCreated builds the adapter.
        c = db.query("Tablon", new String[] {"_id", "titulo"}, null, null, null, null, null);
        btnNuevoAnuncio = (Button)view.findViewById(R.id.btnNuevoAnuncio);
        btnNuevoAnuncio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambioFragment.cambioFragmentBusqueda(new activity_fragment_perfil_tutablon());
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in onCreateView because getListView needs the fragment's view to
        // exist already; titulo is mapped onto txtTitulo.
        sca = new Adaptador(getActivity().getApplicationContext(),R.layout.item_lista_tutablon,c,new String[]{"titulo"},new int[]{R.id.txtTitulo});
        getListView().setAdapter(sca);
        // Long presses on rows then open the menu inflated in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        cargaTablon = new TareaCargaTablonWS();
        // The tag holds the row's _id, set by Adaptador.getView, so the web service is asked for
        // the same id as the local row.
        cargaTablon.execute(v.getTag().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the writable database if it has been closed, for example by onDestroyView.
        if(!db.isOpen())
            db = dbManager.getWritableDatabase();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cursor is closed before the database it was read from.
        c.close();
        db.close();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // A host that does not implement ListenerCambioFragment throws ClassCastException
            // here; it is caught and logged, and cambioFragment is left null.
            cambioFragment = (ListenerCambioFragment) activity;
        }catch(Exception e){
            Log.e("Error","La actividad debe implementar ListenerCambioFragment");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.menu_contextual,menu);
    }

    @Override
    public boolean eliminaItem(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        View v = info.targetView;
        String id = v.getTag().toString();
        // Deletes only the local row with that _id and sends nothing to the server; requery then
        // reloads the cursor the adapter holds, so the row leaves the list.
        db.delete("Tablon", "_id = ?", new String[] {id});
        // Update cursor and Adapter
        c.requery();
        sca.notifyDataSetChanged();
        return true;
    }

    /**
     * Loads one Tablon record by id. The dialog is shown on the UI thread, the request runs in the
     * background, and the result decides between an error toast and opening the detail fragment.
     */
    private class TareaCargaTablonWS extends AsyncTask<String, Void, Boolean>{

        /**
         * Filled by doInBackground and read by onPostExecute; stays null if the response array is
         * empty.
         */
        entidadTablon tablon;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelling only closes the dialog; nothing here stops the task.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean resultado = true;
            String id = params[0];
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(dominio+"/restapi/index.php/tablon/"+id);
            httpGet.setHeader("content-type", "application/json");
            // Adds a Basic Authorization header built from fixed credentials, encoded as UTF-8 and
            // not marked as proxy authentication.
            httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("<USERNAME>", "<PASSWORD>"), "UTF-8", false));
            try{
                HttpResponse httpResponse = httpClient.execute(httpGet);
                String respuesta = EntityUtils.toString(httpResponse.getEntity());
                JSONArray jsonArray = new JSONArray(respuesta);
                // Each element overwrites tablon, so with several objects only the last one is
                // kept; an empty array leaves it null while the result stays true.
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // Keys are case-sensitive: Titulo and Descripcion are capitalised and the
                    // others are not. A missing key throws JSONException, which ends in the catch
                    // below.
                    tablon = new entidadTablon(obj.getInt("id"),obj.getString("email"), obj.getString("regId"), obj.getString("Titulo"), obj.getString("Descripcion"), obj.getInt("estado"));
                }
            }catch(Exception e){
                // Any failure in the request, the body or the JSON parsing lands here and turns
                // the result false.
                Log.e("Error ServiceRest", String.valueOf(e.getMessage()));
                resultado = false;
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The dialog is dismissed first so it does not stay on screen when the fragment has
            // been detached.
            progressDialog.dismiss();
            // When the fragment is no longer attached, getResources and the fragment switch cannot
            // work, so the method stops here.
            if(getActivity() == null)
                return;
            if(!aBoolean) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.errorServidor), Toast.LENGTH_SHORT).show();
                return;
            }
            Bundle argumentos = new Bundle();
            Fragment fragment = new activity_fragment_perfil_tutablon();
            // The record travels as a Parcelable argument under the key tablon.
            argumentos.putParcelable("tablon", tablon);
            fragment.setArguments(argumentos);
            cambioFragment.cambioFragmentBusqueda(fragment);
        }
    }

    /**
     * Builds each row view by hand from the shared cursor. It moves the cursor to the row's
     * position, shows titulo, and stores _id in the view tag for the click and delete handlers.
     */
    private class Adaptador extends SimpleCursorAdapter{

        LayoutInflater inflater;
        Cursor cu;

        public Adaptador(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            inflater = LayoutInflater.from(context);
            cu = c;
            // Gives the cursor a valid position. On an empty table this returns false and the
            // position stays at -1.
            cu.moveToFirst();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call; convertView is not used.
            View view = inflater.inflate(R.layout.item_lista_tutablon,parent,false);
            TextView txtTitulo;

            // A position below zero means the cursor sits before its first row, as after it is
            // reloaded. In that case it moves to the first row; otherwise it jumps to the
            // requested position.
            if(cu.getPosition() < 0)
                cu.moveToFirst();
            else
                cu.moveToPosition(position);

            txtTitulo = (TextView)view.findViewById(R.id.txtTitulo);
            txtTitulo.setText(cu.getString(cu.getColumnIndexOrThrow("titulo")));

            view.setTag(cu.getString(cu.getColumnIndexOrThrow("_id")));

            return view;
        }
    }
}
