/*
 * Shows a filterable list of search results, either musicians or listings received as fragment
 * arguments, and opens a detail screen when a row is tapped. The "busqueda" argument decides which
 * pair of lists drives every step. The full list (musicos or anuncios) is the source for the text
 * filter. The filtered list (fmusicos or fanuncios) is what the adapter counts and draws, and each
 * filter run replaces it. Tapping a row saves the current filtered list in aTemporal, then starts
 * a background task that fetches the full record by the row's tag and launches
 * Activity_interactiva with it. An ad banner is attached after the activity is created and is
 * paused and resumed with the fragment.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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

public class activity_fragment_resultados extends ListFragment {

	/**
	 * Set in onAttach from the host activity, which must implement this interface.
	 */
	ListenerCambioFragment listenerCambioFragment;
	/**
	 * musicos and anuncios hold the full results from the arguments and are only read by the
	 * filter, while fmusicos and fanuncios hold the rows currently shown and are swapped by
	 * publishResults.
	 */
	ArrayList<entidadMusico> musicos;
	ArrayList<entidadMusico> fmusicos;
	ArrayList<entidadAnuncio> anuncios;
	ArrayList<entidadAnuncio> fanuncios;
	TextView txtNombre, txtApellidos, txtLocalidad, txtDistancia, txtInstrumento;
	/**
	 * Filled by the background tasks from the server's JSON array and handed to the detail screen
	 * in onPostExecute.
	 */
	entidadMusico musico;
	entidadAnuncio anuncio;
	ArrayAdapter adaptador;
	/**
	 * Shared by both tasks: each onPreExecute creates a new dialog here and onPostExecute
	 * dismisses whatever dialog this field holds at that moment.
	 */
	ProgressDialog progressDialog;
	String dominio;
	BuscaMusicoWS buscaMusicoWS;
	BuscaAnuncioWS buscaAnuncioWS;
	/**
	 * 1 means musicians and any other value means listings; every method that picks a list
	 * branches on this value.
	 */
	int busqueda;
	EditText txtFiltro;
	/**
	 * Holds the filtered list saved on a row tap; when non-null, onCreateView shows it instead of
	 * the full list for the matching search type, then replaces it with a new empty list.
	 */
	ArrayList aTemporal;
	
	// TAPPX
	private final String TAPPX_KEY = "TAPPX_KEY_PLACEHOLDER"; 
	private PublisherAdView adBanner = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	
    	//Infla la vista del Fragment (Lista de resultados)
        View view = inflater.inflate(R.layout.fragment_resultados_busqueda, container, false);
        // The cast requires the host to be Activity_Principal; the domain becomes the prefix of
        // every request URL built by the tasks.
        dominio = ((Activity_Principal)getActivity()).getDominio();
        
        // Recibe el tipo de busqueda mediante un Flag: 1 -> Musicos; otro valor -> Anuncios
        busqueda = getArguments().getInt("busqueda");
        
        // Recibe los datos de los distintos músicos que han salido de la búsqueda
        musicos = getArguments().getParcelableArrayList("musicos");
        // Both fields start as the same list object, so the removal of the user's own entry below
        // is also seen through fmusicos unless aTemporal replaced it.
        fmusicos = musicos;
        //si entra mas de una vez
        if(aTemporal!=null && busqueda==1){
        	// The fragment instance outlives its view, so this restores the rows that were showing
        	// when a row was last tapped.
        	fmusicos = aTemporal;
        }

        
        // Recibe los datos de los distintos anuncios que han salido de la búsqueda
        anuncios = getArguments().getParcelableArrayList("anuncios");  
        fanuncios = anuncios;
        //si entra mas de una vez
        if(aTemporal!=null && busqueda!=1){
        	fanuncios = aTemporal;
        }
        aTemporal = new ArrayList();  

        txtFiltro = (EditText)view.findViewById(R.id.txtFiltro);
        txtFiltro.setVisibility(View.VISIBLE);
        txtFiltro.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Each change reruns the filter with the whole current text against the full list;
				// the result reaches the adapter later through publishResults.
				adaptador.getFilter().filter(txtFiltro.getText().toString());
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
				
			}
		});
        
        if(busqueda==1){
        	
        	// Drops the signed-in user's own entry, matched by the email stored in preferences.
        	// Only the first match is removed because the loop breaks. If no email is stored,
        	// equals(null) is false and nothing is removed.
        	SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Peltelor", Context.MODE_PRIVATE);
        	for (int i = 0; i < musicos.size(); i++) {
        		entidadMusico mus = musicos.get(i);
        		
        		if(mus.getEmail().equals(sharedPreferences.getString("email", null))){
        	
        			musicos.remove(i);
        			break;
        			
        		}
        	}
        	
        	// getCount and getView read fmusicos and fanuncios directly, so after filtering the
        	// rows follow those fields rather than the list passed here.
        	adaptador = new AdaptadorResultados(getActivity().getApplicationContext(), R.layout.item_resultados, fmusicos);
        	
        }
        else{
        	adaptador = new AdaptadorResultados(getActivity().getApplicationContext(), R.layout.item_resultados, fanuncios);
        	
        }
        setListAdapter(adaptador);
        return view;
    }
    
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// [*** TAPPX BANNER ***]
		adBanner = null;
	    // The container is looked up in the activity's layout, not this fragment's view; when it
	    // is absent no banner is built and adBanner stays null for onResume and onPause.
	    LinearLayout lb = (LinearLayout)getActivity().findViewById(R.id.layout_banner_busqueda);
	    if (lb != null) {
		    if(adBanner == null)
		    {
		    	adBanner = TAPPXAdBanner.ConfigureAndShowInLinearLayoutAtFirst(getActivity(), lb.getId(), adBanner, TAPPX_KEY);
		    }
		    else
		    {
		    	Log.d("tappx", "No encuentro el layout");
		    }
	    }
	    // [*** TAPPX BANNER ***]
		
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if(busqueda==1){
        	// Saved before the task starts so that a recreated view shows the same filtered rows.
        	aTemporal = fmusicos;
        	buscaMusicoWS = new BuscaMusicoWS();
        	// The tag is set in getView: the musician's email here, the listing id in the other
        	// branch.
        	buscaMusicoWS.execute(v.getTag().toString());
        }
        else{
        	aTemporal = fanuncios;
        	buscaAnuncioWS = new BuscaAnuncioWS();
        	buscaAnuncioWS.execute(v.getTag().toString());
        }
        
    }

	@Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try{
            // If the host does not implement the interface, attachment fails at once with a
            // message naming the activity.
            listenerCambioFragment = (ListenerCambioFragment)activity;

        }catch(ClassCastException ex){
            throw new ClassCastException(activity.toString() + " debe implementar ListenerCambioFragment");
        }
    }
    
	@Override
	public void onResume() {
		super.onResume();
		
		// [*** TAPPX START ***]
		TAPPXAdBanner.Resume(adBanner);
		// [*** TAPPX STOP ***]
	}



	/**
	 * The banner is paused before the superclass call; adBanner is null here when no banner
	 * container was found.
	 */
	@Override
	public void onPause() {
		// [*** TAPPX START ***]
		TAPPXAdBanner.Pause(adBanner);
		// [*** TAPPX STOP ***]
		
		super.onPause();
	}



	private class AdaptadorResultados extends ArrayAdapter implements Filterable{
        
        FiltroResultados filtro;
        
    	public AdaptadorResultados(Context context, int resource, List objects){
        	super(context, resource, objects);
        	
        }
        
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent){
    		// A fresh row is inflated for every position without reusing convertView, and the
    		// shared text view fields are overwritten on each call, so they always point at the
    		// last row built.
    		View item = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.item_resultados, null);
    		
    		
    		txtNombre = (TextView)item.findViewById(R.id.txtNombre);
    		txtApellidos = (TextView)item.findViewById(R.id.txtApellidos);
    		txtLocalidad = (TextView)item.findViewById(R.id.txtLocalidad);
    		txtDistancia = (TextView)item.findViewById(R.id.txtDistancia);
    		txtInstrumento = (TextView)item.findViewById(R.id.txtInstrumento);

    		
    		if(busqueda==1){
    			entidadMusico musico = fmusicos.get(position);
    			item.setTag(musico.getEmail());
    			txtNombre.setText(musico.getNombre());
    			txtApellidos.setText(musico.getApellidos());
    			txtLocalidad.setText(musico.getLocalidad());
    			
    			// A distance of 0 leaves the column blank; a distance of 12 shows "12 Km".
    			if(musico.getDistancia()==0){
    				txtDistancia.setText("");
    			}
    			else{
    				txtDistancia.setText(Integer.toString(musico.getDistancia()) + " Km");
    			}
    			
    			
    			StringBuilder sbInstrumentos = new StringBuilder();
    			ArrayList<String> listaInstrumentos = new ArrayList<String>();
    			listaInstrumentos.add(musico.getInstrumento());
    			listaInstrumentos.add(musico.getInstrumento2());
    			listaInstrumentos.add(musico.getInstrumento3());
    			listaInstrumentos.add(musico.getInstrumento4());
    			listaInstrumentos.add(musico.getInstrumento5());
    			
    			for (String s : listaInstrumentos) {
    				if(!s.equals("")){
    					sbInstrumentos.append(s.toString());
        				sbInstrumentos.append(", ");
    				}
    			}
    			// Empty instrument names are skipped and each kept name is followed by ", ", so
    			// cutting at the last comma drops the trailing separator. For example, "Guitarra",
    			// "Bajo", "", "", "" builds "Guitarra, Bajo, " and shows "Guitarra, Bajo".
    			txtInstrumento.setText(sbInstrumentos.toString().substring(0,sbInstrumentos.lastIndexOf(",")));
    			
    		}
    		else{
    			entidadAnuncio anuncio = fanuncios.get(position);
    			// The listing id is stored as the tag, and onListItemClick turns it back into text
    			// for the request path.
    			item.setTag(anuncio.getIdAnuncio());
    			txtNombre.setText(anuncio.getNombre());
    			txtLocalidad.setText(anuncio.getLocalidad());
    			if(anuncio.getDistance()==0){
    				txtDistancia.setText("");
    			}
    			else{
    				txtDistancia.setText(Integer.toString(anuncio.getDistance()) + " Km");
    			}
    		}

    		
    		return item;
    	}
    	
    	@Override
    	public Filter getFilter() {
    	// Created on first use and then reused, so every keystroke goes through the same Filter
    	// instance.
    	if (filtro == null) {
    	filtro = new FiltroResultados(); 
    	}
    	return filtro;
    	}
    	
    	/**
    	 * Overridden so the row count follows the list last set by publishResults instead of the
    	 * list the adapter was built with.
    	 */
    	@Override
    	public int getCount() {
    		// Cuenta sobre la lista filtrada activa
    		return busqueda==1 ? fmusicos.size() : fanuncios.size();
    	}
    	
    	private class FiltroResultados extends Filter {
    		@Override
    		protected FilterResults performFiltering(CharSequence constraint) {
    			
    			// performFiltering only reads the full lists and builds new ones; the displayed
    			// fields are changed only in publishResults.
    			FilterResults results = new FilterResults();
    			
    			//Comprobamos si se ha escrito algun caracter, normalmente el primero
    			if(constraint!=null && constraint.length()!=0)
    			{
    				//Si hay algun caracter entonces vamos a procesar el Array con los datos
    				//Antes preparamos una lista en la que vamos a ir añadiendo los resultados si estos coinciden
    				
    				if(busqueda==1){
    					ArrayList<entidadMusico> nMusicos = new ArrayList<entidadMusico>();
    					
    					// Both sides are lowercased so matching ignores case: "ana" matches "Ana"
    					// and also "Santana".
    					String cadena = constraint.toString().toLowerCase();
    					
    					for(entidadMusico m: musicos)
        				{
        					//Buscaremos por Nombre y por Apellidos
        					String n = m.getNombre().toLowerCase();
        					String a = m.getApellidos().toLowerCase();
        					
        					// A substring match on either the first name or the surnames keeps the
        					// musician.
        					if(n.contains(cadena) || a.contains(cadena))
        					{
        						nMusicos.add(m); //Si coincide se añade
        					}
        				}
    					
    					results.values = nMusicos;
    					results.count = nMusicos.size();   					
    				}
    				else{
    					ArrayList<entidadAnuncio> nAnuncios = new ArrayList<entidadAnuncio>();
        				
        				String cadena = constraint.toString().toLowerCase();
        				
        				for(entidadAnuncio a: anuncios)
        				{
        					//Buscaremos por Nombre y por Descripcion
        					String n = a.getNombre().toLowerCase();
        					String d = a.getDescripcion().toLowerCase(); 					
        					
        					// A listing is kept when its name or its description contains the
        					// text.
        					if(n.contains(cadena) || n.startsWith(cadena) || d.contains(cadena))
        					{
        						nAnuncios.add(a); //Si coincide se añade
        					}
        				}
        				
        				results.values = nAnuncios;
        				results.count = nAnuncios.size();
    				
    				}
    				
    			}
    			else
    			{
    				//Si el texto constraint es nulo o no contiene caracteres entonces copia de nuevo el Listado principal
    				if(busqueda==1){
    					// Empty or null text publishes the full list object itself, which restores
    					// every row.
    					results.values = musicos;
        				results.count = musicos.size();
    				}
    				else{
    					results.values = anuncios;
        				results.count = anuncios.size();
    				}
    				
    			}
    			
    			
    			return results;
    		}
    		
    		@Override
    		protected void publishResults(CharSequence constraint, FilterResults results) {
    			
    			//Cuando se publican los resultados se procesan de acuerdo al objeto FilterResults enviado
    			if(busqueda==1){
    				// The field is swapped before notifyDataSetChanged so the following getCount
    				// and getView calls read the new rows.
    				fmusicos = (ArrayList<entidadMusico>) results.values;
    				
    				AdaptadorResultados.this.notifyDataSetChanged();
    			}
    			else{
    				fanuncios = (ArrayList<entidadAnuncio>) results.values;
    				
    				AdaptadorResultados.this.notifyDataSetChanged();
    			}
    			
    		}
    		
    	}

    }
    
    private class BuscaAnuncioWS extends AsyncTask<String, Void, Boolean>{
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// The dialog uses the activity as context, so the task has to start while the fragment
    		// is attached. Being cancelable lets the user dismiss the dialog while the request
    		// keeps running.
    		progressDialog = new ProgressDialog(getActivity());
    		progressDialog.setMessage(getResources().getString(R.string.espere));
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.setCancelable(true);
    		
    		progressDialog.show();
    	}

		@Override
		protected Boolean doInBackground(String... params) {
			
			boolean resultado = true;
			String id = params[0];
			
			HttpClient httpClient = new DefaultHttpClient();
			// The id is appended to the path as is; id 42 requests dominio +
			// "/restapi/index.php/datosAnuncio/42".
			HttpGet httpGet = new HttpGet(dominio + "/restapi/index.php/datosAnuncio/" + id);
			
			// Sends a Basic authentication header built with UTF-8 encoding along with a JSON
			// content type.
			httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));
			httpGet.setHeader("content-type", "application/json");
			
			try {
				HttpResponse resp = httpClient.execute(httpGet);
				
				String respuesta = EntityUtils.toString(resp.getEntity());
				
				JSONArray jsonArray = new JSONArray(respuesta);
				
				// Each element overwrites anuncio, so the last element wins. An empty array leaves
				// anuncio as it was while resultado stays true.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					
					// Dates must look like "2020-01-31 18:00:00". A parse failure marks the task
					// as failed, but the loop still builds the listing with null dates.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					 Date fini = null;
					 Date ffin = null;
					try {
						fini = sdf.parse(obj.getString("fechaInicio"));
						ffin = sdf.parse(obj.getString("fechaFin"));
					} catch (ParseException e) {
						e.printStackTrace();
						resultado = false;
					}
					 
					// Coordinates are passed on as text and the distance is fixed at 0 for the
					// detail view.
					String latitud = Double.toString((obj.getDouble("latitud")));
					String longitud = Double.toString((obj.getDouble("longitud")));
					
					 
					anuncio = new entidadAnuncio(obj.getInt("idAnuncio"), 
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
							latitud,
							longitud,
							0,
							fini,
							ffin);
					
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
			// Runs after success or after any of the caught errors, closing the client's
			// connections.
			httpClient.getConnectionManager().shutdown();

			return resultado;
		}
		
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			
			// The dialog is dismissed before the attachment check, so it is closed even when the
			// fragment has lost its activity.
			progressDialog.dismiss();
			if (getActivity() == null) return;
			
			// On success the listing and domain travel to the detail screen; any failure only
			// shows a short server error message.
			if(aBoolean==true){
				Bundle bundle = new Bundle();
				bundle.putParcelable("anuncio", anuncio);
				bundle.putString("dominio", dominio);
				
				Intent i = new Intent(getActivity().getApplicationContext(), Activity_interactiva.class);
				i.putExtras(bundle);
				startActivity(i);
				getActivity().overridePendingTransition (android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			else{
				Toast.makeText(getActivity(), R.string.errorServidor, Toast.LENGTH_SHORT).show();
			}
			
		}
    }
    
    private class BuscaMusicoWS extends AsyncTask<String, Void, Boolean>{
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		progressDialog = new ProgressDialog(getActivity());
    		progressDialog.setMessage(getResources().getString(R.string.espere));
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.setCancelable(true);
    		
    		progressDialog.show();
    	}

		@Override
		protected Boolean doInBackground(String... params) {
			
			//obtenemos el idioma para mostrar el perfil (BBDD) en el idioma del movil del musico
			String Lang = "en";
			// Only es, ca, it and fr are passed through; any other language, such as "de", falls
			// back to "en".
			String local = Locale.getDefault().getLanguage();
			
			if (local.equals("es")) {
				Lang = "es";
			} else if (local.equals("ca")) {
				Lang = "ca";
			} else if (local.equals("it")) {
				Lang = "it";
			} else if (local.equals("fr")) {
				Lang = "fr";
			}
			
			boolean resultado = true;
			String email = params[0];
			
			HttpClient httpClient = new DefaultHttpClient();
			// The email and then the language code form the path, e.g. ".../datosMusicov3/" +
			// email + "/es".
			HttpGet httpGet = new HttpGet(dominio + "/restapi/index.php/datosMusicov3/" + email + "/" + Lang);
			
			httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));
			httpGet.setHeader("content-type", "application/json");
			
			try {
				HttpResponse resp = httpClient.execute(httpGet);
				
				String respuesta = EntityUtils.toString(resp.getEntity());
				
				JSONArray jsonArray = new JSONArray(respuesta);
				
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					
					// As with listings, the last array element becomes musico, and an empty array
					// leaves the previous value in place.
					musico = new entidadMusico(obj.getString("email"), 
												obj.getString("imagen"), 
												obj.getString("Nombre"),
												obj.getString("Apellidos"), 
												obj.getString("Instrumento"), 
												obj.getString("Instrumento2"), 
												obj.getString("Instrumento3"), 
												obj.getString("Instrumento4"),
												obj.getString("Instrumento5"), 
												obj.getString("Direccion"), 
												obj.getString("CP"), 
												obj.getString("Localidad"), 
												obj.getString("Provincia"),
												obj.getString("regId"));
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
			httpClient.getConnectionManager().shutdown();

			return resultado;
		}
		
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			
			progressDialog.dismiss();
			// The check comes after the dismiss so that no Intent or Toast is built without an
			// activity.
			if (getActivity() == null) return;
			
			if(aBoolean==true){
				Bundle bundle = new Bundle();
				// The listing task puts its record under "anuncio", while this one uses "musico".
				bundle.putParcelable("musico", musico);
				bundle.putString("dominio", dominio);
				
				Intent i = new Intent(getActivity().getApplicationContext(), Activity_interactiva.class);
				i.putExtras(bundle);
				startActivity(i);
				getActivity().overridePendingTransition (android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			else{
				Toast.makeText(getActivity(), R.string.errorServidor, Toast.LENGTH_SHORT).show();
			}
			
		}
    }
}
