/*
 * Lets the user create or edit one event of one of their listings: a title, a description, a date
 * and a picture, saved to a REST service and mirrored in the local Evento table. onCreateView
 * reads the listing id and an optional event from the arguments, and that event decides the mode:
 * with it, the form is prefilled and a PUT is sent; without it, a POST is sent. A gallery pick
 * goes through onActivityResult and guardaImagen into the shared file field. GuardaEventoWS later
 * reads that file together with the form fields and the fecha field.
 */
package com.peltelor.peltelor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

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
 * Fragment para insertar/actualizar un evento de un anuncio del usuario.
 */
public class activity_fragment_perfil_evento extends Fragment
{
    /**
     * These fields are shared by onCreateView, the date listener, onActivityResult and
     * GuardaEventoWS; fecha, file and evento are all read again when the user presses Aceptar.
     */
    EditText txtTitulo, txtDescripcion, txtFecha;
    ImageButton btnImagen;
    Button btnAceptar;
    ProgressDialog progressDialog;
    entidadEvento evento;
    int idAnuncio;
    Calendar fecha;
    File file;
    String dominio;
    /**
     * Wire format for the date sent to the server and stored locally; an existing event's date
     * string is also parsed with it.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_perfil_evento, container, false);

        // The owning activity must be Activity_Principal, or this cast throws.
        dominio = ((Activity_Principal) getActivity()).getDominio();
        idAnuncio = getArguments().getInt("idAnuncio");
        evento = getArguments().getParcelable("evento");

        txtTitulo = (EditText) view.findViewById(R.id.txtTitulo);
        txtDescripcion = (EditText) view.findViewById(R.id.txtDescripcion);
        txtFecha = (EditText) view.findViewById(R.id.txtFecha);
        btnImagen = (ImageButton) view.findViewById(R.id.btnAvatar);
        btnAceptar = (Button) view.findViewById(R.id.btnAceptar);

        // Fecha de hoy a las 00:00:00 para un evento nuevo
        fecha = Calendar.getInstance();
        fecha.set(fecha.get(Calendar.YEAR), fecha.get(Calendar.MONTH), fecha.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        // Rellenamos los datos si es una modificación
        if (evento != null) {
            txtTitulo.setText(evento.getTitulo());
            txtDescripcion.setText(evento.getDescripcion());
            try {
                // If parsing fails, fecha keeps today's midnight set above and the form still
                // opens.
                fecha.setTime(sdf.parse(evento.getFecha()));
            } catch (Exception e) {
                Log.e("Evento", "Fecha no válida");
            }
            // Fetches the picture from the URL pattern {dominio}/imagesE/{idEvento}.jpg, the same
            // name subeImagen gives the upload.
            new CargaImagen(btnImagen).execute(dominio + "/imagesE/" + evento.getIdEvento() + ".jpg");
        }
        txtFecha.setText(new SimpleDateFormat("dd/MM/yyyy").format(fecha.getTime()));

        txtFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogoFecha dialogoFecha = new DialogoFecha();
                dialogoFecha.devuelveFecha(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int anyo, int mes, int dia) {
                        // Only year, month and day change, so the hour from a parsed event date is
                        // kept; for a new event it stays 00:00:00.
                        fecha.set(anyo, mes, dia);
                        txtFecha.setText(new SimpleDateFormat("dd/MM/yyyy").format(fecha.getTime()));
                    }
                });
                dialogoFecha.show(getActivity().getSupportFragmentManager(), "fecha");
            }
        });

        btnImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fotoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                fotoPickerIntent.setType("image/*");
                // Request code 1 is the value onActivityResult checks.
                startActivityForResult(fotoPickerIntent, 1);
            }
        });

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GuardaEventoWS().execute();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Each pick replaces the pending file, which is uploaded only when the event is saved; a
        // failed crop leaves file null, so no picture is sent.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            file = guardaImagen(getActivity(), data.getData(), btnImagen);
    }

    /**
     * Recorta la imagen elegida de la galería en un cuadrado de 300x300 (girada según EXIF),
     * la muestra en el botón y la guarda en la carpeta Peltelor. Devuelve el fichero o null.
     */
    public static File guardaImagen(Context context, Uri foto, ImageButton boton)
    {
        File file = null;
        try
        {
            // The full picture is decoded first; the EXIF block below only adds a rotation to the
            // matrix.
            Bitmap galleryPic = MediaStore.Images.Media.getBitmap(context.getContentResolver(), foto);
            Matrix matrix = new Matrix();
            try
            {
                // The EXIF reader needs a filesystem path, which is taken from the MediaStore DATA
                // column; a null cursor, a missing path or an unreadable file falls to the catch
                // and the picture is simply not rotated.
                Cursor cursor = context.getContentResolver().query(foto, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                cursor.moveToFirst();
                String ruta = cursor.getString(0);
                cursor.close();
                ExifInterface ei = new ExifInterface(ruta);
                switch (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED))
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
            }
            catch (Exception e)
            {
                Log.d("Imagen", "Sin datos EXIF");
            }
            // The centred square crop uses the shorter side. For example, 4000x3000 gives lado
            // 3000, a crop starting at x 500, y 0, and a scale of 0.1, so the result is 300x300
            // after any rotation.
            int lado = Math.min(galleryPic.getWidth(), galleryPic.getHeight());
            matrix.postScale((float) 300 / lado, (float) 300 / lado);
            Bitmap fotoFinal = Bitmap.createBitmap(galleryPic, (galleryPic.getWidth() - lado) / 2, (galleryPic.getHeight() - lado) / 2, lado, lado, matrix, false);
            boton.setImageBitmap(fotoFinal);

            File myDir = new File(Environment.getExternalStorageDirectory().toString() + "/Peltelor");
            myDir.mkdirs();
            // The temporary name is a random number from 0 to 9999; it only lasts until subeImagen
            // renames the file to the event id.
            file = new File(myDir, Integer.toString(new Random().nextInt(10000)) + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                // JPEG at quality 70. The finally block closes the stream even if compression
                // throws; the outer catch then returns null.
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
            file = null;
        }
        return file;
    }

    /**
     * Renombra la imagen a {id}.jpg y la sube con HttpFileUploader a la url indicada.
     */
    public static void subeImagen(File file, String id, String url)
    {
        try
        {
            // The file is renamed in the same folder to {id}.jpg, because that name is the one
            // CargaImagen later requests under /imagesE/.
            File file2 = new File(file.getParentFile(), id + ".jpg");
            file.renameTo(file2);
            HttpFileUploader htfu = new HttpFileUploader(url, "noparamshere", file2.getAbsolutePath());
            htfu.doStart(new FileInputStream(file2));
        }
        catch (Exception e)
        {
            // An upload failure is only logged, so the event save that called this still counts as
            // successful.
            Log.e("WS POST Error", "No se encuentra la foto a subir");
        }
    }

    // Carga en el botón la imagen guardada en el servidor
    static class CargaImagen extends AsyncTask<String, Void, Bitmap>
    {
        ImageButton boton;

        CargaImagen(ImageButton boton) {
            this.boton = boton;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The download is delegated to activity_fragment_perfil_oferta.getBitmapFromURL on the
            // background thread.
            return activity_fragment_perfil_oferta.getBitmapFromURL(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves the button's current image in place.
            if (bitmap != null)
                boton.setImageBitmap(bitmap);
        }
    }

    // POST (nuevo) o PUT (modificación) del evento, con su fila en la tabla Evento
    private class GuardaEventoWS extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getString(R.string.espere));
            // The spinner cannot be cancelled; onPostExecute is the only place that dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean resultado = true;
            String url = dominio + "/restapi/index.php/evento";
            // A null evento selects a POST that creates the event; otherwise a PUT updates it.
            HttpEntityEnclosingRequestBase peticion = (evento == null) ? new HttpPost(url) : new HttpPut(url);
            peticion.setHeader("content-type", "application/json");
            peticion.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false));

            try
            {
                JSONObject datos = new JSONObject();
                // A new event is linked to its listing by idAnuncio, and an edit is identified by
                // idEvento.
                if (evento == null)
                    datos.put("idAnuncio", idAnuncio);
                else
                    datos.put("idEvento", evento.getIdEvento());
                // The text is encoded as UTF-8 and each byte is read back as one ISO-8859-1 char;
                // for example, "é" (two bytes) becomes two chars before being put in the JSON.
                datos.put("titulo", new String(txtTitulo.getText().toString().getBytes("UTF-8"), "ISO-8859-1"));
                datos.put("descripcion", new String(txtDescripcion.getText().toString().getBytes("UTF-8"), "ISO-8859-1"));
                datos.put("fecha", sdf.format(fecha.getTime()));

                StringEntity entity = new StringEntity(datos.toString());
                entity.setContentType("application/json");
                peticion.setEntity(entity);

                HttpResponse httpResponse = new DefaultHttpClient().execute(peticion);
                JSONObject obj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
                // When the server answers estado false, nothing is uploaded and no local row is
                // written.
                if (!obj.getBoolean("estado"))
                    return false;

                // A new event takes the id returned by the server, and that id names both the
                // picture and the local row; an edit reuses the existing id.
                String id = (evento == null) ? obj.getString("id") : Integer.toString(evento.getIdEvento());
                if (file != null)
                    subeImagen(file, id, dominio + "/imagesE/upload.php");

                // The application context from a view is used, so the database is opened without
                // calling getActivity on this thread.
                SQLiteDatabase db = new DBManager(txtTitulo.getContext().getApplicationContext(), DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION).getWritableDatabase();
                ContentValues valores = new ContentValues();
                // The local row keeps only the title and the date; the description lives only on
                // the server.
                valores.put("titulo", txtTitulo.getText().toString());
                valores.put("fechaHora", sdf.format(fecha.getTime()));
                // Inserts carry the server id as _id, so later edits can update by that same key.
                if (evento == null) {
                    valores.put("_id", id);
                    valores.put("idAnuncio", idAnuncio);
                    db.insert("Evento", null, valores);
                }
                else
                    db.update("Evento", valores, "_id = ?", new String[]{id});
                db.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                resultado = false;
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            // If the fragment is already detached, it returns before touching the dialog or the
            // back stack.
            if (getActivity() == null) return;
            progressDialog.dismiss();
            // Only a successful save leaves the screen; on failure the form stays open with its
            // data.
            if (aBoolean)
                getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }
}
