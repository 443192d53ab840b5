/*
 * Builds the advert detail view shown inside Activity_interactiva. It reads the domain and the
 * advert from the host activity, fills the text fields, loads the advert's image in the background
 * and turns the phone number into a call button. CargaImagen writes bmImagen off the UI thread and
 * applies it in onPostExecute.
 */
package com.peltelor.peltelor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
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

public class activity_fragment_anuncio extends Fragment {

    int id;
    Bitmap bmImagen;
    ImageView imagen;
    String dominio;
    TextView txtNombre;
    TextView txtProvincia;
    TextView txtLocalidad;
    TextView txtDireccion;
    Button btnLlamada;
    TextView txtDescripcion;
    CargaImagen cargaImagen;

    entidadAnuncio anuncio;



    ListenerCambioFragment listenerCambioFragment;

    public View onCreateView(LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState){
        View view=inflater.inflate(R.layout.fragment_anuncio,container,false);


        // Both casts require the host to be Activity_interactiva; any other activity throws
        // ClassCastException here.
        dominio=((Activity_interactiva)getActivity()).getDominio();
        anuncio=((Activity_interactiva)getActivity()).getAnuncio();

        imagen=(ImageView)view.findViewById(R.id.imagen);
        txtNombre=(TextView)view.findViewById(R.id.txtNombre);
        txtProvincia=(TextView)view.findViewById(R.id.txtProvincia);
        txtLocalidad=(TextView)view.findViewById(R.id.txtLocalidad);
        txtDireccion=(TextView)view.findViewById(R.id.txtDireccion);
        txtDescripcion=(TextView)view.findViewById(R.id.txtDescripcion);
        btnLlamada=(Button)view.findViewById(R.id.btnLlamada);

        cargaImagen = new CargaImagen();
        // The image is named after the advert id, so id 5 loads dominio + "/imagesA/5.jpg".
        cargaImagen.execute(dominio + "/imagesA/" + Integer.toString(anuncio.getIdAnuncio()) + ".jpg");



        txtNombre.setText(anuncio.getNombre());
        txtProvincia.setText(anuncio.getProvincia());
        txtLocalidad.setText(anuncio.getLocalidad());
        txtDireccion.setText(anuncio.getDireccion());
        txtDescripcion.setText(anuncio.getDescripcion());
        btnLlamada.setText(anuncio.getTelefono());

        // An empty number disables the button instead of wiring a click; getTelefono must not
        // return null, or equals is called on null.
        if (!anuncio.getTelefono().equals("")) {
            btnLlamada.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //comprueba si se puede hacer una llamada telefonica
                    TelephonyManager tM = (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

                    // Devices without a telephony radio report PHONE_TYPE_NONE, and the click then
                    // does nothing. ACTION_CALL dials at once and needs the CALL_PHONE permission.
                    if (tM.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + anuncio.getTelefono()));
                        startActivity(callIntent);
                    }

                }
            });
        }

        else btnLlamada.setEnabled(false);



        return view;
    }


    /**
     * Same as the event screen's helper: it returns null on any IOException or on a body that
     * cannot be decoded, and it always disconnects. It blocks, so only the background task calls
     * it.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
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




    //Carga la imagen asincrona
    private class CargaImagen extends AsyncTask<String,Void,Boolean> {


        @Override
        protected Boolean doInBackground(String... params) {
            // Always true; only the null check on bmImagen decides whether the image is shown.
            boolean resultado = true;
            String url = params[0];
            bmImagen = getBitmapFromURL(url);
            return resultado;
        }



        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On a null bitmap the ImageView keeps its layout image.
            if (bmImagen != null) {
                imagen.setImageBitmap(bmImagen);
            }
        }
    }

}
