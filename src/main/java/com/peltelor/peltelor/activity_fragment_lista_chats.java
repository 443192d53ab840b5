package com.peltelor.peltelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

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

/**
 * Fragmento para mostrar los chats activos en una lista
 *
 * @see ListFragment
 * @see interface_elimina_item
 */
public class activity_fragment_lista_chats extends ListFragment implements interface_elimina_item {
    ListenerCambioFragment listenerCambioFragment;
    ProgressDialog progressDialog;
    DBManager dbManager;
    SQLiteDatabase db;
    AdaptadorListaChats adaptadorListaChats;
    String dominio;
    IniciaChat iniciaChat;
    /**
     * Contacts cursor shared with the adapter; it is requeried on resume and after a delete, and
     * closed in onDestroyView.
     */
    Cursor c;


    /**
     * Crea la interfaz de la lista de chats, oculta el campo de filtro y recupera
     * la lista de musicos con un chat activo
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resultados_busqueda, container, false); //Carga el layout del fragmento
        dominio = ((Activity_Principal) getActivity()).getDominio();
        EditText txtFiltro = (EditText) view.findViewById(R.id.txtFiltro);
        txtFiltro.setVisibility(View.GONE);
        //Recupera datos del usuario
        SharedPreferences preferencias = getActivity().getSharedPreferences("Peltelor", Context.MODE_PRIVATE);
        String yo = preferencias.getString("email", null);
        //Abre/Crea la DB
        dbManager = new DBManager(getActivity().getApplicationContext(), DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION);
        db = dbManager.getWritableDatabase();
        //Obtiene los contactos con los que hay conversación
        String consulta = "SELECT 0 _id, nombre, (CASE WHEN efrom = ? THEN eto ELSE efrom END) email, fechahoraacceso FROM Chat " +
                "INNER JOIN chatfecha ON efrom = email OR eto = email " +
                "GROUP BY email";
        // String.valueOf turns a missing stored email into the text "null". That matches no
        // sender, so the CASE then returns efrom.
        c = db.rawQuery(consulta, new String[]{String.valueOf(yo)});

        adaptadorListaChats = new AdaptadorListaChats(getActivity().getApplicationContext(), R.layout.item_lista_chat, c, new String[]{}, new int[]{});
        setListAdapter(adaptadorListaChats); //Asocia el adaptador con la lista
        return view;
    }

    /**
     * Registra la lista para el menú contextual
     * @param savedInstanceState Bundle
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        registerForContextMenu(getListView());
    }

    /**
     * Inicia el chat para establecer comunicación síncrona
     * @param l ListView
     * @param v View
     * @param position int
     * @param id long
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        iniciaChat = new IniciaChat();
        // The tag is the contact's email, set in the adapter. The list id cannot identify the row
        // because every row's _id is 0.
        iniciaChat.execute(v.getTag().toString());

    }

    /**
     * Abre la DB
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!db.isOpen()) {
            db = dbManager.getWritableDatabase(); //Abre la DB
        }
        c.requery(); //Refresca los mensajes sin leer al volver de un chat
    }

    /**
     * Cierra la DB
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cursor is closed before the database it reads from.
        c.close();
        db.close(); //Cierra la DB
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement ListenerCambioFragment. The rethrow puts the
            // activity's name in the message.
            listenerCambioFragment = (ListenerCambioFragment) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " debe implementar ListenerCambioFragment");
        }
    }

    @Override
    /**
     * Elimina el chat seleccionado
     * @param item MenuItem
     */
    public boolean eliminaItem(MenuItem item) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        //Coge la vista que se ha seleccionado
        View v = acmi.targetView;
        String nombre = v.getTag().toString();
        //Se borra la conversación
        db.delete("Chat", "efrom = ? OR eto = ?", new String[]{nombre, nombre});

        c.requery();
        adaptadorListaChats.notifyDataSetChanged();
        return true;
    }

    /**
     * Crea menú contextual
     * @param menu ContextMenu
     * @param v View
     * @param menuInfo ContextMenu.ContextMenuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_contextual,menu);
    }

    /**
     * Recupera la información del musico seleccionado.
     * Crea un AsyncTask para que lo ejecute en background y no se bloquee la interfaz.
     */
    private class IniciaChat extends AsyncTask<String, Void, Boolean> {
        entidadMusico musico;

        @Override
        /**
         * Muestra un diálogo
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        /**
         * Conecta con el WS para obtener los datos del musico seleccionado
         * @param params String[]
         * @return Boolean
         */
        protected Boolean doInBackground(String... params) {
            boolean resultado = true;
            // Any device language other than es, ca, it or fr falls back to "en". For example,
            // "de" requests the profile in English.
            String idioma,lang = "en";
            //Recupera el idioma del usuario
            idioma = Locale.getDefault().getLanguage();
            if(idioma.equals("es")) {
                lang = "es";
            }
            else if(idioma.equals("ca")) {
                lang = "ca";
            }
            else if(idioma.equals("it")) {
                lang = "it";
            }
            else if(idioma.equals("fr")) {
                lang = "fr";
            }
            String email = params[0];
            HttpClient httpClient = new DefaultHttpClient(); //Crea un objeto HttpClient
            //Construye el enlace con la url del WS
            HttpGet httpGet = new HttpGet(dominio + "/restapi/index.php/datosMusicov3/" + email + "/" + lang);
            httpGet.setHeader("content-type", "application/json");
            // The final false makes this a server Authorization header rather than a proxy one.
            httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));//Añade la cabecera de autorización

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                String respuesta = EntityUtils.toString(httpResponse.getEntity()); //Recupera la respuesta del WS y la guarda como string
                JSONArray jsonArray = new JSONArray(respuesta);
                for(int i = 0; i < jsonArray.length(); i++)
                { //Recorre el array con la informacion y cada fila la guarda en un objeto musico
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // When several objects arrive, only the last one stays in musico.
                    musico = new entidadMusico(obj.getString("email"), obj.getString("imagen"), obj.getString("Nombre"), obj.getString("Apellidos"), obj.getString("Instrumento"), obj.getString("Instrumento2"),
                            obj.getString("Instrumento3"), obj.getString("Instrumento4"), obj.getString("Instrumento5"), obj.getString("Direccion"), obj.getString("CP"), obj.getString("Localidad"), obj.getString("Provincia"), obj.getString("regId"));
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                resultado = false;
            } catch (IOException e) {
                e.printStackTrace();
                resultado = false;
            } catch (JSONException e) {
                resultado = false;
                e.printStackTrace();
            }
            // Also reached after every caught failure, because the catch blocks only clear the
            // flag.
            httpClient.getConnectionManager().shutdown();
            return resultado;
        }

        @Override
        /**
         * Cierra el diálogo y llama a la ventana de chat
         * @param aBoolean Boolean
         */
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Dismissed before the attachment check, so the dialog is closed even if the fragment
            // has left the activity.
            progressDialog.dismiss();
            // getResources and startActivity need an attached fragment.
            if(getActivity() == null) {
                return; //El fragmento ya no está en la actividad
            }
            if(aBoolean) {
                Bundle musicoSeleccionado = new Bundle();
                musicoSeleccionado.putParcelable("musico", musico);
                musicoSeleccionado.putString("dominio", dominio);
                Intent i = new Intent(getActivity().getApplicationContext(), Activity_interactiva.class);
                i.putExtras(musicoSeleccionado);
                i.putExtra("chat", 1);
                startActivity(i);
            }
            else {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.errorServidor), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Recupera la información de los músicos con un chat activo
     */
    private class AdaptadorListaChats extends SimpleCursorAdapter {
        Cursor cu;
        LayoutInflater inflater;

        public AdaptadorListaChats(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            inflater = LayoutInflater.from(context);
            cu = c;
            cu.moveToFirst();
        }

        @Override
        /**
         * Obtiene la información del musico seleccionado para presentarla en la lista. Nombre, correo y número de mensajes recibidos
         * @return View
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused, so each row
            // keeps its own tag.
            View view = inflater.inflate(R.layout.item_lista_chat, parent, false);
            if(cu.getPosition() < 0)
                cu.moveToFirst();
            else
                cu.moveToPosition(position);

            String nombre = cu.getString(cu.getColumnIndexOrThrow("nombre")); //Recupera el nombre de la fila actual
            String email = cu.getString(cu.getColumnIndexOrThrow("email"));
            //Asocia a la vista el nombre
            TextView txtNombre = (TextView) view.findViewById(R.id.txtNombre);
            txtNombre.setText(nombre);
            int entradas = 0;
            //Recupera la fecha de última entrada
            String fecha = cu.getString(cu.getColumnIndexOrThrow("fechahoraacceso"));
            String consulta = "SELECT COUNT(*) as entradas FROM Chat WHERE efrom = ? AND fechahora > ?";
            // Counts the messages sent by this contact after the access time stored for it in
            // chatfecha. A count of 0 leaves the badge as the layout defines it.
            Cursor cur = db.rawQuery(consulta, new String[]{String.valueOf(email), String.valueOf(fecha)});
            cur.moveToFirst();
            entradas = cur.getInt(cur.getColumnIndex("entradas"));
            cur.close();
            TextView txtNumEntradas = (TextView) view.findViewById(R.id.numEntradas);
            if(entradas > 0)
                txtNumEntradas.setText(Integer.toString(entradas));
            // The tag carries the contact's email. Clicks and deletes read it because the query
            // gives every row the same id, 0.
            view.setTag(email);

            return view;
        }
    }
}
