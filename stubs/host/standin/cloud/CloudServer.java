// Stand-in for the sensor cloud's REST API as the SDK's services declare it: accounts (Basic auth on
// register and login, OAuth tokens after), password-reset requests, profiles, avatars, hubs and
// notifications, containers per owner, devices and links, and stored data points with paging and
// averages (Samples). The store goes to Shop, a billing stand-in. It listens on this machine's
// loopback address, one server per JVM, and keeps its state in memory; ServiceGenerator finds it
// through the system property ralrovo.cloud.url, which start() sets.
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class CloudServer {

    public static final String URL_PROPERTY = "ralrovo.cloud.url";

    private static CloudServer shared;

    private final Gson gson = new Gson();
    private final Shop shop = new Shop(this);
    private HttpServer http;
    private int port;

    // User names are matched without regard to case.
    private final Map<String, JsonObject> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> passwords = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, List<JsonObject>> hubs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, JsonObject> containers = new LinkedHashMap<>();
    private final Map<String, Samples> samples = new HashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final List<JsonObject> passwordResets = new ArrayList<>();
    private final List<JsonObject> notifications = new ArrayList<>();

    /** Starts the one server of this JVM (once) and points the SDK at it. */
    public static synchronized CloudServer start() {
        if (shared == null) {
            // On a device Retrofit hands its callbacks to the main thread, and the SDK counts on it
            // (the login callback starts SyncManager, which makes a Handler). Retrofit knows a device
            // by the VM's name, so the name is Android's while Retrofit looks.
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform");
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            } finally {
                System.setProperty("java.vm.name", vm);
            }
            shared = new CloudServer();
            shared.setReachable(true);
            System.setProperty(URL_PROPERTY, shared.baseUrl());
        }
        return shared;
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/v1/";
    }

    /** Forgets every account, token, container, device, record and order, and comes back online. */
    public synchronized void reset() {
        for (Map<?, ?> map : Arrays.asList(users, passwords, tokens, hubs, containers, samples, devices, avatars)) {
            map.clear();
        }
        passwordResets.clear();
        notifications.clear();
        shop.reset();
        setReachable(true);
    }

    /** Offline, the port is closed (connections are refused); online again, it listens on the same port. */
    public synchronized void setReachable(boolean reachable) {
        try {
            if (!reachable && http != null) {
                http.stop(0);
                http = null;
            } else if (reachable && http == null) {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                http.createContext("/v1/", this::serve);
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread thread = new Thread(r, "cloud-stand-in");
                    thread.setDaemon(true);
                    return thread;
                }));
                http.start();
                port = http.getAddress().getPort();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cloud stand-in cannot listen", e);
        }
    }

    public Shop shop() {
        return shop;
    }

    // What the server holds, for tests to read (copies).

    public synchronized JsonObject user(String username) {
        return copy(users.get(username));
    }

    public synchronized JsonObject container(String id) {
        return copy(containers.get(id));
    }

    public synchronized JsonObject device(String serial) {
        return copy(devices.get(serial));
    }

    public synchronized List<JsonObject> hubs(String username) {
        return copies(hubs.getOrDefault(username, new ArrayList<>()));
    }

    public synchronized List<JsonObject> samples(String containerId, String kind) {
        Samples stored = samples.get(containerId);
        return stored == null ? new ArrayList<>() : copies(stored.list(kind));
    }

    public synchronized List<JsonObject> passwordResets() {
        return copies(passwordResets);
    }

    public synchronized List<JsonObject> notifications() {
        return copies(notifications);
    }

    // HTTP

    /** A refusal: the status and the reason sent back. */
    static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    /** One request: method, path segments after /v1/, query, body and the Authorization header. */
    static final class Request {
        String method;
        List<String> path = new ArrayList<>();
        Map<String, String> query = new HashMap<>();
        byte[] body;
        String authorization;
        String contentType;

        boolean is(String method, String... pattern) {
            if (!this.method.equals(method) || pattern.length != path.size()) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(path.get(i))) {
                    return false;
                }
            }
            return true;
        }

        String at(int i) {
            return path.get(i);
        }

        JsonObject json() {
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) {
                throw new Refusal(400, "a JSON object is expected");
            }
            return element.getAsJsonObject();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        for (String segment : exchange.getRequestURI().getPath().substring("/v1/".length()).split("/")) {
            if (!segment.isEmpty()) {
                request.path.add(segment);
            }
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        request.body = exchange.getRequestBody().readAllBytes();
        request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");

        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            synchronized (this) {
                Object answer = route(request);
                if (answer instanceof byte[]) {
                    reply = (byte[]) answer;
                    type = "image/png";
                } else {
                    reply = gson.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", refusal.getMessage());
            reply = gson.toJson(error).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            reply = ("{\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private Object route(Request r) {
        if (r.path.isEmpty()) {
            throw new Refusal(404, "no such resource");
        }
        switch (r.at(0)) {
            case "users":
                return users(r);
            case "containers":
                return containers(r);
            case "devices":
                return devices(r);
            case "shop":
                return shop.route(r, signedIn(r));
            case "avatars":
                if (r.is("GET", "avatars", "*") && avatars.containsKey(r.at(1))) {
                    return avatars.get(r.at(1));
                }
                break;
        }
        throw new Refusal(404, "no such resource");
    }

    // Accounts, profiles, hubs

    private JsonElement users(Request r) {
        if (r.is("POST", "users", "oauth") || r.is("POST", "users", "oauth", "*")) {
            String username = basicUser(r);
            if (username == null || !users.containsKey(username)) {
                throw new Refusal(401, "wrong name or password");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, username);
            JsonObject credential = new JsonObject();
            credential.addProperty("access_token", token);
            credential.addProperty("token_type", "Bearer");
            return credential;
        }
        if (r.is("PUT", "users", "*") || (r.is("PUT", "users", "*", "*") && !r.at(2).equals("hubs"))) {
            return register(r);
        }
        if (r.is("POST", "users", "*", "password", "reset")) {
            // No credential is needed, but one that is sent must hold.
            if (r.authorization != null && basicUser(r) == null && tokenUser(r) == null) {
                throw new Refusal(401, "bad credentials");
            }
            if (!users.containsKey(r.at(1))) {
                throw new Refusal(404, "no such account");
            }
            JsonObject reset = r.json();
            reset.addProperty("username", r.at(1));
            reset.addProperty("brand", r.query.get("brand"));
            reset.addProperty("credentialSent", r.authorization != null);
            passwordResets.add(reset);
            return r.json();
        }

        String username = r.at(1);
        owner(r, username);
        JsonObject user = users.get(username);
        if (r.is("GET", "users", "*")) {
            return user;
        }
        if (r.is("POST", "users", "*")) {
            JsonObject body = r.json();
            for (String key : new String[]{"givenName", "surname", "contents"}) {
                if (body.has(key)) {
                    user.add(key, body.get(key));
                }
            }
            user.addProperty("lastModified", iso(new Date()));
            return user;
        }
        if (r.is("GET", "users", "*", "update")) {
            return updatesSince(user, date(r.query.get("start")));
        }
        if (r.is("GET", "users", "*", "containers")) {
            JsonArray owned = new JsonArray();
            for (JsonObject container : containers.values()) {
                if (container.get("ownerUsername").getAsString().equalsIgnoreCase(username)) {
                    owned.add(container);
                }
            }
            return owned;
        }
        if (r.is("POST", "users", "*", "avatar")) {
            user.addProperty("avatarLink", storeAvatar(r));
            user.addProperty("avatarLinkLastModified", iso(new Date()));
            return avatarReply(user.get("avatarLinkLastModified"));
        }
        List<JsonObject> userHubs = hubs.computeIfAbsent(username, k -> new ArrayList<>());
        if (r.is("GET", "users", "*", "hubs")) {
            return array(userHubs);
        }
        if (r.is("PUT", "users", "*", "hubs")) {
            JsonObject hub = r.json();
            if (!hub.has("hubId")) {
                hub.addProperty("hubId", UUID.randomUUID().toString());
            }
            if (!hub.has("created")) {
                hub.addProperty("created", iso(new Date()));
            }
            userHubs.removeIf(h -> h.get("hubId").equals(hub.get("hubId")));
            userHubs.add(hub);
            return hub;
        }
        if (r.is("PUT", "users", "*", "hubs", "notify")) {
            JsonObject notification = r.json();
            notification.addProperty("username", username);
            notification.add("hubs", array(userHubs));
            notifications.add(notification);
            for (JsonObject hub : userHubs) {
                hub.addProperty("lastNotified", iso(new Date()));
            }
            return userHubs.isEmpty() ? new JsonObject() : userHubs.get(0);
        }
        if (r.is("DELETE", "users", "*", "hubs", "*")) {
            for (JsonObject hub : userHubs) {
                if (hub.get("hubId").getAsString().equals(r.at(3))) {
                    userHubs.remove(hub);
                    return hub;
                }
            }
            throw new Refusal(404, "no such hub");
        }
        throw new Refusal(404, "no such resource");
    }

    private JsonElement register(Request r) {
        String[] basic = basic(r);
        if (basic == null || !basic[0].equals(r.at(1))) {
            throw new Refusal(401, "the account's name and password are needed");
        }
        if (users.containsKey(r.at(1))) {
            throw new Refusal(422, "the account exists");
        }
        JsonObject body = r.json();
        JsonObject user = new JsonObject();
        user.addProperty("username", r.at(1));
        for (String key : new String[]{"givenName", "surname", "emailAddress", "contents", "created"}) {
            if (body.has(key)) {
                user.add(key, body.get(key));
            }
        }
        user.addProperty("lastModified", iso(new Date()));
        users.put(r.at(1), user);
        passwords.put(r.at(1), basic[1]);
        return body;
    }

    /** What changed after start: the profile, and the containers whose record or data changed. */
    private JsonObject updatesSince(JsonObject user, Date start) {
        JsonObject update = new JsonObject();
        if (date(user.get("lastModified").getAsString()).after(start)) {
            update.add("username", user.get("username"));
            update.add("contents", user.get("contents"));
            update.add("userUpdate", user.get("lastModified"));
        }
        JsonArray changed = new JsonArray();
        JsonArray newData = new JsonArray();
        for (JsonObject container : containers.values()) {
            if (!container.get("ownerUsername").equals(user.get("username"))) {
                continue;
            }
            if (date(container.get("lastModified").getAsString()).after(start)) {
                changed.add(containerUpdate(container, container.get("lastModified")));
            }
            Samples stored = samples.get(container.get("containerId").getAsString());
            if (stored != null && stored.lastUpdate != null && stored.lastUpdate.after(start)) {
                newData.add(containerUpdate(container, new JsonPrimitive(iso(stored.lastUpdate))));
            }
        }
        if (changed.size() > 0) {
            update.add("containerUpdate", changed);
        }
        if (newData.size() > 0) {
            update.add("containerDataUpdate", newData);
        }
        return update;
    }

    private static JsonObject containerUpdate(JsonObject container, JsonElement lastUpdate) {
        JsonObject entry = new JsonObject();
        entry.add("containerId", container.get("containerId"));
        entry.add("lastUpdate", lastUpdate);
        return entry;
    }

    // Containers, links, data

    private JsonElement containers(Request r) {
        String user = signedIn(r);
        String id = r.path.size() > 1 ? r.at(1) : "";
        JsonObject container = containers.get(id);
        if (r.is("PUT", "containers", "*")) {
            if (container != null && !container.get("ownerUsername").getAsString().equals(user)) {
                throw new Refusal(403, "the container is someone else's");
            }
            JsonObject body = r.json();
            if (body.has("ownerUsername") && !body.get("ownerUsername").getAsString().equalsIgnoreCase(user)) {
                throw new Refusal(403, "a container is put by its owner");
            }
            JsonObject created = container != null ? container : new JsonObject();
            created.addProperty("containerId", id);
            created.addProperty("ownerUsername", user);
            if (!created.has("linkedDevices")) {
                created.add("linkedDevices", new JsonArray());
            }
            return edit(created, body);
        }
        if (container == null || !container.get("ownerUsername").getAsString().equals(user)) {
            throw new Refusal(404, "no such container");
        }
        if (r.is("POST", "containers", "*")) {
            return edit(container, r.json());
        }
        if (r.is("DELETE", "containers", "*")) {
            containers.remove(id);
            samples.remove(id);
            return container;
        }
        if (r.is("POST", "containers", "*", "avatar")) {
            container.addProperty("avatarLink", storeAvatar(r));
            container.addProperty("avatarLastModified", iso(new Date()));
            return avatarReply(container.get("avatarLastModified"));
        }
        if (r.is("PUT", "containers", "*", "devices", "*") || r.is("DELETE", "containers", "*", "devices", "*")) {
            JsonArray linked = container.getAsJsonArray("linkedDevices");
            JsonPrimitive serial = new JsonPrimitive(r.at(3));
            if (r.method.equals("PUT")) {
                if (!devices.containsKey(r.at(3))) {
                    throw new Refusal(404, "no such device");
                }
                linked = new JsonArray();
                linked.add(serial);
                container.add("linkedDevices", linked);
            } else if (!linked.remove(serial)) {
                throw new Refusal(404, "the device is not linked");
            }
            container.addProperty("lastModified", iso(new Date()));
            return container;
        }
        Samples stored = samples.computeIfAbsent(id, k -> new Samples());
        if (r.is("PUT", "containers", "*", "data")) {
            JsonObject body = r.json();
            stored.add(body, new Date());
            return body;
        }
        Date start = r.query.containsKey("start") ? date(r.query.get("start")) : null;
        Date end = r.query.containsKey("end") ? date(r.query.get("end")) : null;
        if (r.is("GET", "containers", "*", "data", "average")) {
            return stored.averages(start, end);
        }
        int limit = r.query.containsKey("limit") ? Integer.parseInt(r.query.get("limit")) : 0;
        String format = r.query.getOrDefault("pageFormat", "TakeFirst");
        if (r.is("GET", "containers", "*", "data")) {
            return stored.containerPage(start, end, limit, format);
        }
        if (r.is("GET", "containers", "*", "data", "*") && Samples.PAGES.containsKey(r.at(3))) {
            return stored.page(Samples.PAGES.get(r.at(3)), start, end, limit, format);
        }
        throw new Refusal(404, "no such resource");
    }

    private JsonObject edit(JsonObject container, JsonObject body) {
        for (String key : new String[]{"name", "appName", "containerType", "contents"}) {
            if (body.has(key)) {
                container.add(key, body.get(key));
            }
        }
        container.addProperty("lastModified", iso(new Date()));
        containers.put(container.get("containerId").getAsString(), container);
        return container;
    }

    // Devices: one record per serial number, whoever asks.

    private JsonElement devices(Request r) {
        signedIn(r);
        if (r.path.size() != 2) {
            throw new Refusal(404, "no such resource");
        }
        JsonObject device = devices.get(r.at(1));
        if (r.method.equals("PUT") || (r.method.equals("POST") && device != null)) {
            JsonObject body = r.json();
            body.addProperty("serialNumber", r.at(1));
            devices.put(r.at(1), body);
            return body;
        }
        if (device == null) {
            throw new Refusal(404, "no such device");
        }
        if (r.method.equals("GET")) {
            return device;
        }
        throw new Refusal(404, "no such resource");
    }

    // Avatars: the multipart part "avatar" is kept and served at a link of its own, with no auth.

    private String storeAvatar(Request r) {
        String boundary = "--" + r.contentType.substring(r.contentType.indexOf("boundary=") + "boundary=".length());
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        int at = body.indexOf(boundary);
        while (at >= 0) {
            int headersEnd = body.indexOf("\r\n\r\n", at);
            int next = body.indexOf("\r\n" + boundary, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            if (body.substring(at, headersEnd).contains("name=\"avatar\"")) {
                String name = UUID.randomUUID() + ".png";
                avatars.put(name, body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                return baseUrl() + "avatars/" + name;
            }
            at = next + 2;
        }
        throw new Refusal(400, "no avatar part");
    }

    private static JsonObject avatarReply(JsonElement lastModified) {
        JsonObject reply = new JsonObject();
        reply.add("avatarLastModified", lastModified);
        return reply;
    }

    // Credentials

    private String[] basic(Request r) {
        if (r.authorization == null || !r.authorization.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(r.authorization.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
    }

    /** The name, as registered, of the account whose name and password the Basic header holds, or null. */
    private String basicUser(Request r) {
        String[] basic = basic(r);
        return basic != null && basic[1].equals(passwords.get(basic[0])) ? users.get(basic[0]).get("username").getAsString() : null;
    }

    /** The account of the "Bearer <token>" header, or null. */
    private String tokenUser(Request r) {
        if (r.authorization == null || !r.authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return tokens.get(r.authorization.substring(7));
    }

    String signedIn(Request r) {
        String user = tokenUser(r);
        if (user == null) {
            throw new Refusal(401, "a valid token is needed");
        }
        return user;
    }

    private void owner(Request r, String username) {
        if (!signedIn(r).equalsIgnoreCase(username)) {
            throw new Refusal(403, "another account");
        }
    }

    synchronized boolean owns(String user, String containerId) {
        JsonObject container = containers.get(containerId);
        return container != null && container.get("ownerUsername").getAsString().equals(user);
    }

    // JSON helpers

    static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static Date date(String iso) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(iso);
        } catch (ParseException | NullPointerException e) {
            throw new Refusal(400, "not an ISO date: " + iso);
        }
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    private static JsonObject copy(JsonObject object) {
        return object == null ? null : object.deepCopy();
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> copies = new ArrayList<>();
        list.forEach(o -> copies.add(o.deepCopy()));
        return copies;
    }
}
