// Sustituto de com.google.android.gms.common.GooglePlayServicesUtil (Google Play services), que ningún
// repositorio sirve en la versión que usa el código: aquí los servicios siempre están disponibles.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int codigo) {
        return false;
    }

    public static Dialog getErrorDialog(int codigo, Activity actividad, int peticion) {
        return new Dialog(actividad);
    }
}
