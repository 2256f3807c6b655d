// Stand-in for the chat server that ChatApi talks to (the real one can't be had here): plain Java
// on the JDK's HTTP server, all state in memory. Users are told apart by the USER-UNIQUE-KEY
// header and reached by their push token; pushes are queued per token for the launcher and tests
// to hand to the app's push service, as Firebase would.
package kr.pelvara.common.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /** A user as the app reads it (RanchatUserDto); transient fields stay on the server. */
    public static class User {
        public long ranchatUserId;
        public int point = 100;
        public String gender = "UNKNOWN";
        public long freeUntilSeconds;
        public String nickname;
        public String countryCode = "KR";
        public String languageCode;
        public boolean unReadMessage;
        public boolean useAlarm = true;
        public boolean useSearch = true;
        public boolean useAllowRoomAccept = true;
        public boolean premium;
        public String avatarLink;
        public transient Date signedAt = new Date();
        public transient String uniqueKey;
        public transient String fcmToken;
        public transient String clientType;
        public transient boolean banned;
    }

    /** A failed request: its status and the message the app shows for a 400. */
    public static class HttpError extends RuntimeException {
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: its path match, headers, form or query fields, JSON body and its user. */
    public class Request {
        public Matcher path;
        public Map<String, String> headers = new HashMap<>();
        public Map<String, String> fields = new HashMap<>();
        /** The files of a multipart body, by part name. */
        public Map<String, Multipart.Upload> files = new HashMap<>();
        public String body;
        public User user;

        public String field(String name) {
            return fields.get(name);
        }

        public Long longField(String name) {
            String value = fields.get(name);
            return value == null || value.isEmpty() ? null : Long.valueOf(value);
        }

        public <T> T json(Class<T> type) {
            return gson.fromJson(body, type);
        }

        /** The signed-in user; a request from an unknown device is refused. */
        public User me() {
            if (user == null) throw new HttpError(404, "Sign in first.");
            return user;
        }
    }

    public interface Handler {
        Object handle(Request request);
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    /** A friend room between its master (who asked) and the other user, usable once allowed. */
    public static class Room {
        public long roomId;
        public long masterId;
        public long otherId;
        public boolean allow;
        public Date created = new Date();

        public boolean has(long userId) {
            return masterId == userId || otherId == userId;
        }

        public long partnerOf(long userId) {
            return masterId == userId ? otherId : masterId;
        }
    }

    /** A mail: who sent it to whom, and when. */
    public static class Mail {
        public long messageId;
        public long fromId;
        public long toId;
        public String content;
        public Date createdAt = new Date();
    }

    /** A past match of one user with another. */
    public static class Match {
        public long id;
        public long userId;
        public long otherId;
        public Date createdAt = new Date();
    }

    public final List<Room> rooms = new ArrayList<>();
    public final List<Mail> mails = new ArrayList<>();
    public final List<Match> matches = new ArrayList<>();
    public final List<String[]> reports = new ArrayList<>();
    /** Whom each user (by id) has blocked. */
    public final Map<Long, Set<Long>> blocked = new HashMap<>();
    /** Prices in points (PointProperty). */
    public int faceTalkPrice = 30;
    public int voiceTalkPrice = 20;
    public int bulkMessagePrice = 5;
    /** Calls ended by a user, as "userId:roomId". */
    public final List<String> endedTalks = new ArrayList<>();
    /** Feedback sent, as "userId: text". */
    public final List<String> feedbacks = new ArrayList<>();
    final Map<Long, Long> partners = new HashMap<>();
    final Map<Long, String> waiting = new LinkedHashMap<>();
    final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    final Map<String, User> usersByKey = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private Map<String, String> lastHeaders = new HashMap<>();
    private int minVersionCode;
    private long nextId = 1;

    public ChatServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        route("POST", "/api/v1/ranchatusers", this::signIn);
        route("GET", "/api/v1/ranchatusers", Request::me);
        route("PUT", "/api/v1/ranchatusers/fcm-token", r -> {
            r.me().fcmToken = r.field("fcmToken");
            return null;
        });
        route("POST", "/api/v1/ranchatusers/(\\d+)/transfer/point", this::transferPoint);
        // The pushes queued for the caller's token: a person playing the other side over HTTP
        // reads what their phone would get.
        route("GET", "/stub/pushes", r -> takePushes(r.headers.get("user-token")));
        ChatEndpoints.register(this);
        RoomEndpoints.register(this);
        ProfileEndpoints.register(this);
        MailEndpoints.register(this);
        MediaEndpoints.register(this);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public final void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    public synchronized long newId() {
        return nextId++;
    }

    /** Queues a push for whoever holds the token. */
    public synchronized void push(String token, Map<String, String> data) {
        if (token == null) return;
        pushes.computeIfAbsent(token, t -> new ArrayList<>()).add(data);
    }

    /** Hands over and forgets the pushes queued for the token. */
    public synchronized List<Map<String, String>> takePushes(String token) {
        List<Map<String, String>> queued = pushes.remove(token);
        return queued == null ? new ArrayList<>() : queued;
    }

    /** Queues a push of the type for the user, from the sender (its token) with the data pairs. */
    public void push(User to, String type, User from, Object... pairs) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        if (from != null && from.fcmToken != null) data.put("fromToken", from.fcmToken);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) data.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        push(to.fcmToken, data);
    }

    public synchronized User userByToken(String token) {
        for (User user : usersByKey.values()) {
            if (token != null && token.equals(user.fcmToken)) return user;
        }
        return null;
    }

    public synchronized User user(String uniqueKey) {
        return usersByKey.get(uniqueKey);
    }

    public synchronized Map<String, String> lastHeaders() {
        return lastHeaders;
    }

    /** Clients older than this version code are told to upgrade (426). */
    public synchronized void setMinVersionCode(int versionCode) {
        minVersionCode = versionCode;
    }

    private User signIn(Request r) {
        if (r.user == null) {
            User user = new User();
            user.ranchatUserId = newId();
            user.uniqueKey = r.headers.get("user-unique-key");
            user.nickname = "User" + user.ranchatUserId;
            user.languageCode = r.headers.getOrDefault("user-locale", "en");
            user.fcmToken = r.headers.get("user-token");
            user.clientType = r.headers.get("user-client");
            usersByKey.put(user.uniqueKey, user);
            r.user = user;
        }
        return r.user;
    }

    /** Moves points to another user; the sender must have them. */
    private Object transferPoint(Request r) {
        User me = r.me();
        int amount = Integer.parseInt(r.field("amount"));
        User other = userById(Long.parseLong(r.path.group(1)));
        if (other == null) throw new HttpError(404, "No such user.");
        if (amount <= 0 || amount > me.point) throw new HttpError(400, "Not enough points.");
        me.point -= amount;
        other.point += amount;
        return null;
    }

    public synchronized User userById(long id) {
        for (User user : usersByKey.values()) {
            if (user.ranchatUserId == id) return user;
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String response = "";
        byte[] file = null;
        try {
            synchronized (this) {
                Request request = read(exchange);
                lastHeaders = request.headers;
                Object result = dispatch(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), request);
                // A kept file is served as it is.
                if (result instanceof byte[]) file = (byte[]) result;
                else response = result == null ? "" : gson.toJson(result);
            }
        } catch (HttpError e) {
            status = e.status;
            Map<String, String> error = new HashMap<>();
            error.put("message", e.getMessage());
            response = gson.toJson(error);
        } catch (RuntimeException e) {
            status = 500;
            response = gson.toJson(java.util.Collections.singletonMap("message", String.valueOf(e)));
        }
        byte[] bytes = file != null ? file : response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", file != null ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(String method, String path, Request request) {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(path);
            if (!matcher.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(method)) continue;
            request.path = matcher;
            String version = request.headers.get("user-version");
            if (version != null && Integer.parseInt(version) < minVersionCode) {
                throw new HttpError(426, "Update the app.");
            }
            if (request.user != null && request.user.banned) {
                throw new HttpError(401, "Banned.");
            }
            return route.handler.handle(request);
        }
        throw new HttpError(pathKnown ? 405 : 404, "No such endpoint: " + method + " " + path);
    }

    private Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = request.headers.getOrDefault("content-type", "");
        parseFields(exchange.getRequestURI().getRawQuery(), request.fields);
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parseFields(new String(body, StandardCharsets.UTF_8), request.fields);
        } else if (contentType.startsWith("multipart/form-data")) {
            Multipart.read(body, contentType, request.fields, request.files);
        } else {
            request.body = new String(body, StandardCharsets.UTF_8);
        }
        request.user = usersByKey.get(request.headers.get("user-unique-key"));
        String token = request.headers.get("user-token");
        if (request.user != null && token != null && !token.isEmpty()) {
            request.user.fcmToken = token;
        }
        return request;
    }

    private static void parseFields(String encoded, Map<String, String> into) throws IOException {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
