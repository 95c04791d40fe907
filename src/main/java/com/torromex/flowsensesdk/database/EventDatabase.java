package com.torromex.flowsensesdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.keyvalue.KeyValueDatabase;
import com.torromex.flowsensesdk.logging.ErrorReporter;
import com.torromex.flowsensesdk.network.KeyValuesTask;
import com.torromex.flowsensesdk.payload.PartnerTagsJson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Partner tags: typed key/value pairs kept in {@link KeyValueDatabase} until the API accepted
 * them. Each put stores the pair at once as unsent, replacing an earlier value of the same key;
 * {@link #send()} hands every unsent pair to {@link KeyValuesTask}.
 */
public class EventDatabase {

    private static final String TYPE_STRING = "string";
    private static final String TYPE_BOOLEAN = "boolean";
    private static final String TYPE_NUMBER = "number";
    private static final String TYPE_DATE = "date";

    private final Context context;
    private final KeyValueDatabase dbHelper;

    public EventDatabase(Context context) {
        this.context = context.getApplicationContext();
        this.dbHelper = KeyValueDatabase.getInstance(this.context);
    }

    public void putString(String key, String value) {
        write(key, TYPE_STRING, value);
    }

    public void putBoolean(String key, boolean value) {
        write(key, TYPE_BOOLEAN, String.valueOf(value));
    }

    public void putNumber(String key, Double value) {
        write(key, TYPE_NUMBER, value == null ? null : value.toString());
    }

    /**
     * Stored and sent as "yyyy-MM-dd" in the device's time zone.
     */
    public void putDate(String key, Date value) {
        String text = null;
        if (value != null) {
            text = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(value);
        }
        write(key, TYPE_DATE, text);
    }

    /**
     * A tag is a boolean pair named after the tag.
     */
    public void addTag(String tag, boolean value) {
        putBoolean(tag, value);
    }

    /**
     * Every stored row, oldest write first, as maps with String "key", String "value" and Integer
     * "unsent" (0 once sent).
     */
    public ArrayList<HashMap<String, Object>> getKeyValues() {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(KeyValueDatabase.TABLE_NAME, new String[]{"key", "value", "unsent"},
                null, null, null, null, "rowid ASC");
        try {
            while (cursor.moveToNext()) {
                HashMap<String, Object> row = new HashMap<String, Object>();
                row.put("key", cursor.getString(0));
                row.put("value", cursor.getString(1));
                row.put("unsent", cursor.getInt(2));
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * Sends every pair not yet accepted by the API (new ones and ones whose earlier send did not
     * succeed) and marks them pending until {@code KeyValueSyncer.sync()} marks them sent. Does
     * nothing when there is nothing to send.
     */
    public void send() {
        try {
            HashMap<String, HashMap<String, Object>> partnerTags = collectUnsent();
            if (partnerTags == null) {
                Logger.log(1, "No key values to send");
                return;
            }
            String json = new PartnerTagsJson().buildPartnerTagsJson(partnerTags);
            if (json.equals("")) {
                return;
            }
            new KeyValuesTask(context).execute(json);
        } catch (Exception e) {
            ErrorReporter.reportError(context, e);
        }
    }

    /**
     * Same as {@link #send()}.
     */
    public void save() {
        send();
    }

    /**
     * Reads the unsent rows and marks them pending in one transaction, so a row written meanwhile
     * is neither lost nor marked pending without being read.
     *
     * @return the four groups PartnerTagsJson expects, or null when no row is unsent.
     */
    private HashMap<String, HashMap<String, Object>> collectUnsent() {
        HashMap<String, Object> strings = new HashMap<String, Object>();
        HashMap<String, Object> booleans = new HashMap<String, Object>();
        HashMap<String, Object> numbers = new HashMap<String, Object>();
        HashMap<String, Object> dates = new HashMap<String, Object>();
        int count = 0;

        String[] unsentArgs = new String[]{String.valueOf(KeyValueDatabase.SENT)};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.query(KeyValueDatabase.TABLE_NAME, new String[]{"key", "type", "value"},
                    "unsent != ?", unsentArgs, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    String type = cursor.getString(1);
                    String value = cursor.getString(2);
                    count++;
                    if (TYPE_BOOLEAN.equals(type)) {
                        booleans.put(key, value == null ? null : Boolean.valueOf(value));
                    } else if (TYPE_NUMBER.equals(type)) {
                        numbers.put(key, value == null ? null : Double.valueOf(value));
                    } else if (TYPE_DATE.equals(type)) {
                        dates.put(key, value);
                    } else {
                        strings.put(key, value);
                    }
                }
            } finally {
                cursor.close();
            }

            if (count > 0) {
                ContentValues pending = new ContentValues();
                pending.put("unsent", KeyValueDatabase.UNSENT_PENDING);
                db.update(KeyValueDatabase.TABLE_NAME, pending, "unsent != ?", unsentArgs);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (count == 0) {
            return null;
        }
        HashMap<String, HashMap<String, Object>> partnerTags = new HashMap<String, HashMap<String, Object>>();
        partnerTags.put("key_values", strings);
        partnerTags.put("key_booleans", booleans);
        partnerTags.put("key_numbers", numbers);
        partnerTags.put("key_dates", dates);
        return partnerTags;
    }

    /**
     * Inserts or replaces the row for key as unsent.
     */
    private void write(String key, String type, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("type", type);
            values.put("value", value);
            values.put("unsent", KeyValueDatabase.UNSENT_NEW);
            dbHelper.getWritableDatabase().insertWithOnConflict(KeyValueDatabase.TABLE_NAME, null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            ErrorReporter.reportError(context, e);
        }
    }
}
