/*
 * Runs the profile form opened at menu position 0 of Activity_Principal. One test checks the
 * values loaded from preferences, changes the name and both instruments, sets a location through
 * DialogoUbicacion with a stubbed geocoder and a simulated map click, and picks a gallery avatar.
 * It then accepts and checks the server's musico record, the preferences and the uploaded image.
 * The other two tests check that a save without a new photo keeps the stored avatar, and that
 * empty coordinates stop the save with the postcode warning.
 */
package com.peltelor.peltelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Tu perfil (posición 0 del menú): el formulario con el perfil guardado, ubicación, instrumentos, avatar y PUT musicosv2.
public class PerfilTest extends PruebaBase {

    // Abre la pantalla principal y en ella el perfil.
    private activity_fragment_perfil_musico abrePerfil() throws Exception {
        // arrancaApp gives the intent that the launch screen passes on, so the principal screen
        // starts the way it would after loading.
        final Activity_Principal p = Robolectric.buildActivity(Activity_Principal.class, arrancaApp()).setup().get();
        p.seleccionaFragment(0);
        // The fragment swap is asynchronous; casting before it finishes would fail.
        esperaHasta(() -> p.getSupportFragmentManager().findFragmentById(R.id.frameBusqueda) instanceof activity_fragment_perfil_musico);
        return (activity_fragment_perfil_musico) p.getSupportFragmentManager().findFragmentById(R.id.frameBusqueda);
    }

    @Test
    public void editaPerfilConUbicacionInstrumentosYAvatar() throws Exception {
        registraMusico(EMAIL, "Ana", 40.4168, -3.7038);
        final activity_fragment_perfil_musico perfil = abrePerfil();
        Activity_Principal p = (Activity_Principal) perfil.getActivity();

        // El formulario muestra el perfil de las preferencias
        assertEquals(EMAIL, perfil.txtEmail.getText().toString());
        assertEquals("Ana", perfil.txtNombre.getText().toString());
        assertEquals("Calle Mayor 1", perfil.txtDireccion.getText().toString());
        // Id 2 is the instrument that registration stores in the preferences.
        assertEquals(2, perfil.sInstrumento.getSelectedItemId());

        // Nuevos datos e instrumentos
        perfil.txtNombre.setText("Ánxela");
        perfil.btnInstrumento.performClick();
        selecciona(perfil.sInstrumento, 3);
        selecciona(perfil.sInstrumento2, 4);
        perfil.btnPerfil.performClick();

        // Ubicación: el campo abre DialogoUbicacion; se pulsa el mapa y el geocoder da la dirección
        perfil.txtDireccion.performClick();
        // The dialog fragment is added only once the looper runs, so the search below would
        // otherwise find nothing.
        shadowOf(p.getMainLooper()).idle();
        DialogoUbicacion dialogo = null;
        for (Object f : p.getSupportFragmentManager().getFragments())
            if (f instanceof DialogoUbicacion) dialogo = (DialogoUbicacion) f;
        Address direccion = new Address(new Locale("es", "ES"));
        direccion.setAddressLine(0, "Plaça Reial 3");
        direccion.setLocality("Barcelona");
        direccion.setPostalCode("08002");
        direccion.setSubAdminArea("Barcelona");
        // The stubbed geocoder answers with this address for any point, so the click at 41.38,
        // 2.175 resolves to Plaça Reial 3 and postcode 08002.
        shadowOf(dialogo.geocoder).setFromLocation(Arrays.asList(direccion));
        dialogo.mapa.simulaClick(new LatLng(41.38, 2.175));
        dialogo.btnAceptar.performClick();
        assertEquals("Plaça Reial 3", perfil.txtDireccion.getText().toString());
        assertEquals("08002", perfil.txtCp.getText().toString());
        assertEquals("41.38", perfil.latitud);

        // Avatar elegido en la galería (el resultado llega al formulario por Activity_Principal)
        perfil.btnAvatar.performClick();
        // The pick is started through the activity, so the result is delivered to p and not
        // straight to the fragment.
        ShadowActivity.IntentForResult pedida = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pedida.intent.getAction());
        shadowOf(p).receiveResult(pedida.intent, Activity.RESULT_OK, new Intent().setData(fotoGaleria()));
        // The chosen photo must be copied into a non-empty file under the fixed avatar name.
        assertTrue(perfil.file.getName().equals("Avatar-musico.jpg") && perfil.file.length() > 0);

        // Aceptar: PUT musicosv2, preferencias y subida del avatar; vuelve a las pestañas
        perfil.btnAceptar.performClick();
        // The fragment loses its activity only after the save finishes and the tabs replace it,
        // which makes this the signal to check the server.
        esperaHasta(() -> perfil.getActivity() == null);
        // The musico endpoint answers with an array, and the profile is its first element.
        JSONObject musico = new JSONArray(pideServidor("GET", "/restapi/index.php/musico/" + EMAIL, null)).getJSONObject(0);
        assertEquals("Ánxela", musico.getString("Nombre"));
        assertEquals(3, musico.getInt("Instrumento"));
        assertEquals(4, musico.getInt("Instrumento2"));
        assertEquals("Barcelona", musico.getString("Localidad"));
        assertEquals(2.175, musico.getDouble("longitud"), 1e-9);
        SharedPreferences pref = contexto.getSharedPreferences("Peltelor", Context.MODE_PRIVATE);
        assertEquals("Ánxela", pref.getString("nombre", null));
        assertEquals(3, pref.getInt("instrumento", 0));
        assertEquals("41.38", pref.getString("latitud", null));
        // Both the image path and the data of the musician must point to the uploaded avatar.
        assertTrue(pideServidor("GET", "/imagesM/Avatar-musico.jpg", null).length() > 0);
        assertTrue(pideServidor("GET", "/restapi/index.php/datosMusicov3/" + EMAIL + "/es", null).contains("\"imagen\":\"Avatar-musico.jpg\""));
    }

    @Test
    public void guardarSinFotoNuevaConservaElAvatar() throws Exception {
        registraMusico(EMAIL, "Ana", 40.4168, -3.7038);
        String avatar = fotoGaleria().toString();
        // The avatar preference is set before the form opens, so the save must carry it over
        // without a new pick.
        contexto.getSharedPreferences("Peltelor", Context.MODE_PRIVATE).edit().putString("avatar", avatar).commit();
        final activity_fragment_perfil_musico perfil = abrePerfil();
        perfil.btnAceptar.performClick();
        esperaHasta(() -> perfil.getActivity() == null);
        assertEquals(avatar, contexto.getSharedPreferences("Peltelor", Context.MODE_PRIVATE).getString("avatar", null));
    }

    @Test
    public void sinUbicacionPideElCp() throws Exception {
        registraMusico(EMAIL, "Ana", 40.4168, -3.7038);
        // Blank coordinates mean no location is set; the warning is checked straight after the
        // click, with no waiting, so the check must run before any background work.
        contexto.getSharedPreferences("Peltelor", Context.MODE_PRIVATE).edit().putString("latitud", "").putString("longitud", "").commit();
        activity_fragment_perfil_musico perfil = abrePerfil();
        perfil.txtNombre.setText("Otra");
        perfil.btnAceptar.performClick();
        assertEquals(perfil.getString(R.string.cpRequerido), ShadowToast.getTextOfLatestToast());
    }
}
