/*
 * Sends one file's bytes to a URL as a single-part multipart/form-data POST under the field name
 * "uploadedfile", then reads the server's reply and logs it. The constructor only stores the
 * target URL and the file name that goes into the part header, and doStart does all the work on
 * the calling thread. doStart closes the stream it is given and disconnects, whether the upload
 * succeeds or not.
 */
package com.peltelor.peltelor;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Sube un fichero al servidor (upload.php) como multipart/form-data, en el hilo de quien lo llama.
public class HttpFileUploader {

    String url, fileName;

    // parametro: los llamadores pasan "noparamshere", así que no se envía.
    public HttpFileUploader(String url, String parametro, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    public void doStart(FileInputStream stream) {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The boundary changes with each call because it is built from the clock; a reading of 123
        // gives "*****123".
        String boundary = "*****" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // The part opens with "--" plus the boundary, and it is closed below with
            // "--boundary--". The header above must carry the same boundary without the leading
            // hyphens, or the server cannot split the body.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + fileName + "\"" + lineEnd);
            dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
            dos.writeBytes(lineEnd);
            byte[] buffer = new byte[4096];
            int leidos;
            // Copies in chunks of up to 4096 bytes. Only the leidos bytes filled by each read are
            // written, and read returns -1 only at the end of the file.
            while ((leidos = stream.read(buffer)) != -1) {
                dos.write(buffer, 0, leidos);
            }
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dos.flush();
            dos.close();

            // Leemos la respuesta del servidor.
            InputStream is = conn.getInputStream();
            StringBuilder respuesta = new StringBuilder();
            while ((leidos = is.read(buffer)) != -1) {
                respuesta.append(new String(buffer, 0, leidos, "UTF-8"));
            }
            is.close();
            Log.d("HttpFileUploader", "Respuesta: " + respuesta);
        } catch (Exception e) {
            // Any failure is only logged, and the caller gets no result. This includes an HTTP
            // error status, which getInputStream raises as an IOException.
            Log.e("HttpFileUploader", "Error al subir " + fileName, e);
        } finally {
            // Se cierran también si falla a medias: el fichero y la conexión con sus flujos
            try {
                stream.close();
            } catch (IOException e) {
            }
            // conn is still null when the URL could not be parsed or opened, so it is checked
            // before disconnecting.
            if (conn != null) conn.disconnect();
        }
    }
}
