/*
 * Shows the profile of the musician held by the host Activity_interactiva: name, surnames, a
 * comma-separated list of up to five instruments, province and locality, plus an avatar image
 * fetched from the server. onCreateView fills the text fields synchronously, then starts
 * CargaImagen. CargaImagen downloads the picture off the UI thread with getBitmapFromURL and sets
 * it into the ImageView once it arrives. onCreateView also stores the sender email from the
 * Peltelor shared preferences and the musician's email and full name in fields.
 */
package com.peltelor.peltelor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class activity_fragment_musico extends Fragment {

    ListenerCambioFragment listenerCambioFragment;
    Bitmap bmImagen;
    ImageView imagen;
    entidadMusico musico;
    TextView txtNombre;
    TextView txtApellidos;
    TextView txtInstrumento;
    TextView txtProvincia;
    TextView txtLocalidad;
    Button btnChat;
    String eFrom,eTo,nombre,regId;
    String dominio;
    CargaImagen cargaImagen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_musico, container, false);
        // The host must be an Activity_interactiva; both the server domain and the musician come
        // from it.
        dominio = ((Activity_interactiva)getActivity()).getDominio();
        musico = ((Activity_interactiva)getActivity()).getMusico();
        imagen = (ImageView)view.findViewById(R.id.imagen);
        txtNombre = (TextView)view.findViewById(R.id.txtNombre);
        txtApellidos = (TextView)view.findViewById(R.id.txtApellidos);
        txtInstrumento = (TextView)view.findViewById(R.id.txtInstrumento);
        txtProvincia = (TextView)view.findViewById(R.id.txtProvincia);
        txtLocalidad = (TextView)view.findViewById(R.id.txtLocalidad);
        txtNombre.setText(musico.getNombre());
        txtApellidos.setText(musico.getApellidos());
        StringBuilder sbInstrumentos = new StringBuilder();
        int nInstrumentos = 0;
        ArrayList<String> listaInstrumentos = new ArrayList<String>();
        listaInstrumentos.add(musico.getInstrumento());
        listaInstrumentos.add(musico.getInstrumento2());
        listaInstrumentos.add(musico.getInstrumento3());
        listaInstrumentos.add(musico.getInstrumento4());
        listaInstrumentos.add(musico.getInstrumento5());
        // Empty instrument slots are skipped; each kept one is followed by a comma and a space.
        for(String s: listaInstrumentos){
            if(!s.equals("")){
                sbInstrumentos.append(s.toString());
                sbInstrumentos.append(", ");
                nInstrumentos++;
            }
        }
        // Cuts at the last comma to drop the trailing separator, so Guitarra, Bajo, becomes
        // Guitarra, Bajo. With no instruments the field keeps its layout text.
        if(nInstrumentos > 0)
            txtInstrumento.setText(sbInstrumentos.toString().substring(0,sbInstrumentos.lastIndexOf(",")));

        txtProvincia.setText(musico.getProvincia());
        txtLocalidad.setText(musico.getLocalidad());

        String[] usuario = musico.getEmail().split("@");
        String avatar = "Avatar-"+usuario[0]+".jpg";

        SharedPreferences prefs = getActivity().getSharedPreferences("Peltelor", Context.MODE_PRIVATE);
        // Null when no email has been saved in the preferences.
        eFrom = prefs.getString("email",null);
        eTo = musico.getEmail();
        nombre = musico.getNombre()+" "+musico.getApellidos();

        cargaImagen = new CargaImagen();
        // The image URL is dominio followed by /imagesM/ and the avatar file name.
        cargaImagen.execute(dominio+"/imagesM/"+avatar);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Makes a blocking HTTP request, so it must run off the UI thread. An IOException is swallowed
     * and null is returned; null also comes back when the data cannot be decoded. Once opened, the
     * connection is disconnected in every case.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection)url.openConnection();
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
     * Stores the bitmap in the fragment's bmImagen field. The Boolean result is always true, so
     * the null check in onPostExecute is what detects a failed download.
     */
    private class CargaImagen extends AsyncTask<String, Void, Boolean>{
        @Override
        protected Boolean doInBackground(String... params) {
            boolean resultado = true;
            bmImagen = getBitmapFromURL(params[0]);
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Null means the download or decoding failed, and the ImageView is left as it was.
            if(bmImagen != null){
                imagen.setImageBitmap(bmImagen);
            }
        }
    }
}
