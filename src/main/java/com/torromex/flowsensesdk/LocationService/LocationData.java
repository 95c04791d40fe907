/*
 * Holds one immutable-by-API snapshot of location configuration: a list of coordinate arrays,
 * named groups of string lists, and an integer version, all fixed at construction and only read
 * back afterwards.
 */
package com.torromex.flowsensesdk.LocationService;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationData {

    /**
     * Each array's coordinate layout is not fixed here; the getters return these same list and map
     * objects, so callers that modify them change this instance.
     */
    private ArrayList<double[]> polygons;
    private HashMap<String, ArrayList<String>> categories;
    private int version;

    public LocationData(ArrayList<double[]> polygons, HashMap<String, ArrayList<String>> categories, int version) {
        this.polygons = polygons;
        this.categories = categories;
        this.version = version;
    }

    public ArrayList<double[]> getPolygons() {
        return polygons;
    }

    public HashMap<String, ArrayList<String>> getCategories() {
        return categories;
    }

    public int getVersion() {
        return version;
    }
}
