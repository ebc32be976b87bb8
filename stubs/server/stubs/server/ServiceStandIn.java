/* Stand-in for the service at serviceBaseUrl, the content files and the licence servers, which these machines cannot reach: a small loopback HTTP server answering from the data files in stubs/content. */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves, on loopback:
 * <ul>
 * <li>/services/s3services/mobile/settings: settings.json;</li>
 * <li>/services/s3services/mobile/postplayinfo and playinfo: stores a posted position per device
 * and content url, and answers it (404 while none is stored);</li>
 * <li>/services/s3services/mobile/ContentPlaybackDetails: the catalogue's rendition of the posted
 * content id in the first of the posted device's DRMs that the catalogue has, else its clear one
 * ("None");</li>
 * <li>/services/s3services/video/chromecastmetadata/?contentId=N: the catalogue's metadata;</li>
 * <li>/Analytics/PushEvent/: stores the posted events;</li>
 * <li>/content/NAME: the files of stubs/content;</li>
 * <li>/licence/...: the licence servers, which always refuse with licence.json.</li>
 * </ul>
 * "${base}" in the data files stands for this server's own base url.
 */
public class ServiceStandIn {

    private final HttpServer server;
    private final File content;
    private final String base;
    private final Map<String, String> playInfo = new ConcurrentHashMap<String, String>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public ServiceStandIn(int port, File content) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException ex) {
                send(exchange, 500, "text/plain", ex.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** A server on any free port, with the data files of stubs/content. */
    public static ServiceStandIn start() throws IOException {
        return new ServiceStandIn(0, new File("stubs/content"));
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** The events posted to /Analytics/PushEvent/, oldest first. */
    public List<String> events() {
        return new ArrayList<String>(events);
    }

    /** Every request answered: "METHOD path?query [header SWANKPORTAL] body". */
    public List<String> requests() {
        return new ArrayList<String>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String portalHeader = exchange.getRequestHeaders().getFirst("SWANKPORTAL");
        requests.add(method + " " + path + (query == null ? "" : "?" + query)
                + (portalHeader == null ? "" : " [SWANKPORTAL " + portalHeader + "]") + " " + body);
        Map<String, String> params = parseQuery(query);

        if (path.equals("/services/s3services/mobile/settings")) {
            send(exchange, 200, "application/json", data("settings.json"));
        } else if (path.equals("/services/s3services/mobile/postplayinfo")) {
            JsonObject posted = JsonParser.parseString(body).getAsJsonObject();
            playInfo.put(key(posted.get("DeviceId").getAsString(), posted.get("ContentUrl").getAsString()), body);
            send(exchange, 200, "application/json", "{}");
        } else if (path.equals("/services/s3services/mobile/playinfo")) {
            String stored = playInfo.get(key(params.get("DeviceId"), params.get("ContentUrl")));
            send(exchange, stored == null ? 404 : 200, "application/json", stored == null ? "{}" : stored);
        } else if (path.equals("/services/s3services/mobile/ContentPlaybackDetails")) {
            contentPlaybackDetails(exchange, JsonParser.parseString(body).getAsJsonObject());
        } else if (path.equals("/services/s3services/video/chromecastmetadata/")) {
            JsonObject entry = catalogueEntry(Integer.parseInt(params.get("contentId")));
            send(exchange, entry == null ? 404 : 200, "application/json",
                    entry == null ? "Unknown content id" : entry.get("Metadata").toString());
        } else if (path.equals("/Analytics/PushEvent/")) {
            events.add(body);
            send(exchange, 200, "application/json", "{}");
        } else if (path.startsWith("/licence/")) {
            send(exchange, 403, "application/json", data("licence.json"));
        } else if (path.startsWith("/content/") && new File(content, path.substring(9)).isFile()) {
            byte[] file = Files.readAllBytes(new File(content, path.substring(9)).toPath());
            sendBytes(exchange, 200, "application/octet-stream", file);
        } else {
            send(exchange, 404, "text/plain", "Not found: " + path);
        }
    }

    private void contentPlaybackDetails(HttpExchange exchange, JsonObject posted) throws IOException {
        JsonObject entry = catalogueEntry(posted.get("ContentId").getAsInt());
        List<String> supported = new ArrayList<String>();
        if (posted.has("SupportedDrms")) {
            for (JsonElement drm : posted.getAsJsonArray("SupportedDrms")) {
                supported.add(drm.getAsString());
            }
        }
        supported.add("None");
        for (String drm : supported) {
            for (JsonElement rendition : entry == null ? new JsonArray() : entry.getAsJsonArray("Renditions")) {
                JsonObject r = rendition.getAsJsonObject();
                if (drm.equals(r.get("DrmType").getAsString())) {
                    JsonObject answer = new JsonObject();
                    answer.add("ContentUrl", r.get("ContentUrl"));
                    answer.add("DrmType", r.get("DrmType"));
                    answer.add("ProductNumber", entry.get("ProductNumber"));
                    send(exchange, 200, "application/json", new Gson().toJson(answer));
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", "No playable rendition for this content id and device");
    }

    private JsonObject catalogueEntry(int contentId) throws IOException {
        JsonArray catalogue = JsonParser.parseString(data("catalogue.json")).getAsJsonArray();
        for (JsonElement entry : catalogue) {
            if (entry.getAsJsonObject().get("ContentId").getAsInt() == contentId) {
                return entry.getAsJsonObject();
            }
        }
        return null;
    }

    private String data(String name) throws IOException {
        return new String(Files.readAllBytes(new File(content, name).toPath()), StandardCharsets.UTF_8)
                .replace("${base}", base);
    }

    private static String key(String deviceId, String contentUrl) {
        return deviceId + "|" + contentUrl;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        sendBytes(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
