/*
 * Shows the boards returned by the REST service under the host's domain, filters them by the words
 * typed in a text box, and opens one board in a new fragment handed to the host activity.
 * onCreateView wires up the filter box, starts TareaCargaTablonesWS and attaches
 * AdaptadorTablones. The load task keeps the full list in tablones, FiltroTablones derives
 * fTablones from it, and the adapter always reads fTablones. A tap runs TareaCargaTablonWS, which
 * fetches that board and passes an activity_fragment_tablon holding it to cambioFragmentTablon. A
 * banner ad is configured in onActivityCreated and is paused and resumed along with the fragment.
 */
package com.peltelor.peltelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.tappx.TAPPXAdBanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * The host must be Activity_Principal, for the domain, and must implement ListenerCambioFragment,
 * for opening a board.
 */
public class activity_fragment_lista_tablon extends ListFragment {

    /**
     * tablones is the full loaded list; fTablones is the visible subset, or the same list when no
     * filter applies.
     */
    ArrayList<entidadTablon> tablones;
    ArrayList<entidadTablon> fTablones;
    AdaptadorTablones adaptadorTablones;
    String dominio;

    ProgressDialog progressDialog;
    EditText txtFiltro;

    TareaCargaTablonesWS cargaTablones;
    TareaCargaTablonWS cargaTablon;

    ListenerCambioFragment cambioFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_resultados_tablon, container, false);

        // The cast is unchecked, so the fragment may only be shown inside Activity_Principal.
        dominio=((Activity_Principal)getActivity()).getDominio();

        txtFiltro=(EditText)view.findViewById(R.id.txtFiltro);
        txtFiltro.setVisibility(View.VISIBLE);
        txtFiltro.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole box rather than just the changed part, so each keystroke
                // refilters from the full list.
                adaptadorTablones.getFilter().filter(txtFiltro.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The load started next finishes on the main thread after onCreateView returns, so
        // adaptadorTablones exists by the time onPostExecute refreshes it.
        tablones=new ArrayList<entidadTablon>();
        fTablones=new ArrayList<entidadTablon>();

        cargaTablones=new TareaCargaTablonesWS();
        cargaTablones.execute();



        // The list passed to ArrayAdapter is only the initial one; getView and getCount read the
        // fTablones field, so later reassignments take effect after notifyDataSetChanged.
        adaptadorTablones=new AdaptadorTablones(getActivity().getApplicationContext(),R.layout.item_tablones,fTablones);
        setListAdapter(adaptadorTablones);

        return view;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reset so that every activity creation configures a new banner; the layout is looked up
        // among the activity's views, not this fragment's.
        adBanner=null;
        LinearLayout lb = (LinearLayout) getActivity().findViewById(R.id.layout_banner_tablon);


        if(lb!=null)
        {
            if(adBanner==null)
            {
                adBanner= TAPPXAdBanner.ConfigureAndShowInLinearLayoutAtFirst(getActivity(), lb.getId(), adBanner, TAPPX_KEY);
            }
        }else{
            Log.d("tappx","No encuentro el layout");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        cargaTablon=new TareaCargaTablonWS();
        // The tag is the board id string set in getView.
        cargaTablon.execute(v.getTag().toString());

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity doesn't implement the interface, the failure is only logged and
        // cambioFragment stays null.
        try
        {
            cambioFragment=(ListenerCambioFragment)activity;
        }catch(Exception e)
        {
            Log.e("Error","La actividad debe implementar ListenerCambioFragment");
        }

    }


    private class AdaptadorTablones extends ArrayAdapter implements Filterable
    {
        FiltroTablones filtro;

        public AdaptadorTablones(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call; convertView is not reused.
            View item=LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.item_tablones,null);

            entidadTablon tablon=fTablones.get(position);

            TextView txtTitulo=(TextView)item.findViewById(R.id.txtNombre);

            txtTitulo.setText(tablon.getTitulo());

            // Stores the id as text, e.g. "15", for onListItemClick to send.
            item.setTag(Integer.toString(tablon.getId()));


            return item;
        }

        @Override
        public Filter getFilter() {
            // Created lazily once and then reused on every call.
            if(filtro==null)
            {
                filtro=new FiltroTablones();
            }

            return filtro;
        }

        @Override
        public int getCount() {
            return fTablones.size();
        }

        private class FiltroTablones extends Filter
        {
            /**
             * Runs on a worker thread; it only reads tablones and builds a new list for the
             * matches.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {


                FilterResults results=new FilterResults();

                // An empty box gives back the full list itself.
                if(constraint==null || constraint.length()==0)
                {
                    results.values=tablones;
                    results.count=tablones.size();

                }else{
                    String cadena=constraint.toString().toLowerCase();
                    // Splits on single spaces, so "piso centro" gives ["piso","centro"], while two
                    // spaces in a row yield an empty word that every text contains.
                    String[] palabras=cadena.toString().split(" ");


                    ArrayList<entidadTablon> nTablones=new ArrayList<entidadTablon>();

                    int fallos;

                    String titulo,descripcion;

                    // A board matches only if every word appears in its title or description
                    for (entidadTablon e:tablones) {
                        fallos=0;
                        titulo=e.getTitulo().toLowerCase();
                        descripcion=e.getDescripcion().toLowerCase();

                        for (String s:palabras)
                        {
                            // Stops at the first missing word, so fallos ends as 0 or 1; for
                            // example, title "Piso" with description "en el centro" matches "piso
                            // centro".
                            if(!(titulo.contains(s) || descripcion.contains(s))) {
                                fallos++;
                                break;
                            }
                        }

                        if(fallos==0)
                        {
                            nTablones.add(e);
                        }
                    }

                    results.values=nTablones;
                    results.count=nTablones.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread and swaps only the visible list, leaving tablones intact
                // for the next filtering.
                fTablones=(ArrayList<entidadTablon>)results.values;

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads every board; parsed entries collect in cargados and reach tablones only in
     * onPostExecute.
     */
    private class TareaCargaTablonesWS extends AsyncTask<String,Void,Boolean>
    {
        // Se cargan aparte y se publican en onPostExecute: el filtro recorre tablones en otro hilo
        ArrayList<entidadTablon> cargados=new ArrayList<entidadTablon>();

        @Override
        protected Boolean doInBackground(String... params) {

            boolean resultado=true;

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet;
            // No parameter is used, and execute is called with none.
            httpGet = new HttpGet(dominio+"/restapi/index.php/tablones");

            httpGet.setHeader("content-type", "application/json");
            httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(
                            "USERNAME", "PASSWORD"),
                    "UTF-8", false));

            try
            {
                HttpResponse httpResponse = httpClient.execute(httpGet);

                String response= EntityUtils.toString(httpResponse.getEntity());
                JSONArray jsonArray=new JSONArray(response);
                JSONObject obj;

                for (int i=0;i<jsonArray.length();i++)
                {
                    obj=jsonArray.getJSONObject(i);

                    // Five-field constructor; this list response uses the lower-case keys titulo
                    // and descripcion.
                    entidadTablon et=new entidadTablon(
                                obj.getInt("id"),
                                obj.getString("email"),
                                obj.getString("titulo"),
                                obj.getString("descripcion"),
                                obj.getInt("estado"));

                        cargados.add(et);
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                resultado=false;
            } catch (JSONException e) {
                e.printStackTrace();
                resultado=false;
            } catch (IOException e) {
                e.printStackTrace();
                resultado=false;
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // Runs even on failure, so whatever parsed before the error is shown; the current
            // filter text is not reapplied, so the full list appears until the box changes again.
            tablones=cargados;
            fTablones=tablones;

            adaptadorTablones.notifyDataSetChanged();

            // The toast is skipped once the fragment is detached.
            if(!aBoolean && getActivity()!=null)
            {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.errorServidor), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches one board plus the name of its author, then hands a new fragment to the host.
     */
    private class TareaCargaTablonWS extends AsyncTask<String,Void,Boolean>
    {
        entidadTablon tablon;
        String nombre;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog=new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user may close the spinner, but that does not cancel the task, which still opens
            // the board when it finishes.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            boolean resultado=true;
            String id=params[0];

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet;

            // For id "15" the request goes to dominio + "/restapi/index.php/tablon/15".
            httpGet = new HttpGet(dominio+"/restapi/index.php/tablon/"+id);

            httpGet.setHeader("content-type", "application/json");
            httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(
                            "USERNAME", "PASSWORD"),
                    "UTF-8", false));

            try
            {
                HttpResponse httpResponse = httpClient.execute(httpGet);

                String response= EntityUtils.toString(httpResponse.getEntity());
                // The body must be an array; each element overwrites tablon and nombre, so the
                // last one wins, and an empty array leaves both null while the result is still
                // true.
                JSONArray jsonArray=new JSONArray(response);
                JSONObject obj=new JSONObject();

                for (int i=0;i<jsonArray.length();i++)
                {
                    obj=jsonArray.getJSONObject(i);

                    // Six-field constructor that also takes regId; this response uses the
                    // capitalised keys Titulo and Descripcion.
                    tablon=new entidadTablon(
                            obj.getInt("id"),
                            obj.getString("email"),
                            obj.getString("regId"),
                            obj.getString("Titulo"),
                            obj.getString("Descripcion"),
                            obj.getInt("estado"));

                    // Nombre "A" and Apellidos "B" give "A B".
                    nombre=obj.getString("Nombre")+" "+obj.getString("Apellidos");
                }

            } catch (IOException e) {
                e.printStackTrace();
                resultado=false;
            } catch (JSONException e) {
                e.printStackTrace();
                resultado=false;
            }

            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

           // Dismissed first so the dialog closes whatever happens next.
           progressDialog.dismiss();

            if(getActivity()==null)
            {
                return;
            }
            if(!aBoolean)
            {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.errorServidor), Toast.LENGTH_SHORT).show();
                return;
            }

            // The new fragment gets the board under "tablon" and the author's name under "nombre";
            // the host decides how to show it.
            Bundle argumentos=new Bundle();
            argumentos.putParcelable("tablon",tablon);

            argumentos.putString("nombre",nombre);

            Fragment fragment=new activity_fragment_tablon();
            fragment.setArguments(argumentos);

            cambioFragment.cambioFragmentTablon(fragment);
        }
    }

    /**
     * Ad unit key passed to the banner setup in onActivityCreated.
     */
    private final String TAPPX_KEY = "/00000000/AD_UNIT_ID";

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the lifecycle to the banner; adBanner stays null when the banner layout was not
        // found.
        TAPPXAdBanner.Resume(adBanner);
    }

    @Override
    public void onPause() {
        // Paused before super.onPause, mirroring onResume, which resumes after super.
        TAPPXAdBanner.Pause(adBanner);
        super.onPause();
    }

    /**
     * Banner handle returned by the TAPPX setup and passed to Pause and Resume.
     */
    private PublisherAdView adBanner = null;

}
