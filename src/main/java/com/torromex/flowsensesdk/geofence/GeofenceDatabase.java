package com.torromex.flowsensesdk.geofence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Singleton SQLite helper that holds the geofences table.
 */
public class GeofenceDatabase extends SQLiteOpenHelper {


    /**
     * Raising this calls onUpgrade, which is empty. Existing tables stay unchanged, so schema
     * changes in onCreate reach only fresh installs.
     */
    public static int databaseVersion = 2;

    private static GeofenceDatabase instance = null;

    public static String databaseName = "TorromexGeofencesDB";
    private static String tableName = "GeofencesTable";


    /**
     * Save a instance of the database to reduce call to getInstance and other consecutive calls.
     * @param context Context from which the instance is being retrieved
     * @return Instance of the database
     */
    public static synchronized GeofenceDatabase getInstance(Context context) {
        if (instance == null) {

            // The application context is held, so the singleton keeps no Activity alive.
            instance = new GeofenceDatabase(context.getApplicationContext());

        }
        return instance;
    }


    public GeofenceDatabase(Context context) {
        super(context, databaseName, null, databaseVersion);
    }


    public static String getTableName() {
        return tableName;
    }

    /**
     * The key is (id, action), so one id can have one row per action.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Create the geofences table

        database.execSQL("CREATE TABLE " + tableName + " (id TEXT, "
                + "N REAL, S REAL, E REAL, W REAL, action TEXT, "
                + "LAT REAL, LON REAL, RADIUS INTEGER, "
                + "torromex INTEGER, minDuration INTEGER, PRIMARY KEY(id, action));");
    }


    // Required override; no migration is performed
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

}
