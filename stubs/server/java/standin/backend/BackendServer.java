// Stand-in for the app's backend: HTTP plumbing of the in-memory REST API ({API} /api), realtime long-poll ({RTU} /rtu), balancer ({BAL} /bal) and uploaded files (/files).
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the backend stand-in: {@code BackendServer.start(8480)} in a test, or {@code main} alone.
 * Arguments of main: [port] then any number of organisation seeds {@code "Org name=+36201111111:Anna,+36202222222:Bela"}.
 */
public final class BackendServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static volatile BackendServer current;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    final Store store;
    final Api api;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        store = new Store("http://127.0.0.1:" + http.getAddress().getPort());
        api = new Api(store);
        http.createContext("/api/", ex -> handle(ex, "/api/", false));
        http.createContext("/rtu/", ex -> handle(ex, "/rtu/", false));
        http.createContext("/bal/", ex -> handle(ex, "/bal/", true));
        http.createContext("/files/", this::serveFile);
        http.setExecutor(executor);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        current = server;
        System.out.println("[backend] listening on http://127.0.0.1:" + server.port() + " (/api, /rtu, /bal)");
        return server;
    }

    /** The server started last in this JVM (for the XMPP stand-in's look-ups), or null. */
    public static BackendServer current() {
        return current;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (current == this) {
            current = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The last activation code "sent" to this phone number, or null. */
    public String lastActivationCode(String phoneNumber) {
        synchronized (store) {
            return store.activationCodes.get(phoneNumber);
        }
    }

    /** Sets how long a realtime listen request waits for messages. */
    public void setLongPollMillis(long millis) {
        store.longPollMillis = millis;
    }

    /** Seeds an organisation with its users (phone number → display name; the users are active). Returns its id. */
    public String seedOrganization(String name, boolean inviteCampaign, Map<String, String> usersByPhone) {
        return store.seedOrganization(name, inviteCampaign, usersByPhone);
    }

    /** The profile the server holds for this phone number, as the user's own API answers show it; null for none. */
    public Map<String, Object> userProfile(String phoneNumber) {
        synchronized (store) {
            return store.userJson(store.userByPhone(phoneNumber, false), true);
        }
    }

    /** The groups of the user with this phone number, each as that user's group/get answer shows it (none for an unknown number). */
    public List<Map<String, Object>> groupsOf(String phoneNumber) {
        synchronized (store) {
            List<Map<String, Object>> result = new ArrayList<>();
            Store.User u = store.userByPhone(phoneNumber, false);
            for (Store.Group g : store.groups.values()) {
                if (u != null && g.members.containsKey(u.id)) {
                    result.add(store.groupJson(g, u.id));
                }
            }
            return result;
        }
    }

    /**
     * Seeds a group of an organisation (or none) owned by the first phone number, with the others as members (new
     * numbers become active users); public ones are open or ask-to-join. Returns its id.
     */
    public String seedGroup(String name, String orgId, boolean isPublic, boolean askToJoin, String... phones) {
        synchronized (store) {
            Store.Group g = store.groups.get(api.seedGroup(name, Arrays.asList(phones)));
            g.orgId = orgId;
            g.isPublic = isPublic;
            g.publicType = askToJoin ? "ask_to_join" : "default";
            return g.id;
        }
    }

    /** Records that the user with this phone number (an active user, new if need be) asked to join the group. */
    public void seedJoinRequest(String groupId, String phone, String displayName) {
        synchronized (store) {
            Store.User u = store.userByPhone(phone, true);
            u.active = true;
            u.displayName = displayName;
            store.groups.get(groupId).joinRequests.put(u.id, System.currentTimeMillis());
        }
    }

    /** Sets how many members the group may have (as its owner would). */
    public void setGroupMaxUsers(String groupId, int maxUsers) {
        synchronized (store) {
            store.groups.get(groupId).maxUsers = maxUsers;
        }
    }

    /** The phone numbers of the group's members, of those who asked to join it (pending), and of those rejected. */
    public List<String> groupPhones(String groupId, String which) {
        synchronized (store) {
            Store.Group g = store.groups.get(groupId);
            java.util.Collection<String> ids = which.equals("pending") ? g.joinRequests.keySet()
                    : which.equals("rejected") ? g.rejected : g.members.keySet();
            List<String> phones = new ArrayList<>();
            for (String id : ids) {
                phones.add(store.users.get(id).phone);
            }
            return phones;
        }
    }

    /** How many times the user with this phone number was re-invited to the group. */
    public int reinvites(String groupId, String phone) {
        synchronized (store) {
            return store.groups.get(groupId).reinvites.getOrDefault(store.userByPhone(phone, false).id, 0);
        }
    }

    /** Seeds a group named name: the first phone's user owns it, the others are members (users are made as seedOrganization makes them). Returns its id. */
    public String seedGroup(String name, String... phones) {
        synchronized (store) {
            return api.seedGroup(name, Arrays.asList(phones));
        }
    }

    /** Whether the user byUserId has reported userId in the group. */
    public boolean isReported(String groupId, String byUserId, String userId) {
        synchronized (store) {
            Store.Group g = store.groups.get(groupId);
            return g != null && g.reports.contains(byUserId + "/" + userId);
        }
    }

    /** The id of the user with this phone number, or null. */
    public String userId(String phone) {
        synchronized (store) {
            return store.userIdByPhone.get(phone);
        }
    }

    /** Whether the user with this phone number is connected to the group (in its call). */
    public boolean isConnected(String phoneNumber, String groupId) {
        synchronized (store) {
            Store.User u = store.userByPhone(phoneNumber, false);
            Store.Group g = store.groups.get(groupId);
            return u != null && g != null && g.online.values().stream().anyMatch(o -> o.userId.equals(u.id));
        }
    }

    /** The XMPP password of a user by the local part of its XMPP id (the user id), or null. */
    public String xmppPassword(String userId) {
        synchronized (store) {
            Store.User u = store.users.get(userId);
            return u == null ? null : u.xmppPassword;
        }
    }

    /** The phone numbers of the contacts the user with this phone number has saved. */
    public List<String> contactsOf(String phoneNumber) {
        synchronized (store) {
            Store.User u = store.userByPhone(phoneNumber, false);
            return u == null ? new ArrayList<>() : new ArrayList<>(u.contacts);
        }
    }

    /** Another member connects to a group from a device of their own: a token, then {API} session/start and session/connect. */
    public void connectAs(String phoneNumber, String groupId) {
        Store.Token t = new Store.Token();
        synchronized (store) {
            t.token = store.newId() + store.newId();
            t.userId = store.userByPhone(phoneNumber, false).id;
            t.expiresAt = System.currentTimeMillis() + Store.TOKEN_LIFETIME_MS;
            store.tokens.put(t.token, t);
        }
        Map<?, ?> session = (Map<?, ?>) ((Map<?, ?>) api.dispatch(request("session/start.json", "x_token", t.token))).get("session");
        api.dispatch(request("session/connect.json", "x_token", t.token, "session_id", (String) session.get("_id"), "group_id", groupId));
    }

    private static Req request(String path, String... params) {
        Req req = new Req();
        req.method = "POST";
        req.path = path;
        for (int i = 0; i < params.length; i += 2) {
            req.params.put(params[i], params[i + 1]);
        }
        return req;
    }

    /** The data of the last push sent to the device of the user with this phone number, or null. */
    public Map<String, Object> lastPush(String phoneNumber) {
        synchronized (store) {
            List<Map<String, Object>> pushes = store.pushes.get(store.userIdByPhone.get(phoneNumber));
            return pushes == null ? null : new LinkedHashMap<>(pushes.get(pushes.size() - 1));
        }
    }

    /** Whether the user (by id) is a member of the group whose chat room has this local part (the group id). */
    public boolean isRoomMember(String groupId, String userId) {
        synchronized (store) {
            Store.Group g = store.groups.get(groupId);
            return g != null && g.members.containsKey(userId);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && args[0].matches("\\d+") ? Integer.parseInt(args[0]) : 8480;
        BackendServer server = start(port);
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            Map<String, String> users = new LinkedHashMap<>();
            for (String entry : arg.substring(eq + 1).split(",")) {
                String[] parts = entry.split(":", 2);
                if (parts[0].trim().length() > 0) {
                    users.put(parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim());
                }
            }
            String id = server.seedOrganization(arg.substring(0, eq), true, users);
            System.out.println("[backend] seeded organisation " + arg.substring(0, eq) + " (" + id + ") with " + users.size() + " users");
        }
    }

    // ---------------------------------------------------------------- plumbing

    /** A parsed request: path under its context, the query and form fields, and the uploaded files. */
    static final class Req {
        String method;
        String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();

        String get(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        String require(String name) {
            String value = get(name);
            if (value == null) {
                throw ApiError.argument(name, name + " is required");
            }
            return value;
        }

        boolean flag(String name) {
            String value = get(name);
            return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
        }

        int integer(String name, int fallback) {
            try {
                String value = get(name);
                return value == null ? fallback : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw ApiError.argument(name, name + " is not a number");
            }
        }
    }

    static final class Upload {
        final String filename;
        final String mime;
        final byte[] bytes;

        Upload(String filename, String mime, byte[] bytes) {
            this.filename = filename;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    /** An error answer: HTTP status, meta.code, meta.status and the optional top-level "extra". */
    static final class ApiError extends RuntimeException {
        final int http;
        final String code;
        final Map<String, Object> extra;

        ApiError(int http, String code, String status, Map<String, Object> extra) {
            super(status);
            this.http = http;
            this.code = code;
            this.extra = extra;
        }

        static ApiError of(String code, String status) {
            return new ApiError(Integer.parseInt(code.substring(0, 3)), code, status, null);
        }

        static ApiError argument(String field, String message) {
            Map<String, Object> errors = new LinkedHashMap<>();
            errors.put(field, message);
            return new ApiError(400, "400.0001", "invalid argument", map("argument_errors", errors));
        }
    }

    private void handle(HttpExchange ex, String prefix, boolean bare) throws IOException {
        int status;
        Object body;
        try {
            Req req = parse(ex, prefix);
            Object result = bare ? api.balancer(req) : api.dispatch(req);
            if (result == null) {
                status = 404;
                body = envelope(null, "404.0000", "unknown endpoint " + req.path, null);
            } else {
                status = 200;
                body = bare ? result : envelope(castMap(result), "200.0000", "OK", null);
            }
        } catch (ApiError e) {
            status = e.http;
            body = envelope(null, e.code, e.getMessage(), e.extra);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = envelope(null, "500.0000", String.valueOf(e), null);
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> envelope(Map<String, Object> response, String code, String status, Map<String, Object> extra) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("meta", map("code", code, "status", status, "server_time", iso(System.currentTimeMillis())));
        if (response != null) {
            result.put("response", response);
        }
        if (extra != null) {
            result.put("extra", extra);
        }
        return result;
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        Upload file;
        synchronized (store) {
            file = parts.length > 2 ? store.files.get(parts[2]) : null;
        }
        if (file == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", file.mime);
        ex.sendResponseHeaders(200, file.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(file.bytes);
        }
    }

    private static Req parse(HttpExchange ex, String prefix) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath().substring(prefix.length()).replaceAll("/+$", "");
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            parseMultipart(body, type, req);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String type, Req req) {
        String boundary = null;
        for (String part : type.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) {
                boundary = part.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            String mime = "application/octet-stream";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    mime = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (filename != null) {
                    req.files.put(name, new Upload(filename, mime, content));
                } else {
                    req.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- small JSON helpers

    static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    /** A map from alternating keys and values; null values are left out. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                result.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** Parses a JSON form field (an array or object); null when absent or not JSON. */
    static Object parseJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, Object.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A JSON array form field as strings; a missing field gives an empty list, a malformed one an argument error. */
    static List<String> stringList(Req req, String name) {
        String raw = req.get(name);
        List<String> result = new ArrayList<>();
        if (raw == null) {
            return result;
        }
        Object parsed = parseJson(raw);
        if (!(parsed instanceof List)) {
            throw ApiError.argument(name, name + " must be a JSON array");
        }
        for (Object o : (List<?>) parsed) {
            if (o != null) {
                result.add(o instanceof Map ? String.valueOf(((Map<?, ?>) o).get("phone_number")) : String.valueOf(o));
            }
        }
        return result;
    }
}
