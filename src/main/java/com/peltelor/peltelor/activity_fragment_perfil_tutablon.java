/*
 * Lets the user write a new message on their board or edit an existing one, sending it to a REST
 * service and mirroring the result in the local SQLite table Tablon. onCreateView picks the mode:
 * accion 1 (insert) by default, or 2 when a parcelable "tablon" argument is present, which also
 * pre-fills the fields. The accept button starts one of two AsyncTasks that send JSON with Basic
 * authentication from a background thread, record the returned id or new title locally on success,
 * and pop the back stack on the UI thread. The fragment's db handle is opened in onCreateView and
 * onResume and closed in onPause.
 */
package com.peltelor.peltelor;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fragment para la gestion de insertar/actualizar un mensaje en el tablon del usuario.
 */
public class activity_fragment_perfil_tutablon extends Fragment {
    // Variables de para los elementos del layout
    DBManager dbManager;
    /**
     * Handle closed in onPause and reopened in onResume; the tasks do not use it, they ask
     * dbManager for their own writable database.
     */
    SQLiteDatabase db;

    EditText txtTitulo;
    EditText txtDescripcion;
    TextView lbEstado;
    TextView txtEstado;
    Button btnAceptar;

    /**
     * Shared by both tasks: each creates it in onPreExecute and dismisses it in onPostExecute.
     */
    ProgressDialog progressDialog;

    /**
     * 1 means insert a new message, 2 means update the message held in tablon.
     */
    int accion;
    /**
     * Message being edited; non-null only in update mode, and its id keys both the PUT body and
     * the local update.
     */
    entidadTablon tablon;
    /**
     * Base URL of the REST service, taken from the host activity, which must be an
     * Activity_Principal or the cast throws.
     */
    String dominio;

    TareaInsertaTablonWS insertarTablon;
    TareaActualizaTablonWS actualizaTablon;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_perfil_tutablon, container, false);

        dominio = ((Activity_Principal)getActivity()).getDominio();
        // Reset to insert mode on every view creation; switched to update below only if an
        // argument is found.
        accion = 1;
        tablon = null;

        dbManager = new DBManager(getActivity().getApplicationContext(), DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION);
        db = dbManager.getWritableDatabase();

        txtTitulo = (EditText) v.findViewById(R.id.txtTitulo);
        txtDescripcion = (EditText) v.findViewById(R.id.txtDescripcion);
        lbEstado = (TextView) v.findViewById(R.id.lbEstado);
        txtEstado = (TextView) v.findViewById(R.id.txtEstado);
        btnAceptar = (Button) v.findViewById(R.id.btnAceptar);

        btnAceptar.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accion == 1) {
                    // Insert requires both title and description; an empty title, for example,
                    // shows the datosTablonRequeridos toast and sends nothing.
                    if (txtTitulo.getText().length() == 0 || txtDescripcion.getText().length() == 0) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.datosTablonRequeridos), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // A new task on each click, since an AsyncTask instance can only be
                        // executed once.
                        insertarTablon = new TareaInsertaTablonWS();
                        insertarTablon.execute();
                    }
                }

                else {
                    // In update mode the request is sent with the field contents as they are,
                    // empty or not.
                    actualizaTablon = new TareaActualizaTablonWS();
                    actualizaTablon.execute();
                }
            }
        });

        // Rellenamos los datos del tablon si es una modificacion
        try {
            // getArguments() is null when the fragment was created without a bundle; the resulting
            // exception is swallowed, leaving insert mode.
            tablon = getArguments().getParcelable("tablon");
            if (tablon != null){
                accion = 2;
                txtTitulo.setText(tablon.getTitulo());
                txtDescripcion.setText(tablon.getDescripcion());
            }
        }
        catch (Exception e) {}

        return v;
    }

    /**
     * Cierra este Fragment
     */
    private void cierraFragment() {
        getActivity().getSupportFragmentManager().beginTransaction().remove(activity_fragment_perfil_tutablon.this).commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause closed the handle, so coming back to the fragment must open it again.
        if (!db.isOpen()) {
            db = dbManager.getWritableDatabase();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        db.close();
    }

    private class TareaInsertaTablonWS extends AsyncTask<String,Void,Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Mostramos el progressdialog
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back dismisses the dialog only; the task keeps running and still reaches
            // onPostExecute.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean resultado = true;
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            // Timestamp sent as "fecha", in the device's default time zone with millisecond
            // precision.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

            // Obtenemos el email del usuario registrado
            SharedPreferences prefs = txtTitulo.getContext().getSharedPreferences("Peltelor", Context.MODE_PRIVATE);
            String email = prefs.getString("email",null);

            // Conectamos con Rest de insertar tablon
            HttpClient httpCliente = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(dominio+"/restapi/index.php/tablon");
            httpPost.setHeader("content-type","application/json");
            // Basic Authorization header from fixed credentials, the same as in the update task.
            httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER","API_PASSWORD"), "UTF-8", false));

            try {
                // JSON con los datos de la tabla tablon
                JSONObject dato = new JSONObject();

                dato.put("email",email);
                // Encodes the text as UTF-8 and reads those bytes back as ISO-8859-1, so each byte
                // becomes one char; e.g. "ñ" (bytes C3 B1) becomes the two chars "Ã±", while plain
                // ASCII is unchanged.
                dato.put("titulo",new String(txtTitulo.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));
                dato.put("descripcion",new String(txtDescripcion.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));
                dato.put("fecha",sdf.format(date));

                // Without a charset this entity encodes in ISO-8859-1, turning each char from the
                // step above back into its original UTF-8 byte on the wire.
                StringEntity entity = new StringEntity(dato.toString());
                httpPost.setEntity(entity);

                HttpResponse resp = httpCliente.execute(httpPost);
                String respString = EntityUtils.toString(resp.getEntity());

                // The body must be a JSON object with a boolean "estado"; a missing key or
                // non-JSON body throws and is caught below as a failure.
                JSONObject respJSON = new JSONObject(respString);

                // Si la respuesta ha sido correcta insertamos el mensaje en la base de datos
                if (respJSON.getBoolean("estado")) {
                    ContentValues nuevo = new ContentValues();
                    // The local row takes the server-assigned id as _id so later updates match it;
                    // only the title is kept locally, not the description.
                    nuevo.put("_id", respJSON.getInt("id"));
                    nuevo.put("titulo",txtTitulo.getText().toString());

                    // Runs on the background thread and may reopen the database if onPause closed
                    // it meanwhile.
                    dbManager.getWritableDatabase().insert("Tablon", null, nuevo);
                }
                else {
                    resultado = false;
                }
            }
            catch (Exception e) {
                Log.e("Error ServicioRest", String.valueOf(e.getMessage()));
                resultado = false;
            }

            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();
            // The fragment was detached while the request ran, so there is no UI to update.
            if (getActivity() == null) {
                dbManager.close(); // La DB que haya reabierto la tarea tras onPause
                return;
            }
            if (!aBoolean) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.errorServidor), Toast.LENGTH_SHORT).show();
                return;
            }
            // Success returns to the previous back stack entry, closing this form.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    private class TareaActualizaTablonWS extends AsyncTask<String,Void,Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Mostramos el progressdialog
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean resultado = true;

            // Conectamos con Rest de actualizar tablon
            HttpClient httpClient = new DefaultHttpClient();
            // Same endpoint as insert; PUT with an "id" in the body targets the existing message.
            HttpPut httpPut = new HttpPut(dominio+"/restapi/index.php/tablon");
            httpPut.setHeader("content-type","application/json");
            httpPut.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER","API_PASSWORD"), "UTF-8", false));

            try {
                // JSON con los datos de la tabla tablon
                JSONObject dato = new JSONObject();

                // tablon is set whenever accion is 2, which is the only path that starts this
                // task.
                dato.put("id",tablon.getId());
                dato.put("titulo",new String(txtTitulo.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));
                dato.put("descripcion",new String(txtDescripcion.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));

                StringEntity entity = new StringEntity(dato.toString());
                httpPut.setEntity(entity);

                HttpResponse resp = httpClient.execute(httpPut);
                String respString = EntityUtils.toString(resp.getEntity());

                JSONObject respJSON = new JSONObject(respString);

                if (respJSON.getBoolean("estado")) {
                    ContentValues nuevo = new ContentValues();
                    nuevo.put("titulo",txtTitulo.getText().toString());

                    // Changes only the local title of the row with the matching _id; if no such
                    // row exists, zero rows change and the result stays true.
                    dbManager.getWritableDatabase().update("Tablon", nuevo, "_id = ?", new String[]{Integer.toString(tablon.getId())});
                }
                else {
                    resultado = false;
                }
            }
            catch (Exception e) {
                // Any failure, network or JSON, ends as false without logging and shows the
                // generic server error toast.
                resultado = false;
            }

            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();
            if (getActivity() == null) {
                // Same cleanup as the insert task when the fragment is gone.
                dbManager.close(); // La DB que haya reabierto la tarea tras onPause
                return;
            }
            if (!aBoolean) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.errorServidor), Toast.LENGTH_SHORT).show();
                return;
            }
            // Success closes the form by returning to the previous back stack entry.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }
}
