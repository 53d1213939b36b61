/*
 * Stand-in for the configuration server (unit lookup, object info, unit configuration, MQTT unit list): a small HTTP
 * server on this machine that answers from the JSON data file it is started with. Unknown ids answer 404. A request
 * without an Authorization header answers 401, as the server does; what the header holds is not checked (the stand-in
 * knows no real credentials).
 * Data file: {"units": [{"serialNumber", "objectId", "hwModules": [..], "driverModules": [..],
 *             "configuration": {"objectProperties": [..]}}], "objects": [{"serialNumber": "<objectId>", "objectName", ..}]}
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * One handler, started by the constructor on the loopback address, strips the /api/v1 prefix,
 * splits the path on slashes and finds the unit or object whose serialNumber is the second
 * segment. A unit reply copies it without its configuration, a configuration reply copies only
 * that block plus the requested serial, and both, like object replies, add statusCode 200. The
 * MQTT list keeps units whose hwModules text holds 3 as a whole number: [3,5] counts, [13] does
 * not.
 */
public final class ConfigServer {
    private final JSONObject data;
    private final HttpServer server;

    public ConfigServer(String dataJson, int port) throws IOException, JSONException {
        this.data = new JSONObject(dataJson);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    /** The base URL to give the SDK, e.g. http://127.0.0.1:PORT/api/v1/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/api/v1/?", "").split("/");
        String body = null;
        int status = 404;
        try {
            if (!exchange.getRequestHeaders().containsKey("Authorization")) {
                status = 401;
            } else if (path.length == 2 && path[0].equals("units") && path[1].equals("mqtt")) {
                body = mqttUnits().toString();
            } else if (path.length >= 2 && path[0].equals("units")) {
                JSONObject unit = find("units", path[1]);
                if (unit != null && path.length == 2) {
                    JSONObject reply = new JSONObject(unit.toString());
                    reply.remove("configuration");
                    body = reply.put("statusCode", 200).toString();
                } else if (unit != null && path.length == 3 && path[2].equals("configuration")) {
                    JSONObject reply = new JSONObject(unit.optJSONObject("configuration").toString());
                    body = reply.put("statusCode", 200).put("serialNumber", path[1]).toString();
                }
            } else if (path.length == 2 && path[0].equals("objects")) {
                JSONObject object = find("objects", path[1]);
                body = object == null ? null : new JSONObject(object.toString()).put("statusCode", 200).toString();
            }
        } catch (JSONException e) {
            body = null;
        }
        if (body != null) {
            status = 200;
        } else {
            body = "{\"statusCode\":" + status + ",\"error\":\"" + (status == 401 ? "Unauthorized" : "Not Found")
                    + "\",\"message\":\"" + exchange.getRequestURI().getPath() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject find(String list, String serial) throws JSONException {
        JSONArray items = data.optJSONArray(list);
        for (int i = 0; items != null && i < items.length(); i++) {
            if (serial.equals(items.getJSONObject(i).optString("serialNumber"))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** Units reached over MQTT (hardware module 3). */
    private JSONArray mqttUnits() throws JSONException {
        JSONArray units = data.optJSONArray("units");
        JSONArray reply = new JSONArray();
        for (int i = 0; units != null && i < units.length(); i++) {
            JSONArray modules = units.getJSONObject(i).optJSONArray("hwModules");
            if (modules != null && modules.toString().matches(".*\\b3\\b.*")) {
                reply.put(new JSONObject().put("serialNumber", units.getJSONObject(i).getString("serialNumber")));
            }
        }
        return reply;
    }

    /** java configserver.ConfigServer DATA.json [PORT] */
    public static void main(String[] args) throws Exception {
        ConfigServer server = new ConfigServer(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("configuration server at " + server.baseUrl());
    }
}
