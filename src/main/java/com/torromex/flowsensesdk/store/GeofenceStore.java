package com.torromex.flowsensesdk.store;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps an in-memory list and persists it as an unordered string set.
 */
public class GeofenceStore {

    private static GeofenceStore instance = null;

    private ArrayList<String> geofences;

    public static synchronized GeofenceStore getInstance() {
        if (instance == null) {
            instance = new GeofenceStore();
        }
        return instance;
    }

    private void saveGeofences(Context context, ArrayList<String> geofences) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // the list is copied into a new set before it is stored
        Set<String> set = new HashSet<String>();
        // Copying into a HashSet drops duplicates and order, so a reload returns distinct names in
        // no fixed order.
        set.addAll(geofences);
        editor.putStringSet("FSGeofenceSet", set);
        editor.apply();
    }

    private ArrayList<String> loadGeofences(Context context){
        if (this.geofences == null){
            this.geofences = new ArrayList<>();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Null when nothing has been saved. In that case the in-memory list is returned unchanged;
        // otherwise it is replaced by the stored names.
        Set<String> set = preferences.getStringSet("FSGeofenceSet", null);
        if (set != null){
            geofences.clear();
            geofences.addAll(set);
        }
        return this.geofences;
    }

    public ArrayList<String> getGeofences(Context context){
        return loadGeofences(context);
    }

    public void addGeofences(ArrayList<String> inGeofences, Context context) {
        if (this.geofences == null) {
            // Starts from the stored names, so saving does not drop them.
            loadGeofences(context);
            Logger.log(1, "Inside Geofences was null");
        }

        this.geofences.addAll(inGeofences);
        saveGeofences(context, this.geofences);
    }

    /**
     * Clears only the in-memory list. The stored set stays and is read back on the next load.
     */
    public void reset(){
        this.geofences = null;
    }
}
