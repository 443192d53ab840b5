/*
 * Shows a form for creating or editing an offer tied to an ad, with a square photo, title, price
 * and description. onCreateView reads the server base address from Activity_Principal and the ad
 * id from the arguments. If an "oferta" parcelable is present, it fills the fields, loads the
 * current photo in the background and switches to edit mode. Picking a gallery image crops it to a
 * 300-pixel square and saves it as a JPEG on external storage, held in the file field. The accept
 * button then runs a POST task for a new offer or a PUT task for an existing one. These send the
 * fields as JSON, rename and upload the saved JPEG under the offer id, write the title to the
 * local Ofertas table, and pop the fragment off the back stack when they report success.
 */
package com.peltelor.peltelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosted by Activity_Principal, whose getDominio supplies the base URL for every request,
 * image download and upload made here.
 */
public class activity_fragment_perfil_oferta extends Fragment
{
    ImageButton btnImagen;
    EditText txtNombre,txtPrecio, txtDescripcion;
    Button btnAceptar;
    ProgressDialog progressDialog;
    entidadOferta oferta;
    /**
     * Photo downloaded by CargaImagen off the UI thread and read back in its onPostExecute; it
     * stays null when the download or decode fails.
     */
    Bitmap bmImagen;
    CargaImagen cargaImagen;
    String idAnuncio;
    /**
     * 1 means create (POST via InsertaOfertaWS) and 2 means edit (PUT via ActualizaOfertaWS); it
     * becomes 2 only when an offer arrives in the arguments.
     */
    int accion=1;
    DBManager dbManager;
    SQLiteDatabase db;
    /**
     * JPEG written by onActivityResult for the last picked photo; it is null until a photo is
     * picked, and is renamed to the offer id before upload.
     */
    File file;
    Uri foto;
    /**
     * Server base URL; image paths and REST endpoints are built by appending to it.
     */
    String dominio;
    InsertaOfertaWS insertaOferta;
    ActualizaOfertaWS actualizaOferta;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.fragment_perfil_oferta, container, false);

        dominio=((Activity_Principal) getActivity()).getDominio();
        // Ad id the offer belongs to; it is sent in the POST body and stored in the local row for
        // new offers.
        idAnuncio=getArguments().getString("idAnuncio");

        btnImagen=(ImageButton) view.findViewById(R.id.btnAvatar);
        btnImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fotoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                fotoPickerIntent.setType("image/*");
                // Request code 1 is the one onActivityResult checks before processing the pick.
                startActivityForResult(fotoPickerIntent, 1);
            }
        });
        txtNombre=(EditText) view.findViewById(R.id.txtNombreOferta);
        txtPrecio=(EditText) view.findViewById(R.id.txtPrecio);
        txtDescripcion=(EditText) view.findViewById(R.id.txtDescripcionOferta);
        btnAceptar=(Button) view.findViewById(R.id.btnAceptar);

        try
        {
            // Any exception while reading the parcelable is caught below, and the form stays in
            // create mode with empty fields.
            oferta = getArguments().getParcelable("oferta");
            if(oferta!=null)
            {
                cargaImagen=new CargaImagen();
                // The existing photo is looked up by offer id, e.g. offer 57 loads dominio +
                // "/imagesO/57.jpg", the same file name the save tasks give the upload.
                cargaImagen.execute(dominio+"/imagesO/"+Integer.toString(oferta.getIdOferta())+".jpg");
                txtNombre.setText(oferta.getTitulo());
                txtPrecio.setText(Double.toString(oferta.getPrecio()));
                txtDescripcion.setText(oferta.getDescripcion());
                accion=2;//modificación
            }
        }
        catch(Exception e)
        {
            Log.d("Oferta","No hay oferta. Es una oferta nueva");
        }

        // accion is read at click time, so the mode set above decides which task runs. A new task
        // object is made per click because an AsyncTask can execute only once.
        btnAceptar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(accion==1)
                {
                    insertaOferta=new InsertaOfertaWS();
                    insertaOferta.execute();
                }
                else
                {
                    actualizaOferta=new ActualizaOfertaWS();
                    actualizaOferta.execute();
                }
            }
        });

        return view;
    }

    /**
     * Resolves a content Uri to a filesystem path by querying its DATA column and reading the
     * first row, because ExifInterface here is built from a path. The cursor is closed on both the
     * normal and the exception path once it was opened.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Opens the file and hands the stream to HttpFileUploader.doStart for the upload.php endpoint.
     * A missing file only prints a stack trace, so callers get no failure signal.
     */
    public void uploadFile(String sourceFileUri)
    {
        try
        {
            FileInputStream fstrm = new FileInputStream(sourceFileUri);
            String urlString = dominio+"/imagesO/upload.php"; // server
            String parametroNombre = "noparamshere";
            HttpFileUploader htfu = new HttpFileUploader(urlString, parametroNombre, sourceFileUri);
            htfu.doStart(fstrm);
        }
        catch (FileNotFoundException e) {e.printStackTrace();}
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful gallery pick from btnImagen is handled; cancelling leaves the previous
        // photo and file unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            foto=data.getData();

            Bitmap galleryPic=null;
            Bitmap fotoFinal=null;
            try
            {
                galleryPic = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), foto);
                // Orientation is read from the file's EXIF data because MediaStore.getBitmap
                // returns pixels in stored order; rotating by the tag shows the photo upright.
                ExifInterface ei = new ExifInterface(getRealPathFromURI(getActivity().getApplicationContext(), foto));
                int rotacion = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);

                // One matrix carries the EXIF rotation first and the scale after it, and
                // createBitmap applies both while cropping.
                Matrix matrix=new Matrix();
                switch (rotacion)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        break;
                }
                // Crops the centred square whose side is the shorter edge and scales it to 300
                // pixels. For a 4000x3000 landscape image the scale is 300/3000 = 0.1 and the crop
                // starts at x = 2000 - 1500 = 500, giving a 300x300 bitmap; a 3000x4000 portrait
                // image starts at y = 500 instead.
                if(galleryPic.getWidth()>galleryPic.getHeight()) //Excedente de ancho
                {
                    matrix.postScale((float) 300 / galleryPic.getHeight(), (float) 300 / galleryPic.getHeight());
                    fotoFinal = Bitmap.createBitmap(galleryPic, galleryPic.getWidth() / 2 - galleryPic.getHeight() / 2, 0, galleryPic.getHeight(), galleryPic.getHeight(), matrix, false);
                }
                else if(galleryPic.getWidth()<galleryPic.getHeight()) //Excedente de alto
                {
                    matrix.postScale((float) 300 / galleryPic.getWidth(), (float) 300 / galleryPic.getWidth());
                    fotoFinal = Bitmap.createBitmap(galleryPic, 0, galleryPic.getHeight()/2 - galleryPic.getWidth()/2, galleryPic.getWidth(), galleryPic.getWidth(), matrix, false);
                }
                else //Imagen cuadrada
                {
                    matrix.postScale((float) 300 / galleryPic.getHeight(), (float) 300 / galleryPic.getHeight());
                    fotoFinal = Bitmap.createBitmap(galleryPic, 0, 0, galleryPic.getWidth(), galleryPic.getWidth(), matrix, false);
                }
                // The preview shows the cropped photo at once; nothing is sent until the accept
                // button is pressed.
                btnImagen.setImageBitmap(fotoFinal);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Sin imagen no hay nada que guardar
                return;
            }

            // The photo is saved under a random name from 0.jpg to 9999.jpg, e.g. 4821.jpg, in a
            // Peltelor folder on external storage. An existing file with that name is deleted
            // first so the new JPEG replaces it.
            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root + "/Peltelor");
            myDir.mkdirs();
            Random generator = new Random();
            int n = 10000;
            n = generator.nextInt(n);
            String fname = Integer.toString(n) + ".jpg";
            file = new File(myDir, fname);
            if (file.exists())
                file.delete();
            try
            {
                FileOutputStream out = new FileOutputStream(file);
                try
                {
                    // Written at JPEG quality 70. The stream is closed in finally even if
                    // compression throws, and any write failure is only printed.
                    fotoFinal.compress(Bitmap.CompressFormat.JPEG, 70, out);
                    out.flush();
                }
                finally
                {
                    out.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads and decodes an image in one pass. It returns null on any IOException or when
     * BitmapFactory cannot decode the stream. It blocks, so it is called only from CargaImagen's
     * background method.
     */
    public static Bitmap getBitmapFromURL(String src)
    {
        Bitmap bitmap=null;
        try
        {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        }
        catch (IOException e)
        {}
        return bitmap;
    }

    /**
     * Loads the existing offer photo into the button. The Boolean result is always true;
     * onPostExecute checks the bmImagen field instead, so a failed download leaves the button's
     * current image.
     */
    private class CargaImagen extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... params)
        {
            boolean resultado=true;
            bmImagen=activity_fragment_perfil_oferta.getBitmapFromURL(params[0]);
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            if(bmImagen!=null)
                btnImagen.setImageBitmap(bmImagen);
        }
    }

    /**
     * Sends the edited fields with PUT. If the server's estado is true, it updates the local title
     * and uploads a newly picked photo. It returns false on a false estado or on any caught
     * network, JSON, encoding or price-parsing error.
     */
    private class ActualizaOfertaWS extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The dialog is a shared field so onPostExecute can dismiss it; making it
            // non-cancelable blocks input until the request ends.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean resultado=true;

            HttpClient httpClient = new DefaultHttpClient();

            HttpPut httpPut = new HttpPut(dominio+"/restapi/index.php/oferta");

            httpPut.setHeader("content-type", "application/json");
            // To set basic authentication
            httpPut.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));

            try
            {
                JSONObject datos=new JSONObject();
                datos.put("idOferta", oferta.getIdOferta());
                // Re-decoding the UTF-8 bytes as ISO-8859-1 gives one char per byte, e.g. ñ
                // becomes the two chars Ã±. StringEntity encodes with ISO-8859-1 by default, so
                // the original UTF-8 bytes reach the server.
                datos.put("titulo", new String(txtNombre.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));
                // Price is sent as a JSON number here. Non-numeric text throws
                // NumberFormatException, and the update reports failure without contacting the
                // server.
                datos.put("precio", Double.parseDouble(txtPrecio.getText().toString()));
                datos.put("descripcion", new String(txtDescripcion.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));

                StringEntity entity = new StringEntity(datos.toString());
                entity.setContentType("application/json");
                httpPut.setEntity(entity);

                HttpResponse httpResponse = httpClient.execute(httpPut);

                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject obj=new JSONObject(resp);

                // A false estado returns before the local update and the photo upload.
                if(!obj.getBoolean("estado"))
                    return false;
                else
                {
                    // El título nuevo también en la fila local (lista de tus ofertas)
                    dbManager=new DBManager(txtNombre.getContext().getApplicationContext(),DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION);
                    db=dbManager.getWritableDatabase();
                    ContentValues valores=new ContentValues();
                    valores.put("titulo", txtNombre.getText().toString());
                    // Only the title column changes; the row is found by the offer id used as _id.
                    db.update("Ofertas", valores, "_id = ?", new String[]{Integer.toString(oferta.getIdOferta())});
                    db.close();
                }

                try
                {
                    // The saved JPEG is renamed within its folder to the offer id, e.g.
                    // …/Peltelor/4821.jpg becomes …/Peltelor/57.jpg for offer 57, so the upload
                    // carries that name. If no photo was picked, file is null and the exception is
                    // caught below, leaving the text changes saved.
                    String fichero=file.getAbsolutePath();
                    String path=fichero.substring(0, fichero.lastIndexOf("/")+1);
                    String nombreImagen=path+oferta.getIdOferta()+".jpg";
                    File file2 = new File(nombreImagen);
                    file.renameTo(file2);
                    uploadFile(file2.getAbsolutePath());
                }
                catch(Exception e)
                {
                    Log.e("WS POST Error","No se encuentra la foto a subir");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                resultado=false;
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                resultado=false;
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
                resultado=false;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                resultado=false;
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
                resultado=false;
            }

            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            // A detached fragment has no activity, so the task stops before touching the dialog or
            // the fragment manager.
            if (getActivity() == null) return;
            progressDialog.dismiss();
            // Success returns to the previous screen; failure only hides the dialog and leaves the
            // form for another attempt.
            if(aBoolean)
                getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Creates the offer with POST, then names and uploads the photo after the id the server
     * returns, and inserts the matching local row.
     */
    private class InsertaOfertaWS extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getString(R.string.guardaOferta));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean resultado=true;

            HttpClient httpClient = new DefaultHttpClient();

            HttpPost httpPost = new HttpPost(dominio+"/restapi/index.php/oferta");

            httpPost.setHeader("content-type", "application/json");
            // To set basic authentication
            httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));

            try
            {
                JSONObject datos=new JSONObject();
                // Every field, price included, is sent as a JSON string, using the same byte
                // re-decoding as the update task.
                datos.put("idAnuncio", new String(idAnuncio.getBytes("UTF-8"), "ISO-8859-1"));
                datos.put("titulo",  new String(txtNombre.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));
                datos.put("precio", new String(txtPrecio.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));
                datos.put("descripcion", new String(txtDescripcion.getText().toString().getBytes("UTF-8"),"ISO-8859-1"));

                StringEntity entity = new StringEntity(datos.toString());
                entity.setContentType("application/json");
                httpPost.setEntity(entity);

                HttpResponse httpResponse = httpClient.execute(httpPost);

                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject obj=new JSONObject(resp);
                if(!obj.getBoolean("estado"))
                    resultado=false;

                try
                {
                    String fichero=file.getAbsolutePath();
                    String path=fichero.substring(0, fichero.lastIndexOf("/")+1);
                    // The server's id drives both the image name and the local _id. getString
                    // throws JSONException when the id is absent, which the outer catch turns into
                    // a false result.
                    String nombreImagen=path+obj.getString("id")+".jpg";
                    File file2 = new File(nombreImagen);
                    // The server-supplied id must not move the file out of its folder. Both paths
                    // are made canonical and their parents compared, so an id of ../x resolves
                    // elsewhere and is refused. The IOException is caught just below, so the
                    // upload is skipped but saving continues.
                    File carpeta = file2.getCanonicalFile().getParentFile();
                    if(carpeta==null || !carpeta.equals(file.getCanonicalFile().getParentFile()))
                        throw new IOException("Nombre de imagen no válido");
                    file.renameTo(file2);
                    uploadFile(file2.getAbsolutePath());
                }
                catch(Exception e)
                {
                    Log.e("WS POST Error","No se encuentra la foto a subir");
                }

                // The new local row is keyed by the server id and links the offer to its ad. It
                // stores the title as typed, not the re-decoded form sent to the server.
                dbManager=new DBManager(txtNombre.getContext().getApplicationContext(),DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION);
                db=dbManager.getWritableDatabase();
                ContentValues valores=new ContentValues();
                valores.put("_id", obj.getString("id"));
                valores.put("idAnuncio", idAnuncio);
                valores.put("titulo", txtNombre.getText().toString());
                db.insert("Ofertas",null, valores);
                db.close();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                resultado=false;
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                resultado=false;
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
                resultado=false;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                resultado=false;
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            if (getActivity() == null) return;

            progressDialog.dismiss();
            // The fragment pops back only when the request succeeded; otherwise the dialog closes
            // and the form stays filled.
            if(aBoolean)
            {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }

        }
    }
}
