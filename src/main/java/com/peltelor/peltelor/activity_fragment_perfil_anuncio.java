/*
 * Form to create or edit one ad. It fills the type spinners from local lookup tables in the
 * phone's language and preloads every field when an "anuncio" argument is present. It lets the
 * user pick dates, an image and a location. On accept it sends the data as JSON by POST for a new
 * ad or PUT for an existing one, and uploads the chosen image under the ad's id. It then writes
 * the name and dates to the local Anuncios table and pops back to the previous screen. Whether
 * anuncio is null decides every branch: POST or PUT, the id taken from the reply or from the ad,
 * and insert or update.
 */
package com.peltelor.peltelor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fragment para insertar/actualizar un anuncio del usuario (agrupación, tienda o local).
 */
public class activity_fragment_perfil_anuncio extends Fragment implements View.OnClickListener
{
    // Coordenadas de la ubicación (las escribe Activity_Principal.direccion)
    public String latitud = "", longitud = "";

    /**
     * Both spinners use the table's _id as item id. The code reads that id for the subtype
     * visibility, for preselection and for sending.
     */
    Spinner sTipo, sSubtipo;
    EditText txtNombre, txtTelefono, txtDescripcion, txtFechaInicio, txtFechaFin,
             txtDireccion, txtCp, txtLocalidad, txtProvincia;
    ImageButton btnImagen;
    Button btnAceptar, btnFunciones;
    ProgressDialog progressDialog;
    /**
     * Null for a new ad. Otherwise it is the ad received in the arguments, and it switches the
     * form into edit mode.
     */
    entidadAnuncio anuncio;
    /**
     * Default to now and one year later. They are replaced by the ad's dates when those are
     * non-null, and by the date dialogs.
     */
    Date fechaInicio, fechaFin;
    /**
     * Set only once the user has picked an image. While it is null, nothing is uploaded on save.
     */
    File file;
    String dominio;
    /**
     * sdf is the format sent to the server and stored locally, with the time of day. sdfVista is
     * only the day shown in the fields.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat sdfVista = new SimpleDateFormat("dd/MM/yyyy");

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_perfil_anuncio, container, false);
        // Throws ClassCastException if the host is not an Activity_Principal.
        dominio = ((Activity_Principal) getActivity()).getDominio();

        sTipo = (Spinner) v.findViewById(R.id.sTipo);
        sSubtipo = (Spinner) v.findViewById(R.id.sSubtipo);
        txtNombre = (EditText) v.findViewById(R.id.txtNombre);
        txtTelefono = (EditText) v.findViewById(R.id.txtTelefono);
        txtDescripcion = (EditText) v.findViewById(R.id.txtDescripcion);
        txtFechaInicio = (EditText) v.findViewById(R.id.txtFechaInicio);
        txtFechaFin = (EditText) v.findViewById(R.id.txtFechaFin);
        txtDireccion = (EditText) v.findViewById(R.id.txtDireccion);
        txtCp = (EditText) v.findViewById(R.id.txtCp);
        txtLocalidad = (EditText) v.findViewById(R.id.txtLocalidad);
        txtProvincia = (EditText) v.findViewById(R.id.txtProvincia);
        btnImagen = (ImageButton) v.findViewById(R.id.btnAvatar);
        btnAceptar = (Button) v.findViewById(R.id.btnAceptar);
        btnFunciones = (Button) v.findViewById(R.id.btnFunciones);

        // Los campos de la dirección abren el diálogo de ubicación
        txtDireccion.setOnClickListener(this);
        txtCp.setOnClickListener(this);
        txtLocalidad.setOnClickListener(this);
        txtProvincia.setOnClickListener(this);

        // Spinners de tipo (sin "Músicos") y subtipo en el idioma del móvil
        String subfijo = "_en";
        // Only es, ca, it and fr get their own column. Any other language, such as German, reads
        // "Descripcion_en".
        String idioma = Locale.getDefault().getLanguage();
        if(idioma.equals("es")){subfijo = "_es";}else if(idioma.equals("ca")){subfijo = "_ca";}
        else if(idioma.equals("it")){subfijo = "_it";}else if(idioma.equals("fr")){subfijo = "_fr";}

        SQLiteDatabase db = new DBManager(getActivity().getApplicationContext(), DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION).getReadableDatabase();
        // The spinner item ids come from the _id column. seleccion and getSelectedItemId both rely
        // on this.
        sTipo.setAdapter(new SimpleCursorAdapter(getActivity().getApplicationContext(), R.layout.item_spinner,
                db.rawQuery("SELECT * FROM TiposBusquedas WHERE _id > 1", null),
                new String[] {"Descripcion" + subfijo}, new int[] {R.id.texto}));
        sSubtipo.setAdapter(new SimpleCursorAdapter(getActivity().getApplicationContext(), R.layout.item_spinner,
                db.rawQuery("SELECT * FROM SubtiposBusquedas", null),
                new String[] {"Descripcion" + subfijo}, new int[] {R.id.texto}));
        db.close();

        // El subtipo sólo se aplica a las agrupaciones
        sTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // id is the row's _id rather than its position, so visibility follows the table id
                // whatever order the rows come in.
                sSubtipo.setVisibility(id == 2 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Fechas por defecto: desde hoy durante un año
        Calendar cal = Calendar.getInstance();
        fechaInicio = cal.getTime();
        // The end date keeps the same day and time of day, one calendar year on.
        cal.add(Calendar.YEAR, 1);
        fechaFin = cal.getTime();

        // Rellenamos los datos del anuncio si es una modificación
        anuncio = (getArguments() != null) ? (entidadAnuncio) getArguments().getParcelable("anuncio") : null;
        if (anuncio != null) {
            // The server's tipo must equal some _id in TiposBusquedas. Otherwise the spinner keeps
            // its first row.
            seleccion(sTipo, anuncio.getTipo());
            seleccion(sSubtipo, anuncio.getSubtipo());
            txtNombre.setText(anuncio.getNombre());
            txtTelefono.setText(anuncio.getTelefono());
            txtDescripcion.setText(anuncio.getDescripcion());
            txtDireccion.setText(anuncio.getDireccion());
            txtCp.setText(anuncio.getCp());
            txtLocalidad.setText(anuncio.getLocalidad());
            txtProvincia.setText(anuncio.getProvincia());
            // Copying the coordinates lets the accept check pass without opening the location
            // dialog again.
            latitud = anuncio.getLatitud();
            longitud = anuncio.getLongitud();
            if (anuncio.getFechaInicio() != null) fechaInicio = anuncio.getFechaInicio();
            if (anuncio.getFechaFin() != null) fechaFin = anuncio.getFechaFin();
            // The image is fetched from the same imagesA folder that saving uploads to, named by
            // the ad id.
            new activity_fragment_perfil_evento.CargaImagen(btnImagen).execute(dominio + "/imagesA/" + anuncio.getIdAnuncio() + ".jpg");

            // Botón a las ofertas (tiendas) o a los eventos (agrupaciones y locales) del anuncio
            btnFunciones.setVisibility(View.VISIBLE);
            btnFunciones.setText(anuncio.getTipo() == 3 ? R.string.tusOfertas : R.string.tusEventos);
            btnFunciones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both lists read idAnuncio as an int. The offers list converts it to text
                    // itself.
                    Fragment fragment = (anuncio.getTipo() == 3) ? new activity_fragment_lista_tusofertas() : new activity_fragment_lista_tuseventos();
                    Bundle argumentos = new Bundle();
                    argumentos.putInt("idAnuncio", anuncio.getIdAnuncio());
                    fragment.setArguments(argumentos);
                    ((ListenerCambioFragment) getActivity()).cambioFragmentBusqueda(fragment);
                }
            });
        }
        // Runs after the optional preload, so the fields show either the ad's dates or the
        // defaults.
        txtFechaInicio.setText(sdfVista.format(fechaInicio));
        txtFechaFin.setText(sdfVista.format(fechaFin));

        txtFechaInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogoFecha dialogoFecha = new DialogoFecha();
                dialogoFecha.devuelveFecha(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int anyo, int mes, int dia) {
                        // The picker's month is zero-based, as GregorianCalendar expects, and the
                        // resulting time of day is midnight.
                        fechaInicio = new GregorianCalendar(anyo, mes, dia).getTime();
                        txtFechaInicio.setText(sdfVista.format(fechaInicio));
                    }
                });
                dialogoFecha.show(getActivity().getSupportFragmentManager(), "fechaInicio");
            }
        });

        txtFechaFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogoFecha dialogoFecha = new DialogoFecha();
                dialogoFecha.devuelveFecha(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int anyo, int mes, int dia) {
                        fechaFin = new GregorianCalendar(anyo, mes, dia).getTime();
                        txtFechaFin.setText(sdfVista.format(fechaFin));
                    }
                });
                dialogoFecha.show(getActivity().getSupportFragmentManager(), "fechaFin");
            }
        });

        btnImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the one onActivityResult checks.
                Intent fotoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                fotoPickerIntent.setType("image/*");
                startActivityForResult(fotoPickerIntent, 1);
            }
        });

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same message appears whether the name or the location is missing.
                if (txtNombre.getText().length() == 0 || latitud.equals("") || longitud.equals("")) {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.cpRequerido), Toast.LENGTH_LONG).show();
                } else {
                    new GuardaAnuncioWS().execute();
                }
            }
        });

        return v;
    }

    // Selecciona en el spinner la fila con ese _id
    private void seleccion(Spinner spinner, long id) {
        // The loop does not stop at the first match, so the last row with that id wins. If no row
        // matches, the selection is left unchanged.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getAdapter().getItemId(i) == id)
                spinner.setSelection(i);
    }

    // Fragment emergente para obtener la ubicación.
    @Override
    public void onClick(View v) {
        // Shared by the four address fields, which all open the same location dialog.
        DialogoUbicacion dialogoUbicacion = new DialogoUbicacion();
        dialogoUbicacion.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // guardaImagen gets the picked image's Uri and returns the File kept for the upload on
        // accept.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            file = activity_fragment_perfil_evento.guardaImagen(getActivity(), data.getData(), btnImagen);
    }

    private String iso(EditText txt) throws Exception {
        // Turns each UTF-8 byte into one character, so "ñ" becomes the two characters "Ã±".
        // HttpClient's StringEntity defaults to ISO-8859-1, so the original UTF-8 bytes are what
        // go on the wire.
        return new String(txt.getText().toString().getBytes("UTF-8"), "ISO-8859-1");
    }

    // POST (nuevo) o PUT (modificación) del anuncio, con su fila en la tabla Anuncios
    private class GuardaAnuncioWS extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getString(R.string.espere));
            // Not cancellable, so the form cannot be left while the save runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean resultado = true;
            String url = dominio + "/restapi/index.php/anuncio";
            // A null anuncio means POST, to create the ad. Otherwise the request is a PUT on the
            // same URL.
            HttpEntityEnclosingRequestBase peticion = (anuncio == null) ? new HttpPost(url) : new HttpPut(url);
            peticion.setHeader("content-type", "application/json");
            peticion.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));

            try
            {
                JSONObject datos = new JSONObject();
                // Only an update sends idAnuncio, which tells the server which ad to change.
                if (anuncio != null)
                    datos.put("idAnuncio", anuncio.getIdAnuncio());
                // The owner is the email stored in the "Peltelor" preferences, the same one the
                // chat uses.
                datos.put("musico", txtNombre.getContext().getSharedPreferences("Peltelor", Context.MODE_PRIVATE).getString("email", null));
                // These are item ids, not positions. The subtype is sent even when its spinner is
                // hidden.
                datos.put("tipo", sTipo.getSelectedItemId());
                datos.put("subtipo", sSubtipo.getSelectedItemId());
                datos.put("nombre", iso(txtNombre));
                datos.put("direccion", iso(txtDireccion));
                datos.put("localidad", iso(txtLocalidad));
                datos.put("provincia", iso(txtProvincia));
                // The postal code and phone are sent without re-encoding.
                datos.put("cp", txtCp.getText().toString());
                datos.put("telefono", txtTelefono.getText().toString());
                datos.put("descripcion", iso(txtDescripcion));
                datos.put("latitud", latitud);
                datos.put("longitud", longitud);
                datos.put("fechaInicio", sdf.format(fechaInicio));
                datos.put("fechaFin", sdf.format(fechaFin));

                StringEntity entity = new StringEntity(datos.toString());
                entity.setContentType("application/json");
                peticion.setEntity(entity);

                HttpResponse httpResponse = new DefaultHttpClient().execute(peticion);
                JSONObject obj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
                // A false estado returns before any upload or local write, so the form stays open.
                if (!obj.getBoolean("estado"))
                    return false;

                // A reply of {"estado":true,"id":15} makes 15 the id for a new ad. An edit keeps
                // its own id.
                int id = (anuncio == null) ? obj.getInt("id") : anuncio.getIdAnuncio();
                // The upload runs here on the background thread, before the local row is written.
                if (file != null)
                    activity_fragment_perfil_evento.subeImagen(file, Integer.toString(id), dominio + "/imagesA/upload.php");

                // A separate connection is opened on this background thread and closed once its
                // single write is done.
                SQLiteDatabase db = new DBManager(txtNombre.getContext().getApplicationContext(), DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION).getWritableDatabase();
                ContentValues valores = new ContentValues();
                // The local table keeps only the name and dates, and the list shows the name.
                valores.put("nombre", txtNombre.getText().toString());
                valores.put("fechaInicio", sdf.format(fechaInicio));
                valores.put("fechaFin", sdf.format(fechaFin));
                // A new row stores idAnuncio, which the ad list uses as each row's _id.
                if (anuncio == null) {
                    valores.put("idAnuncio", id);
                    db.insert("Anuncios", null, valores);
                }
                else
                    db.update("Anuncios", valores, "idAnuncio = ?", new String[]{Integer.toString(id)});
                db.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // If this fails after the server accepted the ad, the ad is saved remotely but the
                // result is false, so the form stays open.
                resultado = false;
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            // If the fragment has already left its activity, this returns without dismissing the
            // dialog or navigating.
            if (getActivity() == null) return;
            progressDialog.dismiss();
            // Only a full success pops the back stack, which returns to the screen that opened the
            // form.
            if (aBoolean)
                getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }
}
