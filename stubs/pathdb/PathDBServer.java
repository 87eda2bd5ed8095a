/*
 * Stand-in for a PathDB server (a Drupal REST site), which these machines lack. It keeps entities
 * and files in memory and answers the requests that quiputils' Server sends. Start it with
 * `pathdb.PathDBServer PORT USER PASSWORD`; it listens on the loopback address only. See README.
 */
package pathdb;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PathDBServer {
    private static final String COOKIE = "SESSpathdb";

    public final Map<Long, JsonObject> nodes = new ConcurrentHashMap<>();
    public final Map<Long, JsonObject> users = new ConcurrentHashMap<>();
    public final Map<Long, JsonObject> terms = new ConcurrentHashMap<>();
    public final Map<Long, byte[]> files = new ConcurrentHashMap<>();

    /**
     * One counter numbers nodes, users, terms and files alike, so ids never repeat across kinds.
     * Drupal numbers each entity type on its own.
     */
    private final AtomicLong lastId = new AtomicLong();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final String user;
    private final String password;
    private final HttpServer http;

    public PathDBServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (RuntimeException e) {
                reply(ex, 400, message(e.toString()));
            }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        // Only the path is matched, so a query such as ?_format=json, which Drupal's REST routes
        // require, is ignored here.
        String path = ex.getRequestURI().getPath();
        String[] segments = path.substring(1).split("/");
        byte[] body = ex.getRequestBody().readAllBytes();

        if (method.equals("POST") && path.equals("/user/login")) {
            JsonObject login = read(body);
            if (user.equals(login.getString("name", null)) && password.equals(login.getString("pass", null))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; path=/");
                reply(ex, 200, Json.createObjectBuilder().add("current_user", Json.createObjectBuilder().add("name", user)).build().toString());
            } else {
                reply(ex, 400, message("Sorry, unrecognized username or password."));
            }
        } else if (method.equals("GET") && path.equals("/rest/session/token")) {
            // The token is never checked afterwards. Drupal requires it in an X-CSRF-Token header
            // on cookie-authenticated POST, PATCH and DELETE requests.
            reply(ex, 200, UUID.randomUUID().toString());
        } else if (!authorized(ex)) {
            reply(ex, 403, message("Access denied."));
        } else if (method.equals("POST") && path.equals("/entity/node")) {
            create(ex, nodes, "nid", read(body));
        } else if (method.equals("POST") && path.equals("/entity/user")) {
            create(ex, users, "uid", read(body));
        } else if (method.equals("POST") && path.equals("/taxonomy/term")) {
            create(ex, terms, "tid", read(body));
        } else if (segments.length == 2 && segments[0].equals("node")) {
            long nid = Long.parseLong(segments[1]);
            JsonObject node = nodes.get(nid);
            if (node == null) {
                reply(ex, 404, message("No node " + nid + "."));
            } else if (method.equals("GET")) {
                reply(ex, 200, node.toString());
            } else if (method.equals("PATCH")) {
                JsonObjectBuilder patched = Json.createObjectBuilder(node);
                read(body).forEach((field, value) -> {
                    if (!field.equals("nid")) {
                        patched.add(field, value);
                    }
                });
                nodes.put(nid, patched.build());
                reply(ex, 200, nodes.get(nid).toString());
            } else if (method.equals("DELETE")) {
                nodes.remove(nid);
                reply(ex, 204, null);
            } else {
                reply(ex, 405, message(method + " is not allowed here."));
            }
        } else if (method.equals("DELETE") && segments.length == 2 && segments[0].equals("user")) {
            reply(ex, users.remove(Long.parseLong(segments[1])) == null ? 404 : 204, null);
        } else if (method.equals("POST") && segments.length == 5 && path.startsWith("/file/upload/")) {
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Disposition")));
            if (!m.find()) {
                reply(ex, 400, message("No file name in Content-Disposition."));
                return;
            }
            long fid = lastId.incrementAndGet();
            files.put(fid, body);
            reply(ex, 201, Json.createObjectBuilder().add("fid", values(fid)).add("filename", values(m.group(1))).build().toString());
        } else if (method.equals("GET") && path.equals("/collections")) {
            JsonArrayBuilder collections = Json.createArrayBuilder();
            terms.values().stream().filter(t -> words(t, "vid", "target_id").contains("collections")).forEach(collections::add);
            reply(ex, 200, collections.build().toString());
        } else if (method.equals("GET") && segments.length > 1 && segments[0].equals("idlookup")) {
            Set<String> wanted = new HashSet<>(Arrays.asList(segments).subList(1, segments.length));
            JsonArrayBuilder found = Json.createArrayBuilder();
            nodes.values().stream().filter(n -> words(n).containsAll(wanted)).forEach(found::add);
            reply(ex, 200, found.build().toString());
        } else {
            reply(ex, 404, message("No route for " + method + " " + path + "."));
        }
    }

    private boolean authorized(HttpExchange ex) {
        String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.contains(pair[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Keeps the entity with a new id under `idfield`, as [{"value":n}], and answers 201 with it. */
    private void create(HttpExchange ex, Map<Long, JsonObject> entities, String idfield, JsonObject entity) throws IOException {
        long id = lastId.incrementAndGet();
        entities.put(id, Json.createObjectBuilder(entity).add(idfield, values(id)).build());
        reply(ex, 201, entities.get(id).toString());
    }

    /** The node's field values, and the names of the terms its field_collection targets. */
    private Set<String> words(JsonObject node) {
        Set<String> words = new HashSet<>();
        node.keySet().forEach(field -> words.addAll(words(node, field, "value")));
        for (String tid : words(node, "field_collection", "target_id")) {
            JsonObject term = terms.get(Long.parseLong(tid));
            if (term != null) {
                words.addAll(words(term, "name", "value"));
            }
        }
        return words;
    }

    /** Each `key` of the objects in the entity's `field` array, as text. */
    private static Set<String> words(JsonObject entity, String field, String key) {
        Set<String> words = new HashSet<>();
        JsonValue values = entity.get(field);
        if (values != null && values.getValueType() == JsonValue.ValueType.ARRAY) {
            for (JsonValue v : values.asJsonArray()) {
                JsonValue w = v.getValueType() == JsonValue.ValueType.OBJECT ? v.asJsonObject().get(key) : null;
                if (w != null) {
                    words.add(w instanceof JsonString ? ((JsonString) w).getString() : w.toString());
                }
            }
        }
        return words;
    }

    private static JsonArrayBuilder values(long value) {
        return Json.createArrayBuilder().add(Json.createObjectBuilder().add("value", value));
    }

    private static JsonArrayBuilder values(String value) {
        return Json.createArrayBuilder().add(Json.createObjectBuilder().add("value", value));
    }

    private static JsonObject read(byte[] body) {
        try (JsonReader reader = Json.createReader(new StringReader(new String(body, StandardCharsets.UTF_8)))) {
            return reader.readObject();
        }
    }

    private static String message(String text) {
        return Json.createObjectBuilder().add("message", text).build().toString();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        new PathDBServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("PathDB stand-in listening on port " + args[0]);
    }
}
