package com.torromex.flowsensesdk.keyvalue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.torromex.flowsensesdk.Logger;

/**
 * Marks key/value rows as sent once the API accepted them.
 */
public class KeyValueSyncer {

    private static KeyValueSyncer instance = null;

    private final KeyValueDatabase dbHelper;

    /**
     * dbHelper is used only on the first call; later callers get the first instance.
     */
    public static synchronized KeyValueSyncer getInstance(KeyValueDatabase dbHelper) {
        if (instance == null) {
            instance = new KeyValueSyncer(dbHelper);
        }
        return instance;
    }

    private KeyValueSyncer(KeyValueDatabase dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Sets the rows handed out by the last send (pending) to sent. Rows written again since then
     * are back to unsent and stay unsent.
     */
    public void sync() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("unsent", KeyValueDatabase.SENT);
        int rows = db.update(KeyValueDatabase.TABLE_NAME, values, "unsent = ?",
                new String[]{String.valueOf(KeyValueDatabase.UNSENT_PENDING)});
        Logger.log(1, "Key values marked as sent: " + rows);
    }
}
