// Sustituto de com.google.android.gms.common.ConnectionResult (Google Play services), que ningún
// repositorio sirve en la versión que usa el código: solo la constante que consulta Activity_Principal.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
