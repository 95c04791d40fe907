package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Blocking HTTP client for the backend API. Call it from a background thread.
 *
 * String answers are the response body as a JSON object with the HTTP status added under "code"
 * as a string. List answers are the "geofences" array parsed by Gson (each entry a map). Every
 * method returns null when no answer came back; list methods also return null for any status
 * other than 200. The base address is the system property flowsense.api.url.
 */
public class WebClient {

    private static final String TAG = "TorromexSDK";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public String postDevice(String json, String authToken) {
        return answer(request("POST", "/devices", json, authToken));
    }

    public String updateDevice(String json, String deviceId, String authToken) {
        return answer(request("PUT", "/devices/" + encode(deviceId), json, authToken));
    }

    public String postArrival(String json, String deviceId, String authToken) {
        return answer(request("POST", "/devices/" + encode(deviceId) + "/arrivals", json, authToken));
    }

    public String postDeparture(String json, String deviceId, String authToken) {
        return answer(request("POST", "/devices/" + encode(deviceId) + "/departures", json, authToken));
    }

    public String getLastPing(String deviceId, String authToken) {
        return answer(request("GET", "/devices/" + encode(deviceId) + "/ping", null, authToken));
    }

    /**
     * Geofences near lat/lon changed since the stored FSLastModifiedInsert time (0 asks for all).
     */
    public List<Object> getGeofences(String deviceId, String authToken, String lat, String lon, Context context) {
        long since = PreferenceManager.getDefaultSharedPreferences(context).getLong("FSLastModifiedInsert", 0);
        String path = "/devices/" + encode(deviceId) + "/geofences?lat=" + encode(lat)
                + "&lon=" + encode(lon) + "&since=" + since;
        return geofenceList(request("GET", path, null, authToken));
    }

    /**
     * Ids of geofences deleted since the stored FSLastModifiedDelete time (0 asks for all).
     */
    public List<Object> getDeletedGeofences(String deviceId, String authToken, Context context) {
        long since = PreferenceManager.getDefaultSharedPreferences(context).getLong("FSLastModifiedDelete", 0);
        String path = "/devices/" + encode(deviceId) + "/geofences/deleted?since=" + since;
        return geofenceList(request("GET", path, null, authToken));
    }

    /** Status code and body of one exchange. */
    private static class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Sends one request; body null sends none. Returns null when the exchange fails.
     */
    private Reply request(String method, String path, String body, String authToken) {
        HttpURLConnection conn = null;
        try {
            String base = System.getProperty("flowsense.api.url", "http://localhost:8080");
            conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            if (authToken != null) {
                conn.setRequestProperty("Authorization", "Token " + authToken);
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new Reply(code, readAll(in));
        } catch (Exception e) {
            Log.e(TAG, "Request " + method + " " + path + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The body as a JSON object (empty when it is not one) with "code" added. */
    private String answer(Reply reply) {
        if (reply == null) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(reply.body);
        } catch (Exception e) {
            json = new JSONObject();
        }
        try {
            json.put("code", String.valueOf(reply.code));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
        return json.toString();
    }

    /** The "geofences" array of a 200 answer; null otherwise. */
    @SuppressWarnings("unchecked")
    private List<Object> geofenceList(Reply reply) {
        if (reply == null || reply.code != 200) {
            if (reply != null) {
                Log.e(TAG, "Geofence request answered " + reply.code);
            }
            return null;
        }
        try {
            JsonElement list = JsonParser.parseString(reply.body).getAsJsonObject().get("geofences");
            return new Gson().fromJson(list, List.class);
        } catch (Exception e) {
            Log.e(TAG, "Could not read geofences: " + e);
            return null;
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }
}
