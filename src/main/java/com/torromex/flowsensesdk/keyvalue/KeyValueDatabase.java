package com.torromex.flowsensesdk.keyvalue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Singleton SQLite helper holding the partner key/value table.
 * <p>
 * Columns: key TEXT PRIMARY KEY, type TEXT (string, boolean, number or date), value TEXT and
 * unsent INTEGER, which is {@link #UNSENT_NEW} after a write, {@link #UNSENT_PENDING} while a send
 * is under way and {@link #SENT} once the API accepted it.
 */
public class KeyValueDatabase extends SQLiteOpenHelper {

    public static final int SENT = 0;
    public static final int UNSENT_NEW = 1;
    public static final int UNSENT_PENDING = 2;

    public static final String TABLE_NAME = "KeyValuesTable";

    private static final String DATABASE_NAME = "TorromexKeyValuesDB";
    private static final int DATABASE_VERSION = 1;

    private static KeyValueDatabase instance = null;

    /**
     * Holds the application context, so no Activity is kept alive by the singleton.
     */
    public static synchronized KeyValueDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new KeyValueDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private KeyValueDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + TABLE_NAME + " (key TEXT PRIMARY KEY, "
                + "type TEXT, value TEXT, unsent INTEGER NOT NULL DEFAULT " + UNSENT_NEW + ");");
    }

    // Only one version exists so far; nothing to migrate.
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }
}
