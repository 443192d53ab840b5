/*
 * Checks the chat list of Activity_Principal against a local database filled straight through
 * DBManager. The helper mensaje writes rows into the chat table and leido writes the last-read
 * time of a conversation; fila reads a row back as name, a space and the unread count. The first
 * test walks the list through a click, the chat's lifecycle, the return to the list and a deletion
 * from the context menu. The second test holds background AsyncTask work on a paused executor, so
 * the activity is destroyed before any response comes back.
 */
package com.peltelor.peltelor;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

// La lista de chats con los mensajes sin leer; abre un chat y, de vuelta, borra una conversación.
public class ChatsListaTest extends PruebaBase {

    /**
     * The two people EMAIL talks to; only Ana's rows are clicked and deleted, and Luis stays as
     * the row left over.
     */
    static final String ANA = "ana@example.com", LUIS = "luis@example.com";

    @Test
    public void listaDeChats() throws Exception {
        registraMusico(EMAIL, "Juan", 40.4168, -3.7038);
        registraMusico(ANA, "Ana", 40.42, -3.70);
        // Ana escribió dos veces después de la última lectura (lo enviado por el usuario no cuenta); Luis, antes
        SQLiteDatabase db = new DBManager(contexto, DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION).getWritableDatabase();
        mensaje(db, ANA, EMAIL, "Ana Pérez", "2015-06-01 10:00:00.000");
        mensaje(db, EMAIL, ANA, "Ana Pérez", "2015-06-01 10:01:00.000");
        mensaje(db, ANA, EMAIL, "Ana Pérez", "2015-06-01 10:02:00.000");
        // With the read mark at 09:00, Ana's incoming rows at 10:00 and 10:02 come after it, so
        // her row must show 2; the 10:01 row goes from EMAIL to Ana and is not counted.
        leido(db, ANA, "2015-06-01 09:00:00.000");
        mensaje(db, LUIS, EMAIL, "Luis Pérez", "2015-06-01 08:00:00.000");
        // Luis's only message, at 08:00, is older than his 09:00 mark, so his count shows nothing.
        leido(db, LUIS, "2015-06-01 09:00:00.000");

        ActivityController<Activity_Principal> controlador = Robolectric.buildActivity(Activity_Principal.class).setup();
        Activity_Principal principal = controlador.get();
        principal.seleccionaFragment(2);
        // The fragment switch only takes effect once the main looper runs, so findFragmentById
        // would not find the list before this.
        ShadowLooper.idleMainLooper();
        ListView lista = ((activity_fragment_lista_chats) principal.getSupportFragmentManager()
                .findFragmentById(R.id.frameBusqueda)).getListView();
        assertEquals(2, lista.getChildCount());
        assertEquals("Ana Pérez 2", fila(lista, 0));
        // The trailing space is the separator from fila followed by an empty count.
        assertEquals("Luis Pérez ", fila(lista, 1));

        // Pulsar a Ana abre su chat, con el servidor; al volver, la conversación ya está leída
        shadowOf(lista).performItemClick(0);
        Intent chat = esperaActividad(principal);
        assertEquals(Activity_interactiva.class.getName(), chat.getComponent().getClassName());
        assertEquals(ANA, ((entidadMusico) chat.getParcelableExtra("musico")).getEmail());
        assertNotNull(chat.getStringExtra("dominio"));
        assertEquals(1, chat.getIntExtra("chat", 0));
        // The steps match leaving for the chat and coming back: the list is paused and stopped,
        // the chat gets a full lifecycle, and the restart and resume give the list the chance to
        // reload.
        controlador.pause().stop();
        Robolectric.buildActivity(Activity_interactiva.class, chat).setup().pause().stop().destroy();
        controlador.restart().start().resume();
        ShadowLooper.idleMainLooper();
        // Opening the chat marked the conversation as read, so Ana's count is now empty.
        assertEquals("Ana Pérez ", fila(lista, 0));

        // El menú contextual de Ana la borra de Chat y de la lista
        lista.getChildAt(0).performLongClick();
        // Item 0 of the context menu is the one the test expects to delete the conversation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        // Both directions are checked, so rows sent by Ana and rows sent to her must all be gone.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Chat", "efrom = ? OR eto = ?", new String[]{ANA, ANA}));
        assertEquals(1, lista.getChildCount());
        assertEquals("Luis Pérez ", fila(lista, 0));
        db.close();
    }

    // Pulsar un chat y salir antes de la respuesta: no se abre el chat y nada se cae
    @Test
    public void saleAntesDeAbrirChat() throws Exception {
        registraMusico(EMAIL, "Juan", 40.4168, -3.7038);
        registraMusico(ANA, "Ana", 40.42, -3.70);
        SQLiteDatabase db = new DBManager(contexto, DBManager.DATABASE_NAME, null, DBManager.DATABASE_VERSION).getWritableDatabase();
        mensaje(db, ANA, EMAIL, "Ana Pérez", "2015-06-01 10:00:00.000");
        leido(db, ANA, "2015-06-01 09:00:00.000");
        db.close();
        ActivityController<Activity_Principal> controlador = Robolectric.buildActivity(Activity_Principal.class).setup();
        controlador.get().seleccionaFragment(2);
        ShadowLooper.idleMainLooper();
        PausedExecutorService fondo = new PausedExecutorService();
        // The executor is swapped in only after the list is on screen, so the work held back is
        // the work queued by the click.
        ShadowPausedAsyncTask.overrideExecutor(fondo);
        shadowOf(((activity_fragment_lista_chats) controlador.get().getSupportFragmentManager()
                .findFragmentById(R.id.frameBusqueda)).getListView()).performItemClick(0);
        // Destroying before runAll makes the lookup finish after the screen is gone.
        controlador.pause().stop().destroy();
        fondo.runAll();
        ShadowLooper.idleMainLooper();
        // Once the late result arrives, no chat activity may be started.
        assertNull(shadowOf(controlador.get()).getNextStartedActivity());
    }

    /**
     * The message text is always "Hola"; only sender, receiver, name and time vary between the
     * test rows.
     */
    static void mensaje(SQLiteDatabase db, String de, String para, String nombre, String fecha) {
        ContentValues v = new ContentValues();
        v.put(DBManager.CT_FROM, de);
        v.put(DBManager.CT_TO, para);
        v.put(DBManager.CT_NAME, nombre);
        v.put(DBManager.CT_DATETIME, fecha);
        v.put(DBManager.CT_MESSAGE, "Hola");
        db.insert(DBManager.CHAT_TABLE_NAME, null, v);
    }

    /**
     * One row per conversation partner, holding the time the conversation counts as read up to.
     */
    static void leido(SQLiteDatabase db, String email, String fecha) {
        ContentValues v = new ContentValues();
        v.put(DBManager.CTT_EMAIL, email);
        v.put(DBManager.CTT_DATETIME, fecha);
        db.insert(DBManager.CHAT_TIME_TABLE_NAME, null, v);
    }

    // Lo que muestra la fila: nombre y mensajes sin leer
    static String fila(ListView lista, int pos) {
        // Both texts are joined with a single space, so an empty count still leaves the space, as
        // in "Luis Pérez ".
        return ((TextView) lista.getChildAt(pos).findViewById(R.id.txtNombre)).getText() + " "
                + ((TextView) lista.getChildAt(pos).findViewById(R.id.numEntradas)).getText();
    }
}
