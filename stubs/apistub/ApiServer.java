/*
 * Stand-in for the product's backend API server, which can't be had. A small in-memory HTTP server
 * (com.sun.net.httpserver + Gson, no Android classes) serving the routes the SDK's WebClient calls:
 * device registration and updates, arrivals, departures, pings, geofence downloads from the data
 * file apistub/geofences.json on the class path, and analytics records posted to /streams/{name}.
 * Run it with main (port in args[0], default 8080) or in-process with start(port).
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiServer {

    private final HttpServer server;
    private final JsonArray geofences;
    private final JsonArray deleted;

    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, String> lastArrivalPoi = new HashMap<>();
    private final Map<String, Long> lastPing = new HashMap<>();
    private final List<JsonObject> arrivals = new ArrayList<>();
    private final List<JsonObject> departures = new ArrayList<>();
    private final List<String> records = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer api = start(port);
        System.out.println("API server listening on http://localhost:" + api.port());
    }

    /** Starts a server on localhost; port 0 picks any free port. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    private ApiServer(int port) throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("/apistub/geofences.json");
        if (in == null) {
            throw new IllegalStateException("apistub/geofences.json is not on the class path");
        }
        JsonObject data;
        try {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        geofences = data.getAsJsonArray("geofences");
        deleted = data.getAsJsonArray("deleted");

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Copies of the stored devices, keyed by install_uuid. */
    public synchronized Map<String, JsonObject> devices() {
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> e : devices.entrySet()) {
            copy.put(e.getKey(), e.getValue().deepCopy());
        }
        return copy;
    }

    /** Posted arrivals in order, each with device_id and the poi_unique_uuid answered. */
    public synchronized List<JsonObject> arrivals() {
        return new ArrayList<>(arrivals);
    }

    /** Posted departures in order, each with device_id added. */
    public synchronized List<JsonObject> departures() {
        return new ArrayList<>(departures);
    }

    /** Bodies of the analytics records posted to /streams/{name}, in order. */
    public synchronized List<String> records() {
        return new ArrayList<>(records);
    }

    /** An answer: status code and JSON body. */
    private static class Reply {
        final int code;
        final JsonObject body;

        Reply(int code, JsonObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(method, path, exchange.getRequestHeaders().getFirst("Authorization"),
                    query(exchange.getRequestURI().getRawQuery()), new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        System.out.println(method + " " + path + " " + reply.code);
        byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private synchronized Reply route(String method, String path, String auth, Map<String, String> query,
                                     String body) {
        String[] parts = path.replaceAll("/+$", "").split("/");
        // parts[0] is the empty text before the leading slash. The delivery stream has credentials
        // of its own, so it takes no API token.
        if (parts.length == 3 && parts[1].equals("streams")) {
            if (!method.equals("POST")) return error(405, "method not allowed");
            records.add(body);
            return new Reply(200, new JsonObject());
        }
        String token = auth == null ? "" : auth.trim();
        if (token.equals("Token") || token.startsWith("Token ")) {
            token = token.substring("Token".length()).trim();
        }
        if (token.isEmpty()) {
            return error(401, "missing auth token");
        }
        if (parts.length < 2 || !parts[1].equals("devices")) {
            return error(404, "not found");
        }
        if (parts.length == 2) {
            if (!method.equals("POST")) return error(405, "method not allowed");
            return createDevice(body);
        }

        String id = parts[2];
        JsonObject device = devices.get(id);
        String action = parts.length == 3 ? "" : String.join("/", Arrays.copyOfRange(parts, 3, parts.length));
        if (!action.equals("") && !action.equals("arrivals") && !action.equals("departures")
                && !action.equals("ping") && !action.equals("geofences") && !action.equals("geofences/deleted")) {
            return error(404, "not found");
        }
        if (device == null) {
            return error(404, "unknown device " + id);
        }

        String wanted = action.equals("") ? "PUT"
                : action.equals("arrivals") || action.equals("departures") ? "POST" : "GET";
        if (!method.equals(wanted)) {
            return error(405, "method not allowed");
        }
        switch (action) {
            case "":
                return updateDevice(device, body);
            case "arrivals":
                return arrival(id, body);
            case "departures":
                return departure(id, body);
            case "ping":
                return ping(id);
            case "geofences":
                return nearGeofences(query);
            default:
                return deletedGeofences(query);
        }
    }

    private Reply createDevice(String body) {
        JsonObject json = parseObject(body);
        if (json == null) {
            return error(400, "body is not a JSON object");
        }
        JsonElement install = json.get("install_uuid");
        if (install == null || install.isJsonNull() || install.getAsString().isEmpty()) {
            return error(400, "install_uuid missing");
        }
        String id = install.getAsString();
        json.addProperty("torromex_uuid", UUID.randomUUID().toString());
        json.addProperty("partner_uuid", UUID.randomUUID().toString());
        json.addProperty("campaign_uuid", UUID.randomUUID().toString());
        devices.put(id, json);
        lastArrivalPoi.remove(id);
        lastPing.remove(id);

        JsonObject answer = new JsonObject();
        answer.addProperty("device_id", id);
        answer.add("torromex_uuid", json.get("torromex_uuid"));
        answer.add("partner_uuid", json.get("partner_uuid"));
        answer.add("campaign_uuid", json.get("campaign_uuid"));
        return new Reply(201, answer);
    }

    private Reply updateDevice(JsonObject device, String body) {
        if (!body.trim().isEmpty()) {
            JsonObject json = parseObject(body);
            if (json == null) {
                return error(400, "body is not a JSON object");
            }
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                device.add(e.getKey(), e.getValue());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("campaign_uuid", device.get("campaign_uuid"));
        answer.add("torromex_uuid", device.get("torromex_uuid"));
        return new Reply(200, answer);
    }

    private Reply arrival(String id, String body) {
        JsonObject json = parseObject(body);
        Double lat = json == null ? null : number(json.get("lat"));
        Double lon = json == null ? null : number(json.get("lon"));
        if (lat == null || lon == null) {
            return error(400, "lat and lon are required");
        }
        String poi = "";
        for (JsonElement e : geofences) {
            JsonObject box = e.getAsJsonObject();
            if (box.get("S").getAsDouble() < lat && lat < box.get("N").getAsDouble()
                    && box.get("W").getAsDouble() < lon && lon < box.get("E").getAsDouble()) {
                poi = box.get("id").getAsString();
                break;
            }
        }
        boolean stopSending = !poi.isEmpty() && poi.equals(lastArrivalPoi.get(id));
        lastArrivalPoi.put(id, poi);

        json.addProperty("device_id", id);
        json.addProperty("poi_unique_uuid", poi);
        arrivals.add(json);

        JsonObject answer = new JsonObject();
        answer.addProperty("poi_unique_uuid", poi);
        answer.addProperty("stop_sending", stopSending);
        return new Reply(201, answer);
    }

    private Reply departure(String id, String body) {
        JsonObject json = body.trim().isEmpty() ? new JsonObject() : parseObject(body);
        if (json == null) {
            return error(400, "body is not a JSON object");
        }
        json.addProperty("device_id", id);
        departures.add(json);
        return new Reply(201, new JsonObject());
    }

    private Reply ping(String id) {
        Long previous = lastPing.get(id);
        lastPing.put(id, System.currentTimeMillis());
        JsonObject answer = new JsonObject();
        if (previous == null) {
            answer.add("last_ping", JsonNull.INSTANCE);
        } else {
            answer.addProperty("last_ping", previous);
        }
        return new Reply(200, answer);
    }

    private Reply nearGeofences(Map<String, String> query) {
        Double lat = number(query.get("lat"));
        Double lon = number(query.get("lon"));
        if (lat == null || lon == null) {
            return error(400, "lat and lon are required");
        }
        long since = since(query);
        JsonArray list = new JsonArray();
        for (JsonElement e : geofences) {
            JsonObject box = e.getAsJsonObject();
            double centreLat = (box.get("N").getAsDouble() + box.get("S").getAsDouble()) / 2;
            double centreLon = (box.get("E").getAsDouble() + box.get("W").getAsDouble()) / 2;
            if (Math.abs(centreLat - lat) <= 1 && Math.abs(centreLon - lon) <= 1
                    && box.get("modified").getAsLong() > since) {
                list.add(box.deepCopy());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("geofences", list);
        return new Reply(200, answer);
    }

    private Reply deletedGeofences(Map<String, String> query) {
        long since = since(query);
        JsonArray list = new JsonArray();
        for (JsonElement e : deleted) {
            JsonObject gone = e.getAsJsonObject();
            if (gone.get("deleted").getAsLong() > since) {
                JsonObject entry = new JsonObject();
                entry.add("id", gone.get("id"));
                list.add(entry);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("geofences", list);
        return new Reply(200, answer);
    }

    private static long since(Map<String, String> query) {
        try {
            return query.containsKey("since") ? Long.parseLong(query.get("since")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Reply error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new Reply(code, body);
    }

    private static JsonObject parseObject(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A number, or numeric text, as a double; null when absent or not numeric. */
    private static Double number(Object value) {
        try {
            if (value instanceof JsonElement) {
                return ((JsonElement) value).getAsDouble();
            }
            return value == null ? null : Double.valueOf(value.toString());
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
