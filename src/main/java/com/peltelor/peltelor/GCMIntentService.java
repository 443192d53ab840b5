package com.peltelor.peltelor;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Handles incoming GCM messages on the IntentService worker thread. Each chat message is stored in
 * the Chat table before any notification is shown.
 */
public class GCMIntentService extends IntentService {

    // Identificador de la notificación en la barra de status.
    private static final int NOTIF_ALERTA_ID = 1;

    // Referencia a los datos del mensaje.
    Bundle extras;

    // Referencia al email que envía.
    String emailIntent;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        extras = intent.getExtras();
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Other GCM types, such as send errors or deleted messages, are not stored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Recuperamos el email del remitente.
                emailIntent = extras.getString("email");

                // Obtenemos el email del usuario de las preferencias.
                SharedPreferences prefs = getSharedPreferences("Peltelor", MODE_PRIVATE);
                String emailPrefs = prefs.getString("email",null);

                Calendar calendario = Calendar.getInstance();
                Date date = calendario.getTime();
                // Zero-padded fields from year down to milliseconds, so comparing the stored text
                // orders messages by time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String currentDateandTime = sdf.format(date);

                emailIntent = extras.getString("email");


                // Abrimos la base de datos para escritura.
                DBManager dbManager = new DBManager(getApplicationContext(), DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION);
                // Opening here may create or upgrade the database if no activity has done so yet.
                SQLiteDatabase bd = dbManager.getWritableDatabase();

                // Preparamos los datos, para insertar el mensaje en la base de datos.
                ContentValues values = new ContentValues();
                values.put(DBManager.CT_FROM,emailIntent);
                values.put(DBManager.CT_TO,emailPrefs);
                values.put(DBManager.CT_NAME,extras.getString("nombre"));
                values.put(DBManager.CT_DATETIME,currentDateandTime);
                values.put(DBManager.CT_MESSAGE,extras.getString("mensaje"));

                // Inserta el mensaje en la tabla Chat.
                bd.insert(DBManager.CHAT_TABLE_NAME, null, values);

                bd.close();

                // Comprobamos si viene de Peltelor o de otro usuario para mostrar la notificación.
                if(!emailIntent.equals("aviso@servicio.example")) {

                    mostrarNotification(extras.getString("nombre") + ": " + extras.getString("mensaje"));

                    // Mandamos un broadcast para que actualice el chat si lo está viendo en ese momento.
                    Intent i = new Intent();
                    i.setAction("com.peltelor.peltelor.actualizaChat");
                    sendBroadcast(i);

                }else {
                    mostrarNotification("Peltelor: " + extras.getString("mensaje"));
                }
            }
        }
        // Must run for every intent, handled or not, to release the wake lock taken by
        // GCMBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void mostrarNotification(String msg) {

        // Obtenemos la referencia al NotificationManager
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Peltelor")
                        .setContentText(msg)
                        .setLights(Color.parseColor("white"),500,5000);

        // The URI holds the package name, so it must match the installed package for the sound to
        // resolve.
        mBuilder.setSound(Uri.parse("android.resource://com.peltelor.peltelor/" + R.raw.alerta));

        Intent notIntent =
                new Intent(this, Activity_Principal.class);

        // Reads the emailIntent field, so this must be called after onHandleIntent has set it.
        notIntent.putExtra("email",emailIntent);

        // Si viene de Peltelor añadimos también el mensaje.
        if(emailIntent.equals("aviso@servicio.example")){
            notIntent.putExtra("mensaje",extras.getString("mensaje"));
        }

        // Request code 0 with FLAG_CANCEL_CURRENT means each new notification cancels the previous
        // PendingIntent. Only the latest message's extras reach Activity_Principal.
        PendingIntent contIntent = PendingIntent.getActivity(this,0,
                                                             notIntent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contIntent);

        // Indicamos que la notificación se borre al pulsar sobre ella.
        mBuilder.setAutoCancel(true);

        // Mostramos la notificación.
        mNotificationManager.notify(NOTIF_ALERTA_ID,
                            mBuilder.build());

    }
}
