package com.peltelor.peltelor;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Fragmento con la conversación entre el usuario y un músico.
 *
 * @see Fragment
 */
public class activity_fragment_chat extends Fragment {
    entidadMusico musico;
    String dominio, yo, miNombre;
    DBManager dbManager;
    SQLiteDatabase db;
    Cursor c;
    SimpleCursorAdapter adaptador;
    EditText txtMensaje;

    // Recarga la conversación cuando GCMIntentService avisa de un mensaje nuevo.
    BroadcastReceiver receptor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cargar();
        }
    };

    /**
     * Crea la interfaz del chat y carga la conversación con el músico
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        dominio = ((Activity_interactiva) getActivity()).getDominio();
        musico = ((Activity_interactiva) getActivity()).getMusico();
        //Recupera datos del usuario
        SharedPreferences prefs = getActivity().getSharedPreferences("Peltelor", Context.MODE_PRIVATE);
        yo = prefs.getString("email", null);
        // With no stored name or surnames this is a single space.
        miNombre = prefs.getString("nombre", "") + " " + prefs.getString("apellidos", "");
        //Abre/Crea la DB
        dbManager = new DBManager(getActivity().getApplicationContext(), DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION);
        // Stays open until onDestroyView. Afterwards db is null, which tells EnviaMensaje and
        // setUserVisibleHint that the view is gone.
        db = dbManager.getWritableDatabase();
        //Mensajes entre el usuario y el músico, los más antiguos primero
        String consulta = "SELECT _id, (CASE WHEN efrom = ? THEN ? ELSE nombre END) quien, mensaje FROM Chat " +
                "WHERE (efrom = ? AND eto = ?) OR (efrom = ? AND eto = ?) ORDER BY fechahora, _id";
        c = db.rawQuery(consulta, new String[]{yo, getResources().getString(R.string.chat_yo),
                yo, musico.getEmail(), musico.getEmail(), yo});
        adaptador = new SimpleCursorAdapter(getActivity(), R.layout.item_chat, c,
                new String[]{"quien", "mensaje"}, new int[]{R.id.txtQuien, R.id.txtTexto}, 0);
        ((ListView) view.findViewById(R.id.listaMensajes)).setAdapter(adaptador);

        txtMensaje = (EditText) view.findViewById(R.id.txtMensaje);
        Button btnEnviar = (Button) view.findViewById(R.id.btnEnviar);
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String texto = txtMensaje.getText().toString();
                // Whitespace-only text is not sent; other text is sent untrimmed.
                if (!texto.trim().equals("")) {
                    new EnviaMensaje().execute(texto);
                }
            }
        });
        return view;
    }

    /**
     * Escucha el aviso de mensajes nuevos mientras se muestra el fragmento
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so each registration has one matching
        // unregister. cargar picks up messages that arrived while paused.
        getActivity().registerReceiver(receptor, new IntentFilter("com.peltelor.peltelor.actualizaChat"));
        cargar();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receptor);
    }

    /**
     * Cierra el cursor y la DB
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        c.close();
        db.close();
        db = null;
    }

    /**
     * En el ViewPager marca la conversación como leída al pasar a la pestaña del chat
     * @param isVisibleToUser boolean
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can change before onCreateView or after onDestroyView, when there is no open db
        // to write to.
        if (isVisibleToUser && db != null) {
            marcarLeido();
        }
    }

    /**
     * Recarga la conversación y la marca como leída
     */
    void cargar() {
        // requery runs the same query again on the same cursor, so the adapter keeps its cursor.
        c.requery();
        marcarLeido();
    }

    /**
     * Guarda en chatfecha la fecha y hora de la última consulta de la conversación, si está a la vista
     */
    void marcarLeido() {
        if (!getUserVisibleHint()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(DBManager.CTT_EMAIL, musico.getEmail());
        values.put(DBManager.CTT_DATETIME, ahora());
        // If the row conflicts with an existing one, the old row is replaced instead of the insert
        // failing.
        db.insertWithOnConflict(DBManager.CHAT_TIME_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Fecha y hora actual con el formato que usa GCMIntentService
     * @return String
     */
    static String ahora() {
        // The fields are zero-padded and run from year to milliseconds, so these strings sort in
        // time order. ORDER BY fechahora relies on this.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Calendar.getInstance().getTime());
    }

    /**
     * Envía el mensaje al WS, que lo reenvía al músico; si se acepta se guarda en la tabla Chat
     */
    private class EnviaMensaje extends AsyncTask<String, Void, Boolean> {
        String texto;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean resultado = false;
            texto = params[0];
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost post = new HttpPost(dominio + "/restapi/index.php/mensaje");
            post.setHeader("content-type", "application/json");
            post.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));
            try {
                JSONObject dato = new JSONObject();
                dato.put("regId", musico.getRegId());
                // Each text is rebuilt so that every UTF-8 byte becomes one ISO-8859-1 char. Sent
                // through StringEntity, whose default charset is ISO-8859-1, the bytes on the wire
                // are the UTF-8 of the text.
                dato.put("email", new String(yo.getBytes("UTF-8"), "ISO-8859-1"));
                dato.put("nombre", new String(miNombre.getBytes("UTF-8"), "ISO-8859-1"));
                dato.put("mensaje", new String(texto.getBytes("UTF-8"), "ISO-8859-1"));
                post.setEntity(new StringEntity(dato.toString()));
                HttpResponse resp = httpClient.execute(post);
                // Any failure, such as the network, a body that is not JSON or a missing "estado",
                // leaves the result false.
                resultado = new JSONObject(EntityUtils.toString(resp.getEntity())).getBoolean("estado");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!aBoolean) {
                if (getActivity() == null) {
                    return; //El fragmento ya no está en la actividad
                }
                Toast.makeText(getActivity(), R.string.chat_error_envio, Toast.LENGTH_SHORT).show();
                return;
            }
            //Guarda el mensaje enviado; nombre es el del otro lado, como en los mensajes recibidos
            ContentValues values = new ContentValues();
            values.put(DBManager.CT_FROM, yo);
            values.put(DBManager.CT_TO, musico.getEmail());
            values.put(DBManager.CT_NAME, musico.getNombre() + " " + musico.getApellidos());
            values.put(DBManager.CT_DATETIME, ahora());
            values.put(DBManager.CT_MESSAGE, texto);
            // getWritableDatabase can reopen the database even if onDestroyView already closed the
            // fragment's db.
            dbManager.getWritableDatabase().insert(DBManager.CHAT_TABLE_NAME, null, values);
            if (db == null) {
                dbManager.close(); //La vista ya se cerró (onDestroyView): solo se guarda el mensaje
                return;
            }
            txtMensaje.setText("");
            // The box is cleared only after the server accepted the message, so a failed send
            // keeps the text for retrying.
            cargar();
        }
    }
}
