/*
 * Shows and edits a musician's profile: personal fields, five instrument spinners and an avatar
 * image. onCreateView fills the fields from the "Peltelor" SharedPreferences and fills the
 * spinners from the local Instrumentos table. The Accept button runs TareaActualizaMusicoWS, which
 * PUTs the data as JSON and, when the server answers with a true "estado", writes the same values
 * back to the preferences and uploads the avatar file if one was chosen. onActivityResult crops a
 * picked gallery image, saves it as a JPEG in the field that upload reads, and records its Uri.
 * The host activity must be an Activity_Principal that implements ListenerCambioFragment.
 */
package com.peltelor.peltelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself so that the address, postal code, town and province fields
 * share one onClick, which opens the location dialog.
 */
public class activity_fragment_perfil_musico extends Fragment implements OnClickListener {

	Button btnAceptar, btnInstrumento, btnPerfil;
	ImageButton btnAvatar;
	EditText txtCp, txtNombre, txtApellidos, txtDireccion, txtLocalidad, txtProvincia, txtEmail;
	/**
	 * Coordinates are loaded from preferences in onCreateView and are sent and stored unchanged;
	 * they are null if never saved.
	 */
	String latitud, longitud;
	TextView etiNombre, etiApellidos, etiDireccion, 
			 etiCp, etiLocalidad, etiProvincia, etiInstrumento;
	Spinner sInstrumento, sInstrumento2, sInstrumento3, sInstrumento4, sInstrumento5;
	Geocoder geocoder;
	ProgressDialog progressDialog;
	/**
	 * Base URL from the host activity, used as the prefix for both the REST endpoint and the image
	 * upload.
	 */
	String dominio;
	/**
	 * JPEG written by onActivityResult; when it is non-null, a successful update also uploads it.
	 */
	File file;
	ImageView iconoInfo;
	/**
	 * Uri of the current avatar, taken from preferences on load or from the image picker.
	 */
	Uri foto;
	SQLiteDatabase db;
	
	ListenerCambioFragment listenerCambioFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_perfil_musico, container, false);
		// The cast requires the host to be an Activity_Principal; any other activity throws
		// ClassCastException here.
		dominio = ((Activity_Principal) getActivity()).getDominio();
		
		txtEmail = (EditText) v.findViewById(R.id.txtEmail);
		txtNombre = (EditText) v.findViewById(R.id.txtNombre);
		txtApellidos = (EditText) v.findViewById(R.id.txtApellidos);
		txtDireccion = (EditText) v.findViewById(R.id.txtDireccion);
		txtCp = (EditText) v.findViewById(R.id.txtCp);
		txtLocalidad = (EditText) v.findViewById(R.id.txtLocalidad);
		txtProvincia = (EditText) v.findViewById(R.id.txtProvincia);
		
		etiNombre =  (TextView) v.findViewById(R.id.etiNombre);
		etiApellidos =  (TextView) v.findViewById(R.id.etiApellidos);
		etiDireccion =  (TextView) v.findViewById(R.id.etiDireccion);
		etiCp =  (TextView) v.findViewById(R.id.etiCp);
		etiLocalidad =  (TextView) v.findViewById(R.id.etiLocalidad);
		etiProvincia =  (TextView) v.findViewById(R.id.etiProvincia);
		etiInstrumento = (TextView) v.findViewById(R.id.txtInstrumento); 

		
		sInstrumento = (Spinner) v.findViewById(R.id.Instrumento);
		sInstrumento2 = (Spinner) v.findViewById(R.id.Instrumento2);
		sInstrumento3 = (Spinner) v.findViewById(R.id.Instrumento3);
		sInstrumento4 = (Spinner) v.findViewById(R.id.Instrumento4);
		sInstrumento5 = (Spinner) v.findViewById(R.id.Instrumento5);
		
		
		btnAceptar = (Button) v.findViewById(R.id.btnAceptar);
		
		btnAceptar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The update runs only when both coordinates are non-empty; otherwise a toast asks
				// for the postal code.
				if((!latitud.equals(""))&&(!longitud.equals(""))){
					TareaActualizaMusicoWS actualiza = new TareaActualizaMusicoWS();
					actualiza.execute();
				} else {
					Toast toast = Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.cpRequerido), Toast.LENGTH_LONG);  														
					toast.show();
				}
			}
		});
		
		btnInstrumento = (Button) v.findViewById(R.id.btnInstrumentos);
		
		btnInstrumento.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This listener and the btnPerfil one below switch between two mirror-image views,
				// so a field added to one list must be added to the other. btnAvatar and btnPerfil
				// are assigned later in onCreateView, but these bodies only run on a click, after
				// they are set.
				btnAvatar.setVisibility(View.GONE);
				txtNombre.setVisibility(View.GONE);
				txtApellidos.setVisibility(View.GONE);
				txtDireccion.setVisibility(View.GONE);
				txtCp.setVisibility(View.GONE);
				etiNombre.setVisibility(View.GONE);
				etiApellidos.setVisibility(View.GONE);
				etiDireccion.setVisibility(View.GONE);
				etiCp.setVisibility(View.GONE);
				etiLocalidad.setVisibility(View.GONE);
				etiProvincia.setVisibility(View.GONE);
				etiInstrumento.setVisibility(View.VISIBLE);
				sInstrumento.setVisibility(View.VISIBLE);
				sInstrumento2.setVisibility(View.VISIBLE);
				sInstrumento3.setVisibility(View.VISIBLE);
				sInstrumento4.setVisibility(View.VISIBLE);
				sInstrumento5.setVisibility(View.VISIBLE);
				txtLocalidad.setVisibility(View.GONE);
				txtProvincia.setVisibility(View.GONE);
				btnAceptar.setVisibility(View.GONE);
				btnInstrumento.setVisibility(View.GONE);
				btnPerfil.setVisibility(View.VISIBLE);
			}
		});
		
		// Returns from the instrument view to the profile view and hides itself.
		btnPerfil = (Button) v.findViewById(R.id.btnPerfil);
		
		btnPerfil.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnAvatar.setVisibility(View.VISIBLE);
				txtNombre.setVisibility(View.VISIBLE);
				txtApellidos.setVisibility(View.VISIBLE);
				txtDireccion.setVisibility(View.VISIBLE);
				txtCp.setVisibility(View.VISIBLE);
				etiNombre.setVisibility(View.VISIBLE);
				etiApellidos.setVisibility(View.VISIBLE);
				etiDireccion.setVisibility(View.VISIBLE);
				etiCp.setVisibility(View.VISIBLE);
				etiLocalidad.setVisibility(View.VISIBLE);
				etiProvincia.setVisibility(View.VISIBLE);
				etiInstrumento.setVisibility(View.GONE);
				sInstrumento.setVisibility(View.GONE);
				sInstrumento2.setVisibility(View.GONE);
				sInstrumento3.setVisibility(View.GONE);
				sInstrumento4.setVisibility(View.GONE);
				sInstrumento5.setVisibility(View.GONE);
				txtLocalidad.setVisibility(View.VISIBLE);
				txtProvincia.setVisibility(View.VISIBLE);
				btnAceptar.setVisibility(View.VISIBLE);
				btnInstrumento.setVisibility(View.VISIBLE);
				btnPerfil.setVisibility(View.GONE);
			}
		});
		
		btnAvatar = (ImageButton) v.findViewById(R.id.btnAvatar);
		
		btnAvatar.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {

				// Request code 1 is the only activity request this fragment starts;
				// onActivityResult reacts to any RESULT_OK.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, 1);
			}
		});

		// Obtengo los datos de la BBDD
		DBManager manager = new DBManager(getActivity().getApplicationContext(),DBManager.DATABASE_NAME,null,DBManager.DATABASE_VERSION);
		// The database is closed once the cursor is built; the same cursor c stays in use by the
		// adapter and by the selection loops further down.
		db = manager.getReadableDatabase();

		// Cargo los datos de los instrumentos en el spinner
		Cursor c = db.rawQuery("SELECT * FROM Instrumentos ORDER BY Instrumento ASC",null);
		String[] camposCursor = new String[] {"Instrumento"};
		int[] camposLayout = new int[] { R.id.texto };
		
		// One adapter serves all five spinners. SimpleCursorAdapter needs an "_id" column, so
		// getSelectedItemId on any spinner returns the chosen row's _id, which is the value sent
		// and stored.
		SimpleCursorAdapter sca = new SimpleCursorAdapter(getActivity().getApplicationContext(),R.layout.item_spinner, c, camposCursor, camposLayout);
		
		sInstrumento.setAdapter(sca);
		sInstrumento2.setAdapter(sca);
		sInstrumento3.setAdapter(sca);
		sInstrumento4.setAdapter(sca);
		sInstrumento5.setAdapter(sca);
		
		db.close();
		
		// Obtenermos las preferencias.
		SharedPreferences preferencias=getActivity().getSharedPreferences("Peltelor",Context.MODE_PRIVATE);
		
		// Establzco los valores ya almacenados
		txtEmail.setText(preferencias.getString("email", null));
		// getString defaults to null, and setText(null) leaves the field empty on first use.
		txtNombre.setText(preferencias.getString("nombre", null));
		txtApellidos.setText(preferencias.getString("apellidos", null));
		txtDireccion.setText(preferencias.getString("direccion", null));
		
		// Obtengo las coordenadas de la ubicación
		txtDireccion.setOnClickListener(this);
		
		txtCp.setText(preferencias.getString("cp", null));
		txtCp.setOnClickListener(this);
		
		txtLocalidad.setText(preferencias.getString("localidad", null));
		txtLocalidad.setOnClickListener(this);
		
		txtProvincia.setText(preferencias.getString("provincia", null));
		txtProvincia.setOnClickListener(this);
		
		//Cargo la foto
		if(preferencias.getString("avatar", null)!=null) {
		
			try {
				// Reloads the saved avatar: it reads the EXIF orientation from the file path, then
				// centre-crops to a square without scaling, unlike the picker path, which scales
				// to 300 pixels.
				foto = Uri.parse(preferencias.getString("avatar", null));
				Bitmap fotoFinal;
				Bitmap galleryPic = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), foto);
				
				ExifInterface exif = new ExifInterface(getRealPathFromURI(this.getActivity().getApplicationContext(), foto));
				int rotacion = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				
				Matrix matrix = new Matrix();
				
				switch (rotacion) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
				break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
				break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
				break;
				default:
				break;
				}
				
				if(galleryPic.getWidth()>galleryPic.getHeight()) {
					// Landscape example: 4000x3000 gives x = 2000 - 1500 = 500 and a 3000x3000
					// square taken from the middle, rotated by the matrix.
					fotoFinal = Bitmap.createBitmap(galleryPic, (galleryPic.getWidth()/2)-(galleryPic.getHeight()/2), 0, galleryPic.getHeight(), galleryPic.getHeight(), matrix, false);
					} else if (galleryPic.getWidth()<galleryPic.getHeight()) {
						fotoFinal = Bitmap.createBitmap(galleryPic, 0, (galleryPic.getHeight()/2)-(galleryPic.getWidth()/2), galleryPic.getWidth(), galleryPic.getWidth(), matrix, false);
					} else {
						// A square image is used as it is, so the EXIF rotation is not applied in
						// this case.
						fotoFinal = galleryPic;
					}
		        	// Establesco el mapa de bits en la imagen
		        	btnAvatar.setImageBitmap(fotoFinal);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Selecciono en cada spinner el instrumento guardado.
		c.moveToFirst();
		// Finds the row whose _id equals the saved id and selects its position; the default is 1
		// when nothing was saved. If no row matches, the spinner keeps position 0.
		while(c.isAfterLast()==false){
			if((int) c.getLong(c.getColumnIndex("_id"))==preferencias.getInt("instrumento", 1)){
				sInstrumento.setSelection(c.getPosition());
			}
			c.moveToNext();
		}	

		// The same search for the second spinner, using key instrumento2; the three loops below
		// follow the same pattern.
		c.moveToFirst();
		while(c.isAfterLast()==false){
			if((int) c.getLong(c.getColumnIndex("_id"))==preferencias.getInt("instrumento2", 1)){
				sInstrumento2.setSelection(c.getPosition());
			}
			c.moveToNext();
		}	

		c.moveToFirst();
		while(c.isAfterLast()==false){
			if((int) c.getLong(c.getColumnIndex("_id"))==preferencias.getInt("instrumento3", 1)){
				sInstrumento3.setSelection(c.getPosition());
			}
			c.moveToNext();
		}	

		c.moveToFirst();
		while(c.isAfterLast()==false){
			if((int) c.getLong(c.getColumnIndex("_id"))==preferencias.getInt("instrumento4", 1)){
				sInstrumento4.setSelection(c.getPosition());
			}
			c.moveToNext();
		}	
		
		c.moveToFirst();
		while(c.isAfterLast()==false){
			if((int) c.getLong(c.getColumnIndex("_id"))==preferencias.getInt("instrumento5", 1)){
				sInstrumento5.setSelection(c.getPosition());
			}
			c.moveToNext();
		}	

		// Read after the listeners are installed, but the Accept listener only reads these values
		// when clicked.
		latitud = preferencias.getString("latitud", null);
		longitud = preferencias.getString("longitud", null);
		
		iconoInfo = (ImageView) v.findViewById(R.id.iconoInfo);
		
		iconoInfo.setOnClickListener(new OnClickListener() {
			
			
			public void onClick(View v) {
				// The centred toast explains the address requirement.
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.textDireccion), Toast.LENGTH_LONG);                            
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
 				});
		
		return v;
	}
	
	/**
	 * Queries MediaStore for the DATA column of a content Uri and returns the file-system path
	 * that ExifInterface needs. The cursor is closed in finally, even on return.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		  Cursor cursor = null;
		  try { 
		    String[] proj = { MediaStore.Images.Media.DATA };
		    cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    return cursor.getString(column_index);
		  } finally {
		    if (cursor != null) {
		      cursor.close();
		    }
		  }
	}
	
	// Realizo la llamada al servicio web creando un tarea asíncrona
	private class TareaActualizaMusicoWS extends AsyncTask<String,Integer,Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			
			// Starts true; it becomes false when the server sends a false "estado", when the
			// upload fails, or when any exception occurs.
			boolean resul = true;
			// Crea el hhtpclient
			HttpClient httpClient = new DefaultHttpClient();
						
			// The PUT body is JSON, and the header from BasicScheme.authenticate carries Basic
			// credentials encoded in UTF-8, non-proxy.
			HttpPut put = new HttpPut(dominio+"/restapi/index.php/musicosv2");
			put.setHeader("content-type", "application/json");
			
			put.addHeader(BasicScheme.authenticate(
		            new UsernamePasswordCredentials("API_USER", "API_PASSWORD"),
		            "UTF-8", false));
			
			try {
				// Preparo el JSON para llamar al servicio REST
				JSONObject dato = new JSONObject();
				dato.put("email", txtEmail.getText().toString());
				// Re-reads the UTF-8 bytes as ISO-8859-1, so each byte becomes one character; "ñ"
				// (two bytes) is sent as two characters. The same is done for apellidos,
				// direccion, localidad and provincia, but not for email or cp.
				dato.put("nombre", new String(txtNombre.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));
				dato.put("apellidos", new String(txtApellidos.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));
				// These values are Instrumentos _id values, because all spinners share the cursor
				// adapter.
				dato.put("instrumento", sInstrumento.getSelectedItemId());
				dato.put("instrumento2", sInstrumento2.getSelectedItemId());
				dato.put("instrumento3", sInstrumento3.getSelectedItemId());
				dato.put("instrumento4", sInstrumento4.getSelectedItemId());
				dato.put("instrumento5", sInstrumento5.getSelectedItemId());
				dato.put("direccion", new String(txtDireccion.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));
				dato.put("cp", txtCp.getText().toString());
				dato.put("localidad", new String(txtLocalidad.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));
				dato.put("provincia", new String(txtProvincia.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));
				dato.put("latitud", latitud);
				dato.put("longitud", longitud);
				
				//Se asigna al servicio rest
				StringEntity entity;
				entity = new StringEntity(dato.toString());
				put.setEntity(entity);

				HttpResponse httpResponse = httpClient.execute(put);

				// The reply must be JSON with a boolean "estado". A non-JSON body or a missing key
				// throws, which the outer catch turns into false.
				String resp = EntityUtils.toString(httpResponse.getEntity());

				//Convierte el String en JSON para recuperar el estado
				JSONObject respJSON = new JSONObject(resp);
				
				// Si ha habido algún fallo
				if (!respJSON.getBoolean("estado")) {
					resul = false;
				} else {
					//Obtengo las preferencias y las edito.
					SharedPreferences preferencias=txtNombre.getContext().getSharedPreferences("Peltelor",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferencias.edit();
					
					// Almaceno el valor escrito en cada uno de los EditText
					editor.putString("email", txtEmail.getText().toString());
					editor.putString("nombre", txtNombre.getText().toString());
					editor.putString("apellidos", txtApellidos.getText().toString());
					// The long _id is narrowed to int to match the getInt reads in onCreateView.
					editor.putInt("instrumento",(int) sInstrumento.getSelectedItemId());
					editor.putInt("instrumento2",(int) sInstrumento2.getSelectedItemId());
					editor.putInt("instrumento3",(int) sInstrumento3.getSelectedItemId());
					editor.putInt("instrumento4",(int) sInstrumento4.getSelectedItemId());
					editor.putInt("instrumento5",(int) sInstrumento5.getSelectedItemId());
					editor.putString("direccion", txtDireccion.getText().toString());
					editor.putString("cp", txtCp.getText().toString());
					editor.putString("localidad", txtLocalidad.getText().toString());
					editor.putString("provincia", txtProvincia.getText().toString());
					editor.putString("latitud", latitud);
					editor.putString("longitud", longitud);
					try {
					// Sólo hay foto que subir si se ha elegido una nueva
					if (file != null) {
						String  fichero = file.getAbsolutePath();
						uploadFile(fichero);
					}
					} catch (Exception e) {
						// A failed upload clears the stored avatar and marks the task failed, but
						// the other edited values are still committed below.
						editor.putString("avatar",null);
						Log.e("WS Put Error", "No se encuentra la foto a subir");
						resul = false;
					}
					//Una vez hemos modificado los datos guardo las preferencias.
					editor.commit();
				}
				
			} catch (Exception ex) {
				// String.valueOf avoids a null argument when the exception has no message.
				Log.e("Error! ServicioRest", String.valueOf(ex.getMessage()));
				resul=false;
			}
			
			return resul;
		}
		
		
		
		// Visualiza un diálogo mientras se está procesando la información
		public void onPreExecute() {
			super.onPreExecute();
			
			// Muestro el diálogo de espera
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.actPerfil));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
			
		}
		
		protected void onPostExecute(Boolean result) {
			// Si ya no estamos en la actividad no hay nada que mostrar
			if (getActivity() == null) return;
			// Eliminamos el dialo de progreso y volvemos al fragment principal.
			progressDialog.dismiss();
			if(result==true) {
				// Pops every back-stack entry down to and including the one named "funciones",
				// then restores tab navigation in the action bar.
				getActivity().getSupportFragmentManager().popBackStack("funciones", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				((ActionBarActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			} else {
				// All failure causes (server refusal, upload, network or parse errors) share this
				// one error message.
				Toast toast = Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.errorServidor), Toast.LENGTH_LONG);
				toast.show();
			}
		}
		
		
	}
	

	private Uri getUriFromPath(String filePath) {
	   Uri photoUri = MediaStore.Images.Media.getContentUri("external");
	   // Busco el ID de la imagen con esa ruta
	   String[] projection = { MediaStore.Images.Media._ID };
	   Cursor cursor = getActivity().getContentResolver().query(photoUri,
	       projection,
	       MediaStore.Images.Media.DATA + " LIKE ?",
	       new String[] { filePath }, null);
	   cursor.moveToFirst();

	   // Extract the ID value from the Cursor
	   int columnIndex = cursor.getColumnIndex((projection[0]));
	   long id = cursor.getLong(columnIndex);

	   cursor.close();

	   return Uri.parse(photoUri.toString() + "/" + id);
	} 
	
	/**
	 * Handles the gallery pick: it builds a rotated 300x300 centre crop for display and upload,
	 * writes it to a JPEG, and saves the source Uri.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 

		 Bitmap selectedImage;
		 
		 Bitmap fotoFinal = null;
		
		        // Any other result code leaves the image, file and preferences unchanged.
		        if(resultCode == Activity.RESULT_OK){
		        	
		        	foto = imageReturnedIntent.getData();
		        	
		        	try {
		        		selectedImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), foto);
		        		
		        		ExifInterface exif = new ExifInterface(getRealPathFromURI(this.getActivity().getApplicationContext(), foto));
		        		int rotacion = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		        		Matrix matrix = new Matrix();
		        		
		        		switch (rotacion) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							matrix.postRotate(90);
						break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							matrix.postRotate(180);
						break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							matrix.postRotate(270);
						break;
						default:
						break;
						}
		        		
		        		if(selectedImage.getWidth()>selectedImage.getHeight()) {
		        			// Rotation is applied first, then scaling. Example: 4000x3000 gives
		        			// scale 300/3000 = 0.1 and a crop at x = 500 of 3000x3000, so the
		        			// output is 300x300.
		        			matrix.postScale(300.0F/selectedImage.getHeight(), 300.0F/selectedImage.getHeight());
		        			fotoFinal = Bitmap.createBitmap(selectedImage, (selectedImage.getWidth()/2)-(selectedImage.getHeight()/2), 0, selectedImage.getHeight(), selectedImage.getHeight(), matrix, false);
		        		} else if (selectedImage.getWidth()<selectedImage.getHeight()) {
		        			matrix.postScale(300.0F/selectedImage.getWidth(), 300.0F/selectedImage.getWidth());
		        			fotoFinal = Bitmap.createBitmap(selectedImage, 0, (selectedImage.getHeight()/2)-(selectedImage.getWidth()/2), selectedImage.getWidth(), selectedImage.getWidth(), matrix, false);
		        		} else {
		        			// A square image is scaled by its side; width and height are equal, so
		        			// the crop is the whole image.
		        			matrix.postScale(300.0F/selectedImage.getHeight(), 300.0F/selectedImage.getHeight());
		        			fotoFinal = Bitmap.createBitmap(selectedImage, 0, 0, selectedImage.getWidth(), selectedImage.getWidth(), matrix, false);
		        		}
		        		
			        	// Establesco el mapa de bits en la imagen
			        	btnAvatar.setImageBitmap(fotoFinal);
					} catch (IOException e) {
						// Returning here skips the file write, so file keeps any earlier value.
						e.printStackTrace();
						// Sin imagen no hay nada que guardar
						return;
					}
		        	
		        	// Creo un fichero para almacenar la imagen y poder transferirla
		        	// al servidor
		        	String root = Environment.getExternalStorageDirectory().toString();
		        	// A fixed folder on external storage; mkdirs does nothing if the folder
		        	// already exists.
		        	File myDir = new File(root + "/Peltelor");    
		        	myDir.mkdirs();
		        	String[] n = txtEmail.getText().toString().split("@");
		        	
		            String fname = "Avatar-"+ n[0] +".jpg";
		            file = new File (myDir, fname);
		            // Any earlier avatar with the same name is removed before writing.
		            if (file.exists ()) file.delete (); 
		            try {
		                FileOutputStream out = new FileOutputStream(file);
		                try {
		                    // JPEG quality 50. The stream is closed in finally; a write failure is
		                    // only logged, and file stays set.
		                    fotoFinal.compress(Bitmap.CompressFormat.JPEG, 50, out);
		                    out.flush();
		                } finally {
		                    out.close();
		                }
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		            SharedPreferences preferencias=getActivity().getSharedPreferences("Peltelor",Context.MODE_PRIVATE);
		            SharedPreferences.Editor editor = preferencias.edit();
		            // Stores the picked gallery Uri, not the cropped file, so onCreateView crops
		            // the original again on the next load.
		            editor.putString("avatar", foto.toString());
					editor.commit();
		        }
	}

	// Fragment emergente para comprobar la ubicación.
	public void onClick(View v) {
		
		// Shared handler for the four location fields; the dialog is shown without a tag.
		DialogoUbicacion dialogoUbicacion = new DialogoUbicacion();
		dialogoUbicacion.show(getActivity().getSupportFragmentManager(),null);
	}
	
	// Obtengo el listener de la actividad.
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
        try {
            // Fails fast on attach when the host does not implement the listener, with a message
            // naming the activity.
            listenerCambioFragment = (ListenerCambioFragment) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " debe implementar ListenerCambioFragment");
        }
	}
	
	// Sube el fichero indicado al servidor
	public void uploadFile(String filename){
	    try{
	        // Opening the stream first makes a missing file fail before the uploader is built; the
	        // uploader gets the upload URL, a fixed parameter string and the path.
	        FileInputStream fis= new FileInputStream(filename);
	        HttpFileUploader htfu= new HttpFileUploader(dominio+"/imagesM/upload.php","noparamshere",filename);
	        htfu.doStart(fis);
	    }catch(FileNotFoundException e)
	    {
	        // El que la llama quita el avatar e informa del fallo
	        throw new RuntimeException(e);
	    }
	}
}
