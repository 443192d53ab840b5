package com.peltelor.peltelor;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

// Arranque de la aplicación en Robolectric (mvn -q test -Dtest=Arranque): lanza Activity_Carga
// contra el servidor de sustitución y dice a qué pantalla llega.
public class Arranque extends PruebaBase {

    @Test
    public void arrancar() throws Exception {
        Activity_Carga carga = Robolectric.buildActivity(Activity_Carga.class).setup().get();
        Intent siguiente = esperaActividad(carga);
        System.out.println("Peltelor ha llegado a: " + siguiente.getComponent().getShortClassName());
    }
}
