/*
 * A search form fragment that finds musicians or adverts through a REST service. On accept it
 * reads the stored coordinates and replaces them with the host's auxiliary location when both
 * parts are non-empty. It then starts one of two background tasks, which build a GET URL from the
 * form values, send Basic credentials and parse the returned JSON array into entity lists. Both
 * lists and the search kind then go in a Bundle to a results fragment through the host's listener.
 * The spinners are filled from local SQLite tables, reading the description columns that match the
 * device language.
 */
package com.peltelor.peltelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Parcelable, but only the musician list is written. The host activity must be
 * Activity_Principal and must implement both interfaces checked in onAttach.
 */
public class activity_fragment_busqueda extends Fragment implements Parcelable {

    Spinner sInstrumento, sTipo, sBusqueda;
    Button btnAceptar;
    /**
     * Set by the accept click handler and read by the background tasks as URL path segments, so a
     * task must be started only after the click has filled them.
     */
    String dominio, latitud, longitud, instrumento, localidad, provincia, distancia;
    TextView tvInstrumento, tvTipo, txtDistancia;
    EditText txtLocalidad;
    AutoCompleteTextView txtProvincia;
    SeekBar seekDistancia;
    DBManager dbManager;
    SQLiteDatabase db;
    ArrayList<String> provincias;
    /**
     * Each task clears and fills only its own list, but both lists are always bundled for the
     * results fragment.
     */
    ArrayList<entidadMusico> musicos;
    ArrayList<entidadAnuncio> anuncios;
    BuscaMusicosWS  buscaMusicosWS;
    BuscaAnunciosWS buscaAnunciosWS;
    ListenerCambioFragment  listenerCambioFragment;
    /**
     * Shared by both tasks: created and shown in onPreExecute, dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;
    iface_update_lat_long   interface_update;
    LocationManager locationManager;

    public activity_fragment_busqueda (){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){


        View rootView = inflater.inflate(R.layout.fragment_busqueda, container, false);

        // The cast throws ClassCastException if the host is not Activity_Principal. The province
        // list also feeds the autocomplete adapter below.
        dominio =  ((Activity_Principal)getActivity()).getDominio();
        provincias =  ((Activity_Principal)getActivity()).getProvincias();

        musicos = new ArrayList<entidadMusico>();
        anuncios = new ArrayList<entidadAnuncio>();

        //Inicializando los Spinners
        sBusqueda = (Spinner)rootView.findViewById(R.id.sBusqueda);
        sInstrumento = (Spinner)rootView.findViewById(R.id.sInstrumento);
        sTipo = (Spinner)rootView.findViewById(R.id.sTipo);

        tvInstrumento = (TextView)rootView.findViewById(R.id.tvInstrumento);
        tvTipo = (TextView)rootView.findViewById(R.id.tvTipo);

        btnAceptar = (Button)rootView.findViewById(R.id.btnAceptar);
        txtLocalidad = (EditText)rootView.findViewById(R.id.txtLocalidades);
        txtProvincia = (AutoCompleteTextView) rootView.findViewById(R.id.txtProvincias);
        // Suggests matching province names from the host's list as the user types.
        ArrayAdapter<String> adapterProvincias = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, provincias);
        txtProvincia.setAdapter(adapterProvincias);

        txtDistancia = (TextView)rootView.findViewById(R.id.txtDistancia);

        //Eventos
        btnAceptar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reads the "Peltelor" private preferences. Latitude and longitude are null if
                // they were never stored.
                SharedPreferences preferencias=getActivity().getSharedPreferences("Peltelor", Context.MODE_PRIVATE);

                latitud = preferencias.getString("latitud", null);
                longitud = preferencias.getString("longitud", null);

                // The bar starts at 10 km: progress 0 sends "10" and progress 40 sends "50". The
                // label listeners use the same offset, so the value shown matches the value sent.
                distancia = Integer.toString(seekDistancia.getProgress() + 10);
                // With a cursor adapter, the selected item id is the row's _id from Instrumentos,
                // not its position in the spinner.
                instrumento = Long.toString(sInstrumento.getSelectedItemId());

                localidad = txtLocalidad.getText().toString();
                provincia = txtProvincia.getText().toString();


                //Obteniendo coordenadas antes de hacer la consulta
                String[] locationAuxiliar = interface_update.locationAuxiliar();

                // The auxiliary location is used only when both latitude and longitude are
                // non-empty; otherwise the stored preferences stay in effect. The array must have
                // at least two non-null elements.
                if(!locationAuxiliar[0].equals("") && !locationAuxiliar[1].equals("")){
                    latitud = locationAuxiliar[0];
                    longitud = locationAuxiliar[1];
                }



                // Compares the TiposBusquedas row id, not the position: row id 1 starts the
                // musician search, and any other id starts the advert search.
                if(sBusqueda.getSelectedItemId() == 1){
                    buscaMusicosWS = new BuscaMusicosWS();
                    buscaMusicosWS.execute();
                }
                else{
                    buscaAnunciosWS = new BuscaAnunciosWS();
                    buscaAnunciosWS.execute();
                }
            }
        });

        sBusqueda.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Position 0 shows only the instrument selector and position 1 shows only the
                // subtype selector. Positions 2 and 3 hide both.
                if(position == 0){
                    tvInstrumento.setVisibility(View.VISIBLE);
                    sInstrumento.setVisibility(View.VISIBLE);
                    tvTipo.setVisibility(View.GONE);
                    sTipo.setVisibility(View.GONE);
                }else if(position == 1){
                    tvInstrumento.setVisibility(View.GONE);
                    sInstrumento.setVisibility(View.GONE);
                    tvTipo.setVisibility(View.VISIBLE);
                    sTipo.setVisibility(View.VISIBLE);
                }else if(position == 2){
                    tvInstrumento.setVisibility(View.GONE);
                    sInstrumento.setVisibility(View.GONE);
                    tvTipo.setVisibility(View.GONE);
                    sTipo.setVisibility(View.GONE);
                }else if(position == 3){
                    tvInstrumento.setVisibility(View.GONE);
                    sInstrumento.setVisibility(View.GONE);
                    tvTipo.setVisibility(View.GONE);
                    sTipo.setVisibility(View.GONE);
                }
            }
        });

        //Seek Bar
        seekDistancia = (SeekBar)rootView.findViewById(R.id.kmBusqueda);

        seekDistancia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Updates the label as soon as a drag begins, using the same 10 km offset as the
                // value sent.
                txtDistancia.setText(seekBar.getProgress() + 10 + " Km");
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                txtDistancia.setText(seekBar.getProgress() + 10 + " Km");
            }
        });


        //Obteniendo el idioma
        Context context = getActivity().getApplicationContext();
        // Opens the local database to read the three lookup tables below. The handle is closed
        // once the adapters are set.
        dbManager = new DBManager(context, DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION);
        db = dbManager.getReadableDatabase();

        // Defaults to "_en". Only es, ca, it and fr get their own suffix, so a "de" device reads
        // columns such as "Descripcion_en".
        String subfijo = "_en";
        String idioma = Locale.getDefault().getLanguage();

        if(idioma.equals("es")){subfijo = "_es";}else if(idioma.equals("ca")){subfijo = "_ca";}
        else if(idioma.equals("it")){subfijo = "_it";}else if(idioma.equals("fr")){subfijo = "_fr";}

        //Poblando spinners
        //Busqueda tipo
        Cursor cBusqueda = db.rawQuery("SELECT * FROM TiposBusquedas", null);

        // SimpleCursorAdapter needs an _id column in the cursor. That column becomes the item id
        // later read through getSelectedItemId.
        SimpleCursorAdapter scaBusqueda =
                new SimpleCursorAdapter(getActivity().getApplicationContext(),
                        R.layout.item_spinner,
                        cBusqueda,
                        new String[] {"Descripcion" + subfijo},
                        new int[] {R.id.texto}
                );
        sBusqueda.setAdapter(scaBusqueda);

        //Subbusqueda tipo
        Cursor cSubbusqueda = db.rawQuery("SELECT * FROM SubtiposBusquedas", null);

        SimpleCursorAdapter scaSubbusqueda =
                new SimpleCursorAdapter(getActivity().getApplicationContext(),
                        R.layout.item_spinner,
                        cSubbusqueda,
                        new String[] {"Descripcion" + subfijo},
                        new int[] {R.id.texto}
                );
        sTipo.setAdapter(scaSubbusqueda);

        //Instrumentos
        Cursor cInstrumentos = db.rawQuery("SELECT * FROM Instrumentos ORDER BY Instrumento"+subfijo+" ASC", null);

        // Instruments are sorted by their name in the chosen language, and the same localized
        // column is displayed.
        SimpleCursorAdapter scaInstrumentos =
                new SimpleCursorAdapter(getActivity().getApplicationContext(),
                        R.layout.item_spinner,
                        cInstrumentos,
                        new String[] {"Instrumento" + subfijo},
                        new int[] {R.id.texto}
                );
        sInstrumento.setAdapter(scaInstrumentos);

        db.close();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Closes the cursors held by the three spinner adapters when the view is torn down.
        super.onDestroyView();
        //Cerrando los cursores de los spinners
        ((SimpleCursorAdapter)sBusqueda.getAdapter()).getCursor().close();
        ((SimpleCursorAdapter)sTipo.getAdapter()).getCursor().close();
        ((SimpleCursorAdapter)sInstrumento.getAdapter()).getCursor().close();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast is checked separately and rethrown with a message naming the interface the
        // host lacks.
        try {
            listenerCambioFragment = (ListenerCambioFragment) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " debe implementar ListenerCambioFragment");
        }

        try {
            interface_update = (iface_update_lat_long) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " debe implementar la interfaz de intercambio de datos.");
        }
    }

    /**
     * Musician search: builds a coordinate or place query, ends it with the language code and
     * fills musicos from the JSON reply.
     */
    private class BuscaMusicosWS extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            // Picks the language code the same way as the column suffix; it is sent as the last
            // URL segment.
            String lang = "en";
            String idioma = Locale.getDefault().getLanguage();

            if(idioma.equals("es")){lang = "es";}
            else if(idioma.equals("ca")){lang = "ca";}
            else if(idioma.equals("it")){lang = "it";}
            else if(idioma.equals("fr")){lang = "fr";}

            boolean resul = true;
            // Clearing first keeps repeated searches from adding to earlier results.
            musicos.clear();

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet del;

            // With both text fields empty, the search is by coordinates, radius and instrument. If
            // either field is filled, it is by province and town, and the distance is not sent.
            if(localidad.equals("") && provincia.equals("")){
                del = new HttpGet(dominio + "/restapi/index.php/buscaMusicoInstrumentov3/" + latitud
                                  + "/" + longitud + "/" + distancia  + "/" + instrumento + "/" +
                                  lang);
            }else{

                // An empty field becomes the "0" segment. For example, province "Madrid", empty
                // town and instrument 12 give ".../Madrid/0/12/es". The fields are re-read from
                // the text boxes on the next click.
                if(provincia.equals("")){
                    provincia = "0";
                }
                if(localidad.equals("")){
                    localidad = "0";
                }

                // Uri.encode percent-encodes spaces, accents and slashes so each value stays
                // within one path segment.
                del = new HttpGet(dominio + "/restapi/index.php/buscaMusicoInstrumentoProvinciaLocalidadv3/" +
                                  Uri.encode(provincia) + "/" + Uri.encode(localidad)+ "/" + instrumento +
                                  "/" + lang);
            }

            del.setHeader("content-type", "application/json");
            // BasicScheme.authenticate builds an Authorization Basic header from the credentials
            // in UTF-8. The false argument marks it as a server header, not a proxy header.
            del.addHeader(BasicScheme.authenticate(
                    //Credenciales de acceso al Web Service Usuario-Contraseña
                    new UsernamePasswordCredentials("API_USER", "API_PASSWORD"),
                    "UTF-8", false));

            // A failure anywhere in the request, the reading or the parsing ends here, including a
            // missing key thrown by getString or getInt. Entries added before the failure stay in
            // the list, but false is returned.
            try{
                HttpResponse resp = httpClient.execute(del);
                String respStr = EntityUtils.toString(resp.getEntity());
                // The body must be a JSON array; an object or non-JSON text throws and fails the
                // search.
                JSONArray respJSON = new JSONArray(respStr);

                for(int i=0; i < respJSON.length(); i++){
                    JSONObject obj = respJSON.getJSONObject(i);
                    // Every element must carry all of these keys. The five instrument id and name
                    // pairs map straight to the entity constructor.
                    musicos.add(new entidadMusico(
                                    obj.getString("email"),
                                    obj.getString("imagen"),
                                    obj.getString("Nombre"),
                                    obj.getString("Apellidos"),
                                    obj.getInt("idInstrumento"),
                                    obj.getInt("idInstrumento2"),
                                    obj.getInt("idInstrumento3"),
                                    obj.getInt("idInstrumento4"),
                                    obj.getInt("idInstrumento5"),
                                    obj.getInt("distance"),
                                    obj.getString("Instrumento"),
                                    obj.getString("Instrumento2"),
                                    obj.getString("Instrumento3"),
                                    obj.getString("Instrumento4"),
                                    obj.getString("Instrumento5"),
                                    obj.getString("Direccion"),
                                    obj.getString("CP"),
                                    obj.getString("Localidad"),
                                    obj.getString("Provincia") )
                    );
                }
            }catch(Exception ex){
                Log.e("ServicioRest","Error!" + ex.getMessage(), ex);
                resul = false;
            }

            return  resul;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the request. The dialog cannot be cancelled, which
            // blocks the form until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the attachment check so it is removed even when the
            // fragment has left its activity.
            progressDialog.dismiss();
            // If the fragment is detached there is no context for a Toast or for the fragment
            // swap, so nothing more is done.
            if (getActivity() == null) return;
            if(!result){
                Toast.makeText(getActivity(), R.string.errorServidor, Toast.LENGTH_SHORT).show();
                return;
            }

            Bundle putArguments = new Bundle();
            putArguments.putParcelableArrayList("musicos", musicos);
            putArguments.putParcelableArrayList("anuncios", anuncios);
            // The TiposBusquedas row id goes through a string to an int: row id 1 becomes 1. The
            // results fragment receives the kind together with both lists.
            putArguments.putInt("busqueda", Integer.parseInt(Long.toString(sBusqueda.getSelectedItemId())));

            Fragment f = new activity_fragment_resultados();
            f.setArguments(putArguments);
            // The host replaces this form with the results fragment.
            listenerCambioFragment.cambioFragmentBusqueda(f);
        }
    }

    /**
     * Advert search: same flow as the musician task, but with no language segment. It sends the
     * search kind and subtype row ids and fills anuncios.
     */
    private class BuscaAnunciosWS extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            boolean resul = true;
            anuncios.clear();

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet del;

            if(localidad.equals("") && provincia.equals("")){
                // The coordinate branch sends the radius plus both the search kind row id and the
                // subtype row id as trailing segments.
                del = new HttpGet(dominio + "/restapi/index.php/buscaAnunciosLatLong/" + latitud
                        + "/" + longitud + "/" + distancia  + "/" + Long.toString(sBusqueda.getSelectedItemId()) + "/" +
                        Long.toString(sTipo.getSelectedItemId()));
            }else{

                // As in the musician task, an empty province or town becomes "0" and overwrites
                // the field until the next click.
                if(provincia.equals("")){
                    provincia = "0";
                }
                if(localidad.equals("")){
                    localidad = "0";
                }

                del = new HttpGet(dominio + "/restapi/index.php/buscaAnunciosProvinciaLocalidad/" +
                        Uri.encode(provincia) + "/" + Uri.encode(localidad)  + "/"
                        + Long.toString(sBusqueda.getSelectedItemId()) + "/"+ Long.toString(sTipo.getSelectedItemId()));
            }

            del.setHeader("content-type", "application/json");
            del.addHeader(BasicScheme.authenticate(
                    //Credenciales de acceso al Web Service Usuario-Contraseña
                    new UsernamePasswordCredentials("API_USER", "API_PASSWORD"),
                    "UTF-8", false));

            try{
                HttpResponse resp = httpClient.execute(del);
                String respStr = EntityUtils.toString(resp.getEntity());
                JSONArray respJSON = new JSONArray(respStr);

                for(int i=0; i < respJSON.length(); i++){
                    JSONObject obj = respJSON.getJSONObject(i);

                    // Dates must match "yyyy-MM-dd HH:mm:ss" in the default time zone. A
                    // ParseException is caught below and fails the whole search.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date fechaInicio = sdf.parse(obj.getString("fechaInicio"));
                    Date fechaFin = sdf.parse(obj.getString("fechaFin"));

                    anuncios.add(new entidadAnuncio(
                            obj.getInt("idAnuncio"),
                            obj.getString("musico"),
                            obj.getInt("tipo"),
                            obj.getInt("subtipo"),
                            obj.getString("Nombre"),
                            obj.getString("Direccion"),
                            obj.getString("Localidad"),
                            obj.getString("Provincia"),
                            obj.getString("CP"),
                            obj.getString("Telefono"),
                            obj.getString("Descripcion"),
                            Double.toString(obj.getDouble("latitud")),
                            Double.toString(obj.getDouble("longitud")),
                            obj.getInt("distance"),
                            fechaInicio,
                            fechaFin)
                    );
                }
            }catch(Exception ex){
                Log.e("ServicioRest","Error!" + ex.getMessage(), ex);
                resul = false;
            }

            return  resul;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Same blocking dialog as the musician task, stored in the shared field.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            // A Toast or fragment swap would need the activity, so a detached fragment stops here.
            if (getActivity() == null) return;
            if(!result){
                Toast.makeText(getActivity(), R.string.errorServidor, Toast.LENGTH_SHORT).show();
                return;
            }

            Bundle putArguments = new Bundle();
            putArguments.putParcelableArrayList("musicos", musicos);
            putArguments.putParcelableArrayList("anuncios", anuncios);
            putArguments.putInt("busqueda", Integer.parseInt(Long.toString(sBusqueda.getSelectedItemId())));

            Fragment f = new activity_fragment_resultados();
            f.setArguments(putArguments);
            listenerCambioFragment.cambioFragmentBusqueda(f);
        }
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the musician list as a typed list. The adverts and form values are not
        // written to the parcel.
        dest.writeTypedList(musicos);
    }
}
