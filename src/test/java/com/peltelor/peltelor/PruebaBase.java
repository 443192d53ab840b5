package com.peltelor.peltelor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import servidor.ServidorRest;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

// Base de las pruebas: el servidor REST de sustitución en marcha y vacío, y una cuenta de Google en el dispositivo.
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    public static final String EMAIL = "musico@example.com";

    protected Context contexto;

    @Before
    public void preparar() {
        ServidorRest.iniciar();
        ServidorRest.vaciar();
        contexto = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(contexto)).addAccount(new Account(EMAIL, "com.google"));
    }

    // Deja correr el hilo principal (y las tareas asíncronas) hasta que se cumple la condición.
    public static void esperaHasta(Callable<Boolean> condicion) throws Exception {
        long limite = System.currentTimeMillis() + 15000;
        while (!condicion.call()) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("La condición no se cumplió a tiempo");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    // Espera a que la actividad abra otra y devuelve su intent.
    public static Intent esperaActividad(final Activity actividad) throws Exception {
        final Intent[] siguiente = new Intent[1];
        esperaHasta(new Callable<Boolean>() {
            public Boolean call() {
                siguiente[0] = shadowOf(actividad).getNextStartedActivity();
                return siguiente[0] != null;
            }
        });
        assertNotNull(siguiente[0]);
        return siguiente[0];
    }
}
