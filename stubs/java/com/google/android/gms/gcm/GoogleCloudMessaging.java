// Sustituto de com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services), que ningún
// repositorio sirve en la versión que usa el código. register() da un id de registro aleatorio por
// instalación, guardado en las preferencias "gcm_sustituto" para que no cambie.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context contexto;

    private GoogleCloudMessaging(Context contexto) {
        this.contexto = contexto.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context contexto) {
        return new GoogleCloudMessaging(contexto);
    }

    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = contexto.getSharedPreferences("gcm_sustituto", Context.MODE_PRIVATE);
        String regId = prefs.getString("regId", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs.edit().putString("regId", regId).commit();
        }
        return regId;
    }

    // Como GCM: el tipo va en el extra "message_type"; sin él es un mensaje.
    public String getMessageType(Intent intent) {
        String tipo = intent.getStringExtra("message_type");
        return tipo != null ? tipo : MESSAGE_TYPE_MESSAGE;
    }
}
