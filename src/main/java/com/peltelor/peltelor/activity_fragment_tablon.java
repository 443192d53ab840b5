/*
 * Shows one board post's title and description in a fragment and lets the user open a chat with
 * the post's author. The post comes in as a parcelable argument and the server domain comes from
 * the host activity. Pressing the chat button runs a background task that fetches the author's
 * profile from the REST API. On success the task starts the interactive activity in chat mode with
 * that profile; on failure it shows a server error toast. The chat button is disabled when the
 * post belongs to the signed-in user or to a fixed service account.
 */
package com.peltelor.peltelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class activity_fragment_tablon extends Fragment {

    /**
     * Set in onAttach, but only logged, not thrown, when the cast fails, so it stays null if the
     * host does not implement ListenerCambioFragment.
     */
    ListenerCambioFragment cambioFragment;
    String dominio;
    Button btnChat;
    TextView txtTitulo, txtDescripcion;
    entidadTablon tablon;
    IniciaChat iniciaChat;
    ProgressDialog progressDialog;
    String nombre;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tablon, container, false);
        // The cast assumes the host is always Activity_Principal; any other host throws
        // ClassCastException here.
        dominio = ((Activity_Principal) getActivity()).getDominio();
        // Whoever creates the fragment must supply both arguments; without "tablon" the setText
        // calls below throw NullPointerException.
        tablon = getArguments().getParcelable("tablon");
        nombre= getArguments().getString("nombre");
        txtTitulo = (TextView) view.findViewById(R.id.txtTitulo);
        txtTitulo.setText(tablon.getTitulo());
        txtDescripcion = (TextView) view.findViewById(R.id.txtDescripcion);
        txtDescripcion.setText(tablon.getDescripcion());
        btnChat = (Button) view.findViewById(R.id.btnChat);

        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh task is built on each click because an AsyncTask instance can only be
                // executed once.
                iniciaChat = new IniciaChat();
                iniciaChat.execute(tablon.getEmail());
            }
        });

        SharedPreferences preferences = getActivity().getSharedPreferences("Peltelor", Context.MODE_PRIVATE);
        // Null when no user address is stored; equals then returns false, so only the fixed
        // service address can still disable the button.
        String email_actual = preferences.getString("email", null);
        if (tablon.getEmail().equals(email_actual) || tablon.getEmail().equals("info@service.example")) {
            btnChat.setEnabled(false);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            cambioFragment = (ListenerCambioFragment) activity;
        } catch (Exception ex) {
            Log.e("Error", "La actividad debe implementar ListenerCambioFragment");
        }
    }

    /**
     * Looks up the post author's profile by the email passed to execute, keeps it in musico for
     * onPostExecute, and reports success as a Boolean.
     */
    private class IniciaChat extends AsyncTask<String, Void, Boolean> {
        entidadMusico musico;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the spinner blocks the screen until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean resultado = true;
            // Reduces the device language to one of five codes for the API path; any other
            // language, e.g. "de", falls back to "en".
            String lang = "en";
            String local = Locale.getDefault().getLanguage();
            if (local.equals("es")) {
                lang = "es";
            } else if (local.equals("ca")) {
                lang = "ca";
            } else if (local.equals("it")) {
                lang = "it";
            } else if (local.equals("fr")) {
                lang = "fr";
            }
            String email = strings[0];
            HttpClient cliente = new DefaultHttpClient();
            // For a Spanish device this requests domain + "/restapi/index.php/datosMusicov3/" +
            // email + "/es", with the email inserted as is.
            HttpGet get = new HttpGet(dominio + "/restapi/index.php/datosMusicov3/" + email + "/"+lang);
            get.setHeader("content-type", "application/json");
            get.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));
            try {
                HttpResponse respuesta = cliente.execute(get);
                String resp = EntityUtils.toString(respuesta.getEntity());
                JSONArray datos = new JSONArray(resp);
                // The response must be a JSON array. Each element overwrites musico, so the last
                // one wins, and an empty array leaves musico null while resultado stays true.
                for (int i = 0; i < datos.length(); i++) {
                    JSONObject obj = datos.getJSONObject(i);
                    // Uses the fourteen-string constructor, so the numeric instrument ids and
                    // distance stay 0. Any missing key throws JSONException, which is caught below
                    // as a failure.
                    musico = new entidadMusico(obj.getString("email"), obj.getString("imagen"), obj.getString("Nombre"), obj.getString("Apellidos"), obj.getString("Instrumento"),
                            obj.getString("Instrumento2"), obj.getString("Instrumento3"), obj.getString("Instrumento4"), obj.getString("Instrumento5"), obj.getString("Direccion")
                            , obj.getString("CP"), obj.getString("Localidad"), obj.getString("Provincia"), obj.getString("regId"));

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
            // Runs after both success and failure, since every exception is caught above.
            cliente.getConnectionManager().shutdown();
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The dialog is dismissed before the detach check so it never stays on screen. If the
            // fragment lost its activity meanwhile, nothing else happens.
            progressDialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            if (aBoolean) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("musico", musico);
                bundle.putString("dominio", dominio);
                Intent intent = new Intent(getActivity().getApplicationContext(), Activity_interactiva.class);
                intent.putExtras(bundle);
                // The profile and domain travel in the bundle, and the extra "chat" = 1 is added
                // beside them.
                intent.putExtra("chat", 1);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.errorServidor), Toast.LENGTH_SHORT).show();
            }
        }
    }


}
