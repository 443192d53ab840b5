package com.peltelor.peltelor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.Callable;

import servidor.ServidorRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

// El chat y los mensajes push.
public class ChatTest extends PruebaBase {

    /**
     * Conversation partner. Her profile and regId are registered on the test server in each test.
     */
    static final String ANA = "ana@example.com";

    // Enviar: POST mensaje con el regId de Ana, se guarda en Chat y se ve al momento; el vacío no se envía.
    @Test
    public void enviaMensaje() throws Exception {
        registraMusico(EMAIL, "Juan", 40.4168, -3.7038);
        registraMusico(ANA, "Ana", 40.42, -3.70);
        // Without a regId for Ana the outgoing message would not carry "reg-ana".
        pideServidor("PUT", "/restapi/index.php/musicosGcm", "{\"email\":\"" + ANA + "\",\"regId\":\"reg-ana\"}");
        Activity_interactiva actividad = abreChat(new Intent(contexto, Activity_Principal.class).putExtra("email", ANA)).get();
        // Abrir el chat marca la conversación como leída
        assertEquals(1, cuenta("chatfecha", "email = ?", ANA));

        final ListView lista = (ListView) actividad.findViewById(R.id.listaMensajes);
        EditText txtMensaje = (EditText) actividad.findViewById(R.id.txtMensaje);
        Button btnEnviar = (Button) actividad.findViewById(R.id.btnEnviar);
        // A text of only spaces must be ignored. The later single-message checks prove nothing was
        // sent for it.
        txtMensaje.setText("  ");
        btnEnviar.performClick();
        txtMensaje.setText("¿Ensayamos mañana?");
        btnEnviar.performClick();
        // Sending runs in the background, so wait until the sent message appears as the only row.
        esperaHasta(new Callable<Boolean>() {
            public Boolean call() {
                return lista.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Yo", texto(lista, 0, R.id.txtQuien));
        assertEquals("¿Ensayamos mañana?", texto(lista, 0, R.id.txtTexto));
        assertEquals("", txtMensaje.getText().toString());

        List<JSONObject> enviados = ServidorRest.mensajes();
        assertEquals(1, enviados.size());
        JSONObject m = enviados.get(0);
        // The server copy carries the recipient's regId and the sender's email and full name.
        assertEquals("reg-ana|" + EMAIL + "|Juan Pérez|¿Ensayamos mañana?", m.getString("regId") + "|"
                + m.getString("email") + "|" + m.getString("nombre") + "|" + m.getString("mensaje"));
        // The local row stores the partner's name ("Ana Pérez") even for a message the user sent.
        assertEquals(1, cuenta("Chat", "efrom = ? AND eto = ? AND nombre = ? AND mensaje = ?",
                EMAIL, ANA, "Ana Pérez", "¿Ensayamos mañana?"));
    }

    // Recibir: se guarda, se notifica, aparece en el chat abierto y cuenta como no leído en la lista hasta abrir el chat;
    // la notificación abre el chat con el remitente, o muestra el aviso del servicio.
    @Test
    public void recibeMensaje() throws Exception {
        registraMusico(EMAIL, "Juan", 40.4168, -3.7038);
        registraMusico(ANA, "Ana", 40.42, -3.70);
        ActivityController<Activity_interactiva> chat = abreChat(new Intent(contexto, Activity_Principal.class).putExtra("email", ANA));
        ListView mensajes = (ListView) chat.get().findViewById(R.id.listaMensajes);
        recibe(ANA, "Ana Pérez", "Hola, Juan");
        assertEquals(1, cuenta("Chat", "efrom = ? AND eto = ? AND nombre = ? AND mensaje = ?",
                ANA, EMAIL, "Ana Pérez", "Hola, Juan"));
        assertEquals(1, mensajes.getAdapter().getCount());
        assertEquals("Ana Pérez", texto(mensajes, 0, R.id.txtQuien));
        // The notification text is "sender name: message".
        assertEquals("Ana Pérez: Hola, Juan", notificacion().extras.getString(Notification.EXTRA_TEXT));
        // Closing the chat means the next incoming message is no longer marked as read on arrival.
        chat.pause().stop().destroy();

        // Con el chat cerrado el siguiente queda sin leer
        final String leido = activity_fragment_chat.ahora();
        esperaHasta(new Callable<Boolean>() {
            public Boolean call() {
                return !activity_fragment_chat.ahora().equals(leido);
            }
        });
        recibe(ANA, "Ana Pérez", "¿Me oyes?");
        // The unread count is shown as text in the row.
        assertEquals("1", sinLeer());

        // Pulsar la notificación abre el chat con Ana (con servidor) y deja la conversación leída
        Intent pulsada = shadowOf(notificacion().contentIntent).getSavedIntent();
        Intent abierto = abreChat(pulsada).getIntent();
        // chat=1 plus a non-null dominio is how the chat is opened with the server.
        assertEquals(1, abierto.getIntExtra("chat", 0));
        assertNotNull(abierto.getStringExtra("dominio"));
        assertEquals(ANA, ((entidadMusico) abierto.getParcelableExtra("musico")).getEmail());
        assertEquals("", sinLeer());

        // El aviso del servicio se muestra en DialogoInfo y no abre ningún chat
        recibe("aviso@servicio.example", "Peltelor", "Nueva versión disponible");
        assertEquals("Peltelor: Nueva versión disponible", notificacion().extras.getString(Notification.EXTRA_TEXT));
        Activity_Principal principal = Robolectric.buildActivity(Activity_Principal.class,
                shadowOf(notificacion().contentIntent).getSavedIntent()).setup().get();
        // Let the fragment transaction that adds the "aviso" dialog commit.
        ShadowLooper.idleMainLooper();
        assertNotNull(principal.getSupportFragmentManager().findFragmentByTag("aviso"));
        assertEquals("Nueva versión disponible", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A service notice must not start a chat.
        assertNull(shadowOf(principal).getNextStartedActivity());
    }

    // Enviar y salir del chat antes de la respuesta: nada se cae y el mensaje enviado queda guardado
    @Test
    public void enviaYSale() throws Exception {
        registraMusico(EMAIL, "Juan", 40.4168, -3.7038);
        registraMusico(ANA, "Ana", 40.42, -3.70);
        ActivityController<Activity_interactiva> chat = abreChat(new Intent(contexto, Activity_Principal.class).putExtra("email", ANA));
        // Holding the background send lets the chat be destroyed before the send completes.
        PausedExecutorService fondo = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(fondo);
        ((EditText) chat.get().findViewById(R.id.txtMensaje)).setText("Hasta luego");
        chat.get().findViewById(R.id.btnEnviar).performClick();
        chat.pause().stop().destroy();
        // The held send runs only now, after destroy. Idling the main looper then delivers its
        // result to the dead activity.
        fondo.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals(1, cuenta("Chat", "efrom = ? AND mensaje = ?", EMAIL, "Hasta luego"));
    }

    // Entrega el push como GCM: al receptor del manifiesto, que arranca GCMIntentService.
    void recibe(String email, String nombre, String mensaje) {
        // Action and category as GCM delivers them. The category must be the app package for the
        // manifest receiver to match.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.peltelor.peltelor")
                .putExtra("email", email).putExtra("nombre", nombre).putExtra("mensaje", mensaje);
        contexto.sendOrderedBroadcast(push, null);
        ShadowLooper.idleMainLooper();
        // Robolectric only records the started service, so it is built here and onHandleIntent is
        // called directly on the same intent.
        Intent servicio = shadowOf((Application) contexto).getNextStartedService();
        Robolectric.buildService(GCMIntentService.class, servicio).create().get().onHandleIntent(servicio);
        ShadowLooper.idleMainLooper();
    }

    // Abre Activity_Principal con el intent dado y luego el chat que ésta inicia.
    ActivityController<Activity_interactiva> abreChat(Intent intent) throws Exception {
        Activity_Principal principal = Robolectric.buildActivity(Activity_Principal.class, intent).setup().get();
        return Robolectric.buildActivity(Activity_interactiva.class, esperaActividad(principal)).setup();
    }

    Notification notificacion() {
        // Every push in these tests is read from notification id 1, so each new one is expected to
        // replace the previous one.
        return shadowOf((NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    // Mensajes sin leer de la conversación con Ana en la lista de chats
    String sinLeer() {
        Activity_Principal principal = Robolectric.buildActivity(Activity_Principal.class).setup().get();
        // Menu position 2 is the list of chats.
        principal.seleccionaFragment(2);
        ShadowLooper.idleMainLooper();
        ListView lista = ((activity_fragment_lista_chats) principal.getSupportFragmentManager()
                .findFragmentById(R.id.frameBusqueda)).getListView();
        // Exactly one conversation, Ana's, must be listed.
        assertEquals(1, lista.getAdapter().getCount());
        return texto(lista, 0, R.id.numEntradas);
    }

    static String texto(ListView lista, int pos, int id) {
        // A null convertView makes the adapter build a fresh row for position pos.
        return ((TextView) lista.getAdapter().getView(pos, null, lista).findViewById(id)).getText().toString();
    }

    int cuenta(String tabla, String donde, String... args) {
        SQLiteDatabase db = new DBManager(contexto, DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION).getReadableDatabase();
        int n = (int) DatabaseUtils.queryNumEntries(db, tabla, donde, args);
        db.close();
        return n;
    }
}
