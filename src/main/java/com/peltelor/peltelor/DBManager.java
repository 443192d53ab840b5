package com.peltelor.peltelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

/**
 * Opens the app database and owns its schema of nine tables. Every table's key column is named
 * _id, which Android cursor adapters require.
 */
public class DBManager extends SQLiteOpenHelper {

    // Versión de la base de datos.
    public static final int DATABASE_VERSION = 5;

    // Nombre de la base de datos.
    public static final String DATABASE_NAME = "PeltelorDB";

    // Nombre de la tabla de instrumentos.
    public static final String INSTRUMENT_TABLE_NAME = "Instrumentos";

    // Nombre de la tabla de tipos de búsquedas.
    public static final String SEARCH_TYPE_TABLE_NAME = "TiposBusquedas";

    // Nombre de la tabla de subtipos de búsquedas.
    public static final String SEARCH_SUBTYPE_TABLE_NAME = "SubtiposBusquedas";

    // Sentencia SQL de creación de la tabla de instrumentos.
    public static final String SQL_CREATE_INSTRUMENT_TABLE = "CREATE TABLE " +

            INSTRUMENT_TABLE_NAME + " (" +
            DBManager.IT_ID + " integer primary key autoincrement, " +
            DBManager.IT_NAME + " text not null, " +
            DBManager.IT_NAME_EN + " text not null, " +
            DBManager.IT_NAME_ES + " text not null, " +
            DBManager.IT_NAME_CA + " text not null, " +
            DBManager.IT_NAME_IT + " text not null, " +
            DBManager.IT_NAME_FR + " text not null)";

    // Sentencia SQL de creación de la tabla de tipos de búsquedas.
    private static final String SQL_CREATE_SEARCH_TYPE_TABLE = "CREATE TABLE " +

            SEARCH_TYPE_TABLE_NAME + " (" +
            DBManager.TT_ID + " integer primary key autoincrement, " +
            DBManager.TT_DESCRIPTION + " text not null, " +
            DBManager.TT_DESCRIPTION_EN + " text not null, " +
            DBManager.TT_DESCRIPTION_ES + " text not null, " +
            DBManager.TT_DESCRIPTION_CA + " text not null, " +
            DBManager.TT_DESCRIPTION_IT + " text not null, " +
            DBManager.TT_DESCRIPTION_FR + " text not null)";

    // Sentencia SQL de creación de la tabla de subtipos de búsquedas.
    private static final String SQL_CREATE_SEARCH_SUBTYPE_TABLE = "CREATE TABLE " +

            SEARCH_SUBTYPE_TABLE_NAME + " (" +
            DBManager.STT_ID + " integer primary key autoincrement, " +
            DBManager.STT_DESCRIPTION + " text not null, " +
            DBManager.STT_DESCRIPTION_EN + " text not null, " +
            DBManager.STT_DESCRIPTION_ES + " text not null, " +
            DBManager.STT_DESCRIPTION_CA + " text not null, " +
            DBManager.STT_DESCRIPTION_IT + " text not null, " +
            DBManager.STT_DESCRIPTION_FR + " text not null)";

    // Nombre de la tabla para el chat.
    public static final String CHAT_TABLE_NAME = "Chat";

    // Nombre de la tabla que almacena el día y hora de último acceso al chat.
    public static final String CHAT_TIME_TABLE_NAME = "chatfecha";

    // Columnas de la tabla del chat.
    public static final String CT_ID = "_id";
    public static final String CT_FROM = "efrom";
    public static final String CT_TO = "eto";
    public static final String CT_NAME = "nombre";
    public static final String CT_DATETIME = "fechahora";
    public static final String CT_MESSAGE = "mensaje";

    // Columnas de la tabla que indica el día y hora del útimo acceso al chat.
    public static final String CTT_EMAIL = "email";
    /**
     * The email column is this table's primary key, so it holds one access time per email. A
     * second plain insert for the same email fails, because the key must stay unique.
     */
    public static final String CTT_DATETIME = "fechahoraacceso";

    // Sentencia SQL de creación de la tabla del chat.
    private static final String SQL_CREATE_CHAT_TABLE = "CREATE TABLE " +

            CHAT_TABLE_NAME + " (" +
            CT_ID + " integer primary key autoincrement, " +
            CT_FROM + " text not null, " +
            CT_TO + " text not null, " +
            CT_NAME + " text, " +
            CT_DATETIME + " text not null, " +
            CT_MESSAGE + " text not null)";

    // Sentencia SQL de creación de la tabla de día y hora del último acceso al chat.
    private static final String SQL_CREATE_CHAT_TIME_TABLE = "CREATE TABLE " +

            CHAT_TIME_TABLE_NAME + " (" +
            CTT_EMAIL + " text primary key, " +
            CTT_DATETIME + " text not null)";

    // Nombre de la tabla de anuncios.
    public static final String ADS_TABLE_NAME = "Anuncios";

    // Columnas de la tabla de instrumentos.
    public static final String IT_ID = "_id";
    public static final String IT_NAME = "Instrumento";

    // Columnas de la tabla de instrumentos con el nombre traducido.
    public static final String IT_NAME_EN = "Instrumento_en";
    public static final String IT_NAME_ES = "Instrumento_es";
    public static final String IT_NAME_CA = "Instrumento_ca";
    public static final String IT_NAME_IT = "Instrumento_it";
    public static final String IT_NAME_FR = "Instrumento_fr";

    // Columnas de la tabla de tipos de búsquedas.
    public static final String TT_ID = "_id";
    public static final String TT_DESCRIPTION = "Descripcion";

    // Columnas de la tabla de tipos de búsquedas con el nombre traducido.
    public static final String TT_DESCRIPTION_EN = "Descripcion_en";
    public static final String TT_DESCRIPTION_ES = "Descripcion_es";
    public static final String TT_DESCRIPTION_CA = "Descripcion_ca";
    public static final String TT_DESCRIPTION_IT = "Descripcion_it";
    public static final String TT_DESCRIPTION_FR = "Descripcion_fr";

    // Columnas de la tabla de subtipos de búsquedas.
    public static final String STT_ID = "_id";
    public static final String STT_DESCRIPTION = "Descripcion";

    // Columnas de la tabla de subtipos de búsquedas con el nombre traducido.
    public static final String STT_DESCRIPTION_EN = "Descripcion_en";
    public static final String STT_DESCRIPTION_ES = "Descripcion_es";
    public static final String STT_DESCRIPTION_CA = "Descripcion_ca";
    public static final String STT_DESCRIPTION_IT = "Descripcion_it";
    public static final String STT_DESCRIPTION_FR = "Descripcion_fr";

    // Columnas de la tabla de anuncios.
    public static final String AT_ID = "_id";
    /**
     * Integer here, while the idAnuncio columns of Evento and Ofertas are text. Values compared
     * across these tables meet different column types.
     */
    public static final String AT_ADID = "idAnuncio";
    public static final String AT_NAME = "nombre";
    public static final String AT_DATEINI = "fechaInicio";
    public static final String AT_DATEFIN = "fechaFin";

    // Sentencia SQL de creación de la tabla de anuncios.
    private static final String SQL_CREATE_AD_TABLE = "CREATE TABLE " +

            ADS_TABLE_NAME + " (" +
            AT_ID + " integer primary key autoincrement, " +
            AT_ADID + " integer not null, " +
            AT_NAME + " text not null, " +
            AT_DATEINI + " text not null, " +
            AT_DATEFIN + " text not null)";

    // Nombre de la tabla Tablón.
    public static final String TAB_TABLE_NAME = "Tablon";

    // Columnas de la tabla Tablón.
    public static final String TAB_ID = "_id";
    /**
     * Tablon, Evento and Ofertas use integer primary key without autoincrement. An id given on
     * insert is stored as given. An omitted id becomes the highest rowid plus one, so ids of
     * deleted top rows can be handed out again.
     */
    public static final String TAB_TITLE = "titulo";

    // Sentencia SQL de creación de la tabla del Tablón.
    private static final String SQL_CREATE_TAB_TABLE = "CREATE TABLE " +

            TAB_TABLE_NAME + " (" +
            TAB_ID + " integer primary key, " +
            TAB_TITLE + " text not null)";

    // Nombre de la tabla Evento.
    public static final String EVENTS_TABLE_NAME = "Evento";

    // Columnas de la tabla Evento.
    public static final String ET_ID = "_id";
    public static final String ET_IDAD = "idAnuncio";
    public static final String ET_TITLE = "titulo";
    public static final String ET_DATETIME = "fechaHora";

    // Sentencia SQL de creación de la tabla de eventos.
    private static final String SQL_CREATE_EVENTS_TABLE = "CREATE TABLE " +

            EVENTS_TABLE_NAME + " (" +
            ET_ID + " integer primary key, " +
            ET_IDAD + " text not null, " +
            ET_TITLE + " text not null, " +
            ET_DATETIME + " text not null)";

    // Nombre de la tabla Ofertas.
    public static final String OFERTS_TABLE_NAME = "Ofertas";

    // Columnas de la tabla Ofertas.
    public static final String OT_ID = "_id";
    public static final String OT_IDAD = "idAnuncio";
    public static final String OT_TITLE = "titulo";

    // Sentencia SQL de creación de la tabla de ofertas.
    private static final String SQL_CREATE_OFERTS_TABLE = "CREATE TABLE " +

            OFERTS_TABLE_NAME + " (" +
            OT_ID + " integer primary key, " +
            OT_IDAD + " text not null, " +
            OT_TITLE + " text not null)";

    /**
     * Callers pass DATABASE_NAME and DATABASE_VERSION so every helper opens the same file at the
     * same schema version.
     */
    public DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

        super(context, name, factory, version);
    }

    /**
     * Runs only when the database file does not exist yet. No table references another, so
     * creation order is free, but seeding must follow creation.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        database.execSQL(SQL_CREATE_INSTRUMENT_TABLE);
        database.execSQL(SQL_CREATE_SEARCH_TYPE_TABLE);
        database.execSQL(SQL_CREATE_SEARCH_SUBTYPE_TABLE);
        database.execSQL(SQL_CREATE_CHAT_TABLE);
        database.execSQL(SQL_CREATE_CHAT_TIME_TABLE);
        database.execSQL(SQL_CREATE_AD_TABLE);
        database.execSQL(SQL_CREATE_TAB_TABLE);
        database.execSQL(SQL_CREATE_EVENTS_TABLE);
        database.execSQL(SQL_CREATE_OFERTS_TABLE);

        // Introducimos los tipos de búsquedas y los subtipos.
        llenarTablaTiposBusquedas(database);
        llenarTablaSubtiposBusquedas(database);

    }

    /**
     * oldVersion and newVersion are ignored, so every upgrade does the same work. The three
     * reference tables lose all rows and are seeded again. Chat, ads, board, event and offer
     * tables keep their data and their old schema, so a column change there needs its own step
     * here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // Borramos las tablas si existen.
        database.execSQL("DROP TABLE IF EXISTS " + INSTRUMENT_TABLE_NAME);
        database.execSQL("DROP TABLE IF EXISTS " + SEARCH_TYPE_TABLE_NAME);
        database.execSQL("DROP TABLE IF EXISTS " + SEARCH_SUBTYPE_TABLE_NAME);

        // Creamos las tablas.
        database.execSQL(SQL_CREATE_INSTRUMENT_TABLE);
        database.execSQL(SQL_CREATE_SEARCH_TYPE_TABLE);
        database.execSQL(SQL_CREATE_SEARCH_SUBTYPE_TABLE);

        // Introducimos los tipos de búsquedas y los subtipos.
        llenarTablaTiposBusquedas(database);
        llenarTablaSubtiposBusquedas(database);

    }

    /**
     * One ContentValues is reused for four inserts. Each put overwrites the same six keys, so
     * every row gets all columns. On a new or just-dropped table autoincrement hands out ids 1 to
     * 4 in this order. Moving a block changes which id means which type. insert returns -1 on
     * failure and the result is not checked.
     */
    public void llenarTablaTiposBusquedas(SQLiteDatabase database) {

        // Creamos el conjunto de datos para insertar en la tabla.
        ContentValues values = new ContentValues();

        // Insertamos los datos.
        values.put(TT_DESCRIPTION, "Músicos");
        // The untranslated column holds the Spanish text.
        values.put(TT_DESCRIPTION_EN, "Musicians");
        values.put(TT_DESCRIPTION_ES, "Músicos");
        values.put(TT_DESCRIPTION_CA, "Músics");
        values.put(TT_DESCRIPTION_IT, "Musicisti");
        values.put(TT_DESCRIPTION_FR, "Musiciens");

        database.insert(SEARCH_TYPE_TABLE_NAME, null, values);

        values.put(TT_DESCRIPTION, "Agrupaciones");
        values.put(TT_DESCRIPTION_EN, "Groups");
        values.put(TT_DESCRIPTION_ES, "Agrupaciones");
        values.put(TT_DESCRIPTION_CA, "Agrupacions");
        values.put(TT_DESCRIPTION_IT, "Gruppi");
        values.put(TT_DESCRIPTION_FR, "Groupes");

        database.insert(SEARCH_TYPE_TABLE_NAME, null, values);

        values.put(TT_DESCRIPTION, "Tiendas de música");
        values.put(TT_DESCRIPTION_EN, "Music Stores");
        values.put(TT_DESCRIPTION_ES, "Tiendas de música");
        values.put(TT_DESCRIPTION_CA, "Tendes de música");
        values.put(TT_DESCRIPTION_IT, "Negozi di musica");
        values.put(TT_DESCRIPTION_FR, "Magasins de musique");

        database.insert(SEARCH_TYPE_TABLE_NAME, null, values);

        values.put(TT_DESCRIPTION, "Locales de conciertos");
        values.put(TT_DESCRIPTION_EN, "Live music venues");
        values.put(TT_DESCRIPTION_ES, "Locales de conciertos");
        values.put(TT_DESCRIPTION_CA, "Locals de concerts");
        values.put(TT_DESCRIPTION_IT, "Locali con musica dal vivo");
        values.put(TT_DESCRIPTION_FR, "Locale avec musique live");

        database.insert(SEARCH_TYPE_TABLE_NAME, null, values);
    }

    /**
     * Runs on every open, before onCreate or onUpgrade. It sets the locale SQLite uses for
     * LOCALIZED collation.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setLocale(new Locale("ca_ES"));
    }

    /**
     * Same pattern as the search types: ids 1 to 4 follow the order of the inserts below.
     */
    public void llenarTablaSubtiposBusquedas(SQLiteDatabase database) {

        // Creamos el conjunto de datos para insertar en la tabla.
        ContentValues values = new ContentValues();

        // Insertamos los datos.
        values.put(STT_DESCRIPTION, "Charangas");
        values.put(STT_DESCRIPTION_EN, "Street bands");
        values.put(STT_DESCRIPTION_ES, "Charangas");
        values.put(STT_DESCRIPTION_CA, "Xarangues");
        values.put(STT_DESCRIPTION_IT, "Street bands");
        values.put(STT_DESCRIPTION_FR, "Fanfares de rue");

        database.insert(SEARCH_SUBTYPE_TABLE_NAME, null, values);

        values.put(STT_DESCRIPTION, "Grupos");
        values.put(STT_DESCRIPTION_EN, "Groups");
        values.put(STT_DESCRIPTION_ES, "Grupos");
        values.put(STT_DESCRIPTION_CA, "Grups");
        values.put(STT_DESCRIPTION_IT, "Gruppi");
        values.put(STT_DESCRIPTION_FR, "Groupes");

        database.insert(SEARCH_SUBTYPE_TABLE_NAME, null, values);

        values.put(STT_DESCRIPTION, "Batucadas");
        values.put(STT_DESCRIPTION_EN, "Batucadas");
        values.put(STT_DESCRIPTION_ES, "Batucadas");
        values.put(STT_DESCRIPTION_CA, "Batucades");
        values.put(STT_DESCRIPTION_IT, "Batucadas");
        values.put(STT_DESCRIPTION_FR, "Batucadas");

        database.insert(SEARCH_SUBTYPE_TABLE_NAME, null, values);

        values.put(STT_DESCRIPTION, "Música de cámara");
        values.put(STT_DESCRIPTION_EN, "Chamber music");
        values.put(STT_DESCRIPTION_ES, "Música de cámara");
        values.put(STT_DESCRIPTION_CA, "Música de cambra");
        values.put(STT_DESCRIPTION_IT, "Musica da camera");
        values.put(STT_DESCRIPTION_FR, "Musique de chambre");

        database.insert(SEARCH_SUBTYPE_TABLE_NAME, null, values);
    }
}
