package com.peltelor.peltelor;

import android.content.Intent;

import org.junit.Test;

// Arranque de la aplicación en Robolectric (mvn -q test -Dtest=Arranque): lanza Activity_Carga
// contra el servidor de sustitución y dice a qué pantalla llega.
public class Arranque extends PruebaBase {

    @Test
    public void arrancar() throws Exception {
        Intent siguiente = arrancaApp();
        // The printed name is relative to the app package.
        System.out.println("Peltelor ha llegado a: " + siguiente.getComponent().getShortClassName());
    }
}
