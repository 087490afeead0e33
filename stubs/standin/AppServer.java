// Stand-in for the game's app server: not the real server; a small HTTP server on 127.0.0.1 that
// answers the requests the client makes, in the shape the client reads.
//   POST <base>/service.php (form-encoded: requestType, deviceUID, requestData, ...) answers
//     {"UID": ..., "jdata": {...}}: a new device (empty deviceUID) gets a new UID, a known one is
//     echoed back. It cannot verify store receipts, so it never delivers a paid pack.
//   GET <base>/<appcode>/resources/<file> serves a plain file from <folder>/resources, or 404.
// Its data folder (IAPsList.json, the pack catalogue, and resources/) defaults to stubs/standin
// under the working directory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class AppServer {

    /** A plain file name: no folder parts, and not "." or "..". */
    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._@-]*");

    private final File folder;
    private HttpServer server;
    private String baseUrl;

    /** Serves from stubs/standin under the working directory (the project folder under Maven). */
    public AppServer() {
        this(new File("stubs/standin"));
    }

    /** Serves the catalogue folder/IAPsList.json and the files in folder/resources. */
    public AppServer(File folder) {
        this.folder = folder;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, "http://127.0.0.1:<port>". */
    public synchronized String start() throws IOException {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/", this::handle);
            s.start();
            server = s;
            baseUrl = "http://127.0.0.1:" + s.getAddress().getPort();
        }
        return baseUrl;
    }

    /** The base URL while running; null before start. */
    public synchronized String getBaseUrl() {
        return baseUrl;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/service.php")) {
                if (method.equals("POST")) {
                    answerService(exchange);
                } else {
                    send(exchange, 405, "text/plain; charset=utf-8", bytes("method not allowed"));
                }
                return;
            }
            String[] parts = path.split("/", -1);
            // "/<appcode>/resources/<file>" splits into "", appcode, "resources", file.
            if (parts.length == 4 && parts[0].isEmpty() && PLAIN_NAME.matcher(parts[1]).matches()
                    && parts[2].equals("resources")) {
                if (method.equals("GET")) {
                    answerResource(exchange, parts[3]);
                } else {
                    send(exchange, 405, "text/plain; charset=utf-8", bytes("method not allowed"));
                }
                return;
            }
            send(exchange, 404, "text/plain; charset=utf-8", bytes("not found"));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=utf-8", bytes("server error: " + e));
        } finally {
            exchange.close();
        }
    }

    //--- service.php ------------------------------------------------------------------------------

    private void answerService(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));

        String uid = form.getOrDefault("deviceUID", "");
        if (uid.isEmpty()) {
            uid = UUID.randomUUID().toString();
        }

        JSONObject requestData = parseObject(form.get("requestData"));
        String requestType = form.getOrDefault("requestType", "");

        try {
            JSONObject jdata = new JSONObject();
            switch (requestType) {
                case "Opened":
                case "LogGamePlay":
                    jdata.put("GamePlaysLog", gamePlays(requestData));
                    jdata.put("IAPsOwned", new JSONArray());
                    break;
                case "IAPList":
                    jdata.put("GamePlaysLog", gamePlays(requestData));
                    jdata.put("IAPsList", catalogue());
                    break;
                case "LogPurchases":
                case "IAPPurchase":
                case "IAPRestore":
                    // Receipts cannot be verified here, so nothing is owned and no pack is delivered.
                    jdata.put("IAPsOwned", new JSONArray());
                    jdata.put("IAPsPayload", new JSONArray());
                    break;
                default:
                    break;
            }

            JSONObject reply = new JSONObject();
            reply.put("UID", uid);
            reply.put("jdata", jdata);
            send(exchange, 200, "application/json; charset=utf-8", bytes(reply.toString()));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain; charset=utf-8", bytes("server error: " + e.getMessage()));
        }
    }

    /** The game plays the client sent ("GamePlays"), those that name a puzzle, as received. */
    private static JSONArray gamePlays(JSONObject requestData) {
        JSONArray logged = new JSONArray();
        JSONArray sent = requestData.optJSONArray("GamePlays");
        if (sent != null) {
            for (int i = 0; i < sent.length(); i++) {
                JSONObject play = sent.optJSONObject(i);
                if (play != null && play.has("PuzzleNumber")) {
                    logged.put(play);
                }
            }
        }
        return logged;
    }

    /** The pack catalogue, read from IAPsList.json each time; empty when missing or unreadable. */
    private JSONArray catalogue() {
        File file = new File(folder, "IAPsList.json");
        try {
            return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONArray();
        }
    }

    private static JSONObject parseObject(String text) {
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                // Not an object: treated as no data.
            }
        }
        return new JSONObject();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                form.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // A badly escaped pair is skipped.
            }
        }
        return form;
    }

    //--- resources --------------------------------------------------------------------------------

    private void answerResource(HttpExchange exchange, String name) throws IOException {
        File resources = new File(folder, "resources");
        File file = new File(resources, name);
        if (!PLAIN_NAME.matcher(name).matches() || !file.isFile()
                || !file.getCanonicalFile().getParentFile().equals(resources.getCanonicalFile())) {
            send(exchange, 404, "text/plain; charset=utf-8", bytes("not found"));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        if (lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        return "application/octet-stream";
    }

    //--- plumbing ---------------------------------------------------------------------------------

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
