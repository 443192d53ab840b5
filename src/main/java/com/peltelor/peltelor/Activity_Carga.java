package com.peltelor.peltelor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Carga extends ActionBarActivity {

	public static final String dominio = "http://www.app-server.example";
	String email;
	// Instanciamos la actionbar
	ActionBar actionBar;

	// Instanciamos el intent
	Intent intent;

	// Instanciamos las tareas asincronas (tareas de carga)
	TareaCargaAnunciosWS cargaAnunciosWS;
	TareaCargaInstrumentosWS cargaInstrumentosWS;
	TareaCargaPreferenciasWS cargaPreferenciasWS;

	// Instanciamos el temoprizador y la tarea del temporizador
	Timer timer;
	TimerTask timerTask;

	MediaPlayer mediaPlayer;

	// Instanciamos lalibrería de preferencias compartidas
	SharedPreferences preferencias;

	// Instanciamos la base de datos
	SQLiteDatabase db;

//-----------------------------------------------------------------------------------------------------------------------------------------------------
//METODO ONCREATE
//-----------------------------------------------------------------------------------------------------------------------------------------------------
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carga);

		// Obtenemos el email a partir de la primera cuenta de Google del usuario
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		// Sin cuenta de Google no hay email con el que identificar al musico
		if (accounts.length == 0) {
			Toast.makeText(this, R.string.sinCuenta, Toast.LENGTH_LONG).show();
			finish();
			// Returning here keeps the timer from being scheduled. The load tasks build their URLs
			// from email, which stays null on this path.
			return;
		}
		Account account = accounts[0];
		email = account.name.toString();
		
		// Escondemos la actionbar
		actionBar = getSupportActionBar();
		actionBar.hide();
				
		timer = new Timer();
		timerTask = new TimerTask()
		{
			// The Handler is built when this TimerTask is constructed inside onCreate, so it is
			// tied to the main thread. run() fires on the Timer's own thread, and posting through
			// this Handler moves the loads and activity changes back onto the main thread.
			final Handler handler = new Handler();
			@Override
			public void run()
			{
				handler.post(new Runnable(){			
					@Override
					public void run(){
						//Creamos el objeto task y lanzamos la tarea asincrona que carga la tabla de Instrumentos
		     			 cargaInstrumentosWS = new TareaCargaInstrumentosWS();
				    	 // The instrument table is refreshed on every launch, whether or not the
				    	 // musician is registered.
				    	 cargaInstrumentosWS.execute();     

				    	 //Inicializa la libreria de preferencias compartidas
				    	 preferencias = getSharedPreferences("Peltelor", MODE_PRIVATE);
				    	 // Only TareaCargaPreferenciasWS writes "nombre", so a null value means no
				    	 // musician has been stored on this device yet.
				    	 String nombre = preferencias.getString("nombre",null);
				    	 
				    	 //Si no hay registro cargamos la tabla anuncios ya que abre registro y pasa a carga preferencias para abrir la actividad principal
				    	 if (nombre == null) {

				    		//Creamos el objeto task y lanzamos la tarea asincrona que carga la tabla de Anuncios
					    	cargaAnunciosWS = new TareaCargaAnunciosWS();
					    	cargaAnunciosWS.execute();	   
					    	
					    	//Creamos el objeto task que carga preferencias del mysql y pasa directamente a la actividad principal si las encuentra pasando previamente por las preferencias compartidas
						    cargaPreferenciasWS = new TareaCargaPreferenciasWS();
						    // When there is no local registration, this task alone decides whether
						    // to go to principal or registro.
						    cargaPreferenciasWS.execute();					    		 
				    	 }
				    	 // Si hay registro directamente abrirá la actividad principal
				    	 else {
				    		 	intent = new Intent(Activity_Carga.this, Activity_Principal.class);
				    		 	// The activity is finished before the next one starts, so back
				    		 	// from principal does not return to this loading screen.
				    		 	finish();
								overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
								startActivity(intent);
				    	 }					
					}
				});
			}
		};
		// The loads start only after a 3000 ms delay. Cancelling the timer before then, on back or
		// destroy, means none of them run.
		timer.schedule(timerTask, 3000);
	}

//-----------------------------------------------------------------------------------------------------------------------------------------------------    	
//SI SE PULSA EL BOTON BACK SE CIERRA LA APP
//-----------------------------------------------------------------------------------------------------------------------------------------------------	
    @Override
	public void onBackPressed() {    	
		// Cancelling stops the pending 3 s task, and purge drops it from the timer's queue before
		// the activity closes.
		timer.cancel();
		timer.purge();
	    //otorgo la funcionalidad del boton atras
	    super.onBackPressed();
	}  

	@Override
	protected void onDestroy() {
		// Si la actividad se destruye antes de los 3 s, sus cargas no deben lanzarse
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

//-----------------------------------------------------------------------------------------------------------------------------------------------------    
//TAREA ASINCRONA - COMUNICACION CON EL WEB SERVICE PARA RECIBIR EL ARRAY DE DATOS DE LOS INSTRUMENTOS
//-----------------------------------------------------------------------------------------------------------------------------------------------------
private class TareaCargaInstrumentosWS extends AsyncTask<String,Integer,Boolean> {
	    protected Boolean doInBackground(String... params) {     
            boolean resul = true;
            //Crea un cliente de http
            HttpClient httpClient = new DefaultHttpClient();                	
            //Llama al WS. Para recuperar los instrumentos no se pasa ningun parametro
            HttpGet get = new HttpGet(dominio + "/restapi/index.php/instrumentos");            
		    //Ponemos la cabeceras
            get.setHeader("content-type", "application/json");
            //Credencial de acceso al servicio web
            get.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("WS_USER", "WS_PASSWORD"),"UTF-8", false));
            
            //Obtiene una instancia del objeto DBManager
            DBManager mdb = new DBManager(Activity_Carga.this, DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION);
            db = mdb.getWritableDatabase();
            
            //Determina el número de instrumentos que hay en el movil
            int modelosmovil = 0;
            // The table is reloaded only when the row count differs from the server's. With equal
            // counts, the local rows are kept even if the server's names have changed.
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM Instrumentos",null);
            if(c.moveToFirst()){
            	modelosmovil = c.getInt(0);
            }
            c.close();
          
            //Y ahora toma la respuesta el Web Service            
            try 
            {
            	//Se ejecuta la llamada al servicio web
            	HttpResponse respuesta = httpClient.execute(get);
                //Recibe una respuesta json
                String respStr = EntityUtils.toString(respuesta.getEntity());
                //Pasa el string json a array de json
                JSONArray respJSON = new JSONArray(respStr);
                
                //Si el numero de instrumentos del servidor no coincide con el del movil se recarga la tabla
            	if (respJSON.length() != modelosmovil)
            	{
            		//Borra la tabla Instrumentos y la vuelve a crear
            		db.execSQL("DROP TABLE IF EXISTS Instrumentos");
					db.execSQL("CREATE TABLE Instrumentos (_id integer primary key autoincrement, Instrumento text not null, Instrumento_en text not null, Instrumento_es text not null, Instrumento_ca text not null, Instrumento_it text not null, Instrumento_fr text not null)");
					
            		//Bucle que recorre el JsonArray que ha retornado el servicio web recogiendo los objetos Json uno a uno y pasando el _id (idLocal) y los nombres del instrumento en cada idioma
				    for (int i=0; i<respJSON.length(); i++)
				    { 
				        JSONObject obj = respJSON.getJSONObject(i);
				        //Campos locales
				        int idLocal =  obj.getInt("idInstrumento");
				        String Instrumento = obj.getString("Instrumento");
				        String Instrumento_en = obj.getString("Instrumento_en");
				        String Instrumento_es = obj.getString("Instrumento_es");
				        String Instrumento_ca = obj.getString("Instrumento_ca");
				        String Instrumento_it = obj.getString("Instrumento_it");
				        String Instrumento_fr = obj.getString("Instrumento_fr");
				        
				        //Crea un objeto Instrumentos que es el que vamos a insertar en la BD 
				        ContentValues ins = new ContentValues();
				        // _id takes the server's idInstrumento instead of an autoincrement value,
				        // so local ids match the server's ids.
				        ins.put("_id", idLocal);
				        ins.put("Instrumento", Instrumento);
				        ins.put("Instrumento_en", Instrumento_en);
				        ins.put("Instrumento_es", Instrumento_es);
				        ins.put("Instrumento_ca", Instrumento_ca);
				        ins.put("Instrumento_it", Instrumento_it);
				        ins.put("Instrumento_fr", Instrumento_fr);    
				        //Inserta el objeto Instrumentos en la BD de SQLite local
				        db.insert("Instrumentos", null, ins);				        
				    }  
            	}         	            
            } catch(Exception ex) {
            	// Any failure, including one partway through the loop after the DROP, returns
            	// false and keeps the rows already inserted. For example, if the server has 40 and
            	// the failure comes after 25 rows, the local count is 25 and differs from 40, so
            	// the next launch reloads the table.
            	resul = false;
            }            		    
		    db.close();
		    return resul;
	    }
}

//-----------------------------------------------------------------------------------------------------------------------------------------------------    
//TAREA ASINCRONA - COMUNICACION CON EL WEB SERVICE PARA RECIBIR EL ARRAY DE DATOS DE LOS ANUNCIOS
//-----------------------------------------------------------------------------------------------------------------------------------------------------
private class TareaCargaAnunciosWS extends AsyncTask<String,Integer,Boolean> {
	 	protected Boolean doInBackground(String... params) {	 		
	 		boolean result = true;
            //Crea un cliente de http
            HttpClient httpClient = new DefaultHttpClient();                	
            //Llama al WS pasando como parametro el email del usuario
            HttpGet get = new HttpGet(dominio + "/restapi/index.php/anuncios/" + email.toString());            
            //Credencial de acceso al servicio web
            get.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("WS_USER", "WS_PASSWORD"),"UTF-8", false));
	        //Ponemos la cabecera
		    get.setHeader("content-type", "application/json");
            
            //Obtiene una instancia del objeto DBManager
            DBManager mdb = new DBManager(Activity_Carga.this, DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION);
            db = mdb.getWritableDatabase();
      
            //Y ahora toma la respuesta el Web Service
            try 
            {
            	int anuncios = 0;
            	//Se ejecuta la llamada al servicio web
                HttpResponse respuesta = httpClient.execute(get);
                //Recibe una respuesta json
                String respStr = EntityUtils.toString(respuesta.getEntity());
                //Pasa el string json a array de json
                JSONArray respJSON = new JSONArray(respStr);               
                //Bucle que recorre el JsonArray que ha retornado el servicio web recogiendo los objetos Json uno a uno y pasando los campos idAnuncio, Nombre, fechaInicio y fechaFin
			    for (int i=0; i<respJSON.length(); i++)
			    { 
			    	//Anotamos que ha habido registros
			    	anuncios++;
			        JSONObject obj = respJSON.getJSONObject(i);

			        //Campos del objeto JSON
			        ContentValues ins = new ContentValues();
			        ins.put("idAnuncio", obj.getInt("idAnuncio"));
			        ins.put("nombre", obj.getString("Nombre"));
			        ins.put("fechaInicio", obj.getString("fechaInicio"));
			        ins.put("fechaFin", obj.getString("fechaFin"));
			        
			        // Rows are appended without clearing the table first. SQLiteDatabase.insert
			        // returns -1 on a constraint failure instead of throwing, so a rejected row
			        // does not stop the loop.
			        db.insert("Anuncios", null, ins);				        
			    }               
			    // After the loop, anuncios equals respJSON.length(). The "gracia" flag is only
			    // ever set to "si" here and is never cleared.
			    if (anuncios > 0) {
			    	//Anota en preferencias compartidas que ha habido al menos un anuncio
			    	SharedPreferences gracias = getSharedPreferences("Peltelor",MODE_PRIVATE);
			    	SharedPreferences.Editor editor = gracias.edit();
			    	String valor_gracia = "si";
			    	editor.putString("gracia", valor_gracia);			    	
					editor.commit();
			    }
            } catch (IOException e) {
			// Network and JSON errors are only logged. The result stays true whatever happens.
			e.printStackTrace();
            } catch (JSONException e) {
            	e.printStackTrace();
            }     
            db.close();
            return result;
	    }	 	
}

//-----------------------------------------------------------------------------------------------------------------------------------------------------    
//TAREA ASINCRONA QUE LLAMA AL WEB SERVICE PARA LA CARGA DE LAS PREFERENCIAS DEL MUSICO
//-----------------------------------------------------------------------------------------------------------------------------------------------------
private class TareaCargaPreferenciasWS extends AsyncTask<Integer,Integer,Boolean> {

	 	/**
	 	 * The Boolean has three states. True means the musician was found and saved, false means
	 	 * an empty array or a malformed response, and null means a network failure. onPostExecute
	 	 * picks principal, registro or closing from these.
	 	 */
	 	protected Boolean doInBackground(Integer... params) {
	 		//Inicializa la variable a false
	 		Boolean result = false;
	 	    //Crea un cliente de HTTP
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        
	        //Llama al WS pasando como parametro el email del usuario
	        HttpGet get = new HttpGet(dominio + "/restapi/index.php/musico/" + email.toString());

	        //Credencial de acceso al servicio web
	        get.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("WS_USER", "WS_PASSWORD"),"UTF-8", false));
	        
	        //Ponemos la cabecera
		    get.setHeader("content-type", "application/json");
		        
		    //Y ahora toma la respuesta el Web Service
		    try
		    {
		    	//Se ejecuta la llamada al servicio web
	            HttpResponse respuesta = httpClient.execute(get);
	            //Recibe una respuesta json
	            String respStr = EntityUtils.toString(respuesta.getEntity());
	            
	            //Pasa el string json a array de json
	            JSONArray respJSON = new JSONArray(respStr);
	            
	            //En caso de que la respuesta JSON no sea vacia es que hay registro
	            if(respJSON.length()>0)
	        	{
	            	//Obtenemos las preferencias compartidas con el modo privado (solo accedibles desde nuestra app)
				    SharedPreferences registro = getSharedPreferences("Peltelor",MODE_PRIVATE);
				    //Abrimos la accion de edición de prferencias
				    SharedPreferences.Editor editor = registro.edit();
	            	//Bucle que recorre el JsonArray que ha retornado el servicio web recogiendo los objetos Json uno a uno y guardando en preferencias los datos del musico
				    for (int i=0; i<respJSON.length(); i++)
				    { 
				        // If a JSON read fails here, commit is never reached, so no partial
				        // musician data is saved and the result stays false.
				        JSONObject obj = respJSON.getJSONObject(i);

				        //Obtiene las coordenadas
				        // Obtenemos la latitud de los datos json
				    	double coordi = obj.getDouble("latitud");  
				        //Obtenemos la longitud de los datos json
				    	double coordj = obj.getDouble("longitud");	
	                    
				        // When the array has several objects, each one overwrites the same keys,
				        // so the last object's values are the ones kept.
				        editor.putString("email", obj.getString("email"));
				        editor.putString("nombre", obj.getString("Nombre"));
				        editor.putString("apellidos", obj.getString("Apellidos"));
				        editor.putInt("instrumento", obj.getInt("Instrumento"));
				        editor.putInt("instrumento2", obj.getInt("Instrumento2"));
                        editor.putInt("instrumento3", obj.getInt("Instrumento3"));
                        editor.putInt("instrumento4", obj.getInt("Instrumento4"));
                        editor.putInt("instrumento5", obj.getInt("Instrumento5"));
				        editor.putString("direccion", obj.getString("Direccion"));
				        editor.putString("cp", obj.getString("CP"));
				        editor.putString("localidad", obj.getString("Localidad"));				                
				        editor.putString("provincia", obj.getString("Provincia"));
				        //Coordenadas
				        editor.putString("latitud", Double.toString(coordi));
				        editor.putString("longitud", Double.toString(coordj));
				    }				    
				    //Aplicamos los cambios de la edición
				    editor.commit();
	                
				    //Si llega aquí es que la inserción ha sido correcta por lo que la respuesta es true
	                result=true;
	        	}
				          
            } catch (IOException e) {
            	//En caso de fallo de red no se sabe si el musico esta registrado: null (ni principal ni registro)
            	result = null;
            } catch (JSONException e) {
            	//El parametro equivalente a false se lo aplico en la declaración arriba
            	e.printStackTrace();
            }         
            return result;
	    }
	  
	   /* Después de ejecutada la tarea, si es correcta inicia la actividad principal, en caso contrario la actividad de registro*/
	    @Override
		public void onPostExecute(Boolean result) {
	    	// Null must be tested before the else-if, because unboxing a null Boolean in that test
	    	// would throw.
	    	if (result == null) {
	    		Toast.makeText(Activity_Carga.this, R.string.errorServidor, Toast.LENGTH_LONG).show();
	    		// With no server answer, the app closes rather than guessing between principal and
	    		// registro.
	    		finish();
	    	}
	    	else if (result) {
				 //Declara un intent para llamar a la siguiente actividad que es la activity_principal
		         intent = new Intent(Activity_Carga.this, Activity_Principal.class);
		         finish();
		         overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		         startActivity(intent);
	    	}
	    	else {
		    	 // A malformed response is treated the same as an unregistered musician and leads
		    	 // to registro.
		    	 intent = new Intent(Activity_Carga.this, Activity_Registro.class);
		         finish();
				 overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		         startActivity(intent);	 
	    	}
	    }	    
	}
}
