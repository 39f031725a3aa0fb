// Stand-in for the content API that the widget calls (its stream and token host, its collections
// host and its image-resize host), which can't be reached here. An HTTPS server on 127.0.0.1:443
// and an HTTP one on 127.0.0.1:80 answer the widget's requests from the users, collections,
// entries and images they hold, computing each answer. The JVM of a run resolves the hosts to
// 127.0.0.1 (-Djdk.net.hosts.file=stubs/hosts) and trusts this server's self-signed certificate
// (-Djavax.net.ssl.trustStore=stubs/content-api.p12, which also holds the server's key).
package contentapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data (JSON): {"users": [{id, refreshToken, accessToken, plan, collections: [{id, label}],
 * teamCollections: [...], boards: [...]}], "streams": {streamId: [entry, ...]},
 * "images": [{url, edgeCacheUrl, color}]}. An entry is an item of the stream API; "ageMinutes"
 * sets its "published" from the time the data is loaded, and "unread": false marks it read.
 */
public class ContentServer {
    private static final String KEY_STORE = System.getProperty("javax.net.ssl.trustStore", "stubs/content-api.p12");
    private static final char[] KEY_STORE_PASSWORD =
            System.getProperty("javax.net.ssl.trustStorePassword", "stand-in").toCharArray();

    private final List<JSONObject> fUsers = new ArrayList<>();
    private final JSONObject fStreams;
    private final Map<String, byte[]> fImages = new HashMap<>();
    private final Map<String, byte[]> fEdgeImages = new HashMap<>();
    private int fTokenCount;
    private HttpsServer fHttps;
    private HttpServer fHttp;

    public ContentServer(JSONObject data) throws JSONException, IOException {
        long now = System.currentTimeMillis();
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            fUsers.add(users.getJSONObject(i));
        }
        fStreams = data.optJSONObject("streams") != null ? data.getJSONObject("streams") : new JSONObject();
        for (String streamId : keys(fStreams)) {
            JSONArray entries = fStreams.getJSONArray(streamId);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (entry.has("ageMinutes")) {
                    entry.put("published", now - entry.getLong("ageMinutes") * 60000);
                }
            }
        }
        JSONArray images = data.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            byte[] png = png(Integer.parseInt(image.getString("color").substring(1), 16));
            fImages.put(image.optString("url"), png);
            if (image.has("edgeCacheUrl")) {
                fEdgeImages.put(java.net.URI.create(image.getString("edgeCacheUrl")).getPath(), png);
            }
        }
    }

    public static ContentServer fromFile(String path) throws JSONException, IOException {
        return new ContentServer(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
    }

    public void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        fHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        fHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        fHttps.createContext("/", this::handle);
        fHttps.start();
        fHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        fHttp.createContext("/", this::handle);
        fHttp.start();
    }

    public void stop() {
        fHttps.stop(0);
        fHttp.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                answer(exchange);
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        byte[] edgeImage = fEdgeImages.get(path.replaceFirst("=s\\d+$", ""));
        // Only refresh_token is read from the body; any client_id, client_secret or grant_type is
        // ignored here, whereas Feedly's token endpoint requires them for a refresh.
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/v3/auth/token")) {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject user = find("refreshToken", request.optString("refresh_token"));
            if (user == null) {
                send(exchange, 401, "{\"errorMessage\":\"invalid refresh token\"}");
                return;
            }
            user.put("accessToken", "token-" + user.getString("id") + "-" + (++fTokenCount));
            // The answer carries only id and access_token, unlike an OAuth 2.0 token response such
            // as Feedly's, which also has token_type and usually expires_in.
            send(exchange, 200, new JSONObject().put("id", user.getString("id"))
                    .put("access_token", user.getString("accessToken")).toString());
        } else if (path.equals("/v1/resize")) {
            for (String url : query.getOrDefault("url", new ArrayList<>())) {
                if (fImages.containsKey(url)) {
                    send(exchange, 200, fImages.get(url), "image/png");
                    return;
                }
            }
            send(exchange, 404, "{}");
        } else if (edgeImage != null) {
            send(exchange, 200, edgeImage, "image/png");
        } else {
            JSONObject user = find("accessToken", exchange.getRequestHeaders().getFirst("X-Feedly-Access-Token"));
            if (user == null) {
                send(exchange, 401, "{\"errorMessage\":\"token expired\"}");
            } else if (path.equals("/v3/collections")) {
                send(exchange, 200, list(user, "collections").toString());
            } else if (path.equals("/v3/enterprise/collections")) {
                send(exchange, 200, list(user, "teamCollections").toString());
            } else if (path.equals("/v3/enterprise/tags")) {
                send(exchange, 200, list(user, "boards").toString());
            } else if (path.startsWith("/v3/mixes/") && path.endsWith("/contents")) {
                String streamId = URLDecoder.decode(path.substring(10, path.length() - 9), "UTF-8");
                List<JSONObject> entries = entries(user, streamId);
                if (entries == null) {
                    send(exchange, 404, "{\"errorMessage\":\"unknown stream\"}");
                    return;
                }
                send(exchange, 200, new JSONObject().put("id", streamId)
                        .put("items", newest(entries, query)).toString());
            } else {
                send(exchange, 404, "{}");
            }
        }
    }

    /** The entries of one of the user's streams, or of all the streams a global id stands for. */
    private List<JSONObject> entries(JSONObject user, String streamId) throws JSONException {
        String own = "user/" + user.getString("id") + "/";
        List<String> ids = new ArrayList<>();
        if (streamId.equals(own + "category/global.all")) {
            ids.addAll(ids(user, "collections"));
        } else if (streamId.equals(own + "category/global.enterprise")) {
            ids.addAll(ids(user, "teamCollections"));
        } else if (streamId.equals(own + "tag/global.enterprise")) {
            ids.addAll(ids(user, "boards"));
        } else if (ids(user, "collections").contains(streamId) || ids(user, "teamCollections").contains(streamId)
                || ids(user, "boards").contains(streamId)) {
            ids.add(streamId);
        } else {
            return null;
        }
        List<JSONObject> result = new ArrayList<>();
        for (String id : ids) {
            JSONArray stream = fStreams.optJSONArray(id);
            for (int i = 0; stream != null && i < stream.length(); i++) {
                if (!result.contains(stream.getJSONObject(i))) {
                    result.add(stream.getJSONObject(i));
                }
            }
        }
        return result;
    }

    /** Newest first, newer than newerThan, unread only when asked, at most count. */
    private static JSONArray newest(List<JSONObject> entries, Map<String, List<String>> query) throws JSONException {
        long newerThan = Long.parseLong(first(query, "newerThan", "0"));
        boolean unreadOnly = Boolean.parseBoolean(first(query, "unreadOnly", "false"));
        int count = Integer.parseInt(first(query, "count", "20"));
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject entry : entries) {
            if (entry.getLong("published") > newerThan && (!unreadOnly || entry.optBoolean("unread", true))) {
                kept.add(entry);
            }
        }
        // Entries are ranked purely by published time, newest first, whereas Feedly's mixes
        // endpoint ranks them by engagement.
        kept.sort((a, b) -> Long.compare(b.optLong("published"), a.optLong("published")));
        JSONArray items = new JSONArray();
        for (int i = 0; i < kept.size() && i < count; i++) {
            items.put(kept.get(i));
        }
        return items;
    }

    private JSONObject find(String key, String value) throws JSONException {
        for (JSONObject user : fUsers) {
            if (value != null && value.equals(user.optString(key, null))) {
                return user;
            }
        }
        return null;
    }

    private static JSONArray list(JSONObject user, String name) {
        return user.optJSONArray(name) != null ? user.optJSONArray(name) : new JSONArray();
    }

    private static List<String> ids(JSONObject user, String name) throws JSONException {
        List<String> ids = new ArrayList<>();
        JSONArray items = list(user, name);
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static Map<String, List<String>> query(String rawQuery) throws IOException {
        Map<String, List<String>> params = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String first(Map<String, List<String>> query, String name, String fallback) {
        List<String> values = query.get(name);
        return values == null ? fallback : values.get(0);
    }

    /** A 120x80 PNG in the given colour, grained so that it is over the 1000 bytes the widget wants. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Random grain = new Random(rgb);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 120; x++) {
                int shade = grain.nextInt(32);
                int r = Math.max(0, ((rgb >> 16) & 0xff) - shade);
                int g = Math.max(0, ((rgb >> 8) & 0xff) - shade);
                int b = Math.max(0, (rgb & 0xff) - shade);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
