/*
 * STAND-IN for the inspector's server, which can't be had here. Plain HTTP on 127.0.0.1, JDK only
 * (no Android), so it also runs on its own:  java stubs/inspectorserver/InspectorServer.java [port]
 * It keeps sessions and their events in memory:
 *   POST /sessions {"ttl_seconds":n}?  the dashboard's part: opens a session (default 1 h)
 *        -> 201 {"session_id","token","deep_link"}
 *   POST /validate {"session_id","token","package_name"}  (DebugValidator)
 *        -> 200 {"valid":true,"session_id","token_to_sync","expires_in":"<seconds>s"}
 *        -> 401 {"valid":false,"error"} for an unknown pair or an expired session
 *   POST /events {"token_to_sync","events":[{"id",...},...]}  (EventSyncWorker)
 *        -> 200 {"accepted":[ids]} and keeps the events; 401 {"error"} for an unknown or expired token
 *   GET  /sessions  -> 200 {"sessions":[{"session_id","validated","package_name","expires_in","events":[...]}]}
 * Malformed requests get 400 {"error"}; other paths 404.
 */
package inspectorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class InspectorServer {

    /** One inspector session; token_to_sync is issued with it and stays the same on re-validation. */
    static final class Session {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString().replace("-", "");
        final String tokenToSync = UUID.randomUUID().toString().replace("-", "");
        final long expiresAt;
        volatile boolean validated;
        volatile Object packageName;
        final List<Object> events = new ArrayList<>();

        Session(long ttlSeconds) {
            expiresAt = System.currentTimeMillis() + ttlSeconds * 1000;
        }

        boolean expired() {
            return System.currentTimeMillis() >= expiresAt;
        }

        long secondsLeft() {
            return Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000);
        }
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final HttpServer http;

    private InspectorServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "inspector-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static InspectorServer start(int port) throws IOException {
        return new InspectorServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** The dashboard's part: a new session, answered as {session_id, token}. */
    public Map<String, String> openSession(long ttlSeconds) {
        Session session = new Session(ttlSeconds);
        sessions.put(session.id, session);
        Map<String, String> pair = new LinkedHashMap<>();
        pair.put("session_id", session.id);
        pair.put("token", session.token);
        return pair;
    }

    /** The events kept for a session (empty for an unknown one). */
    public List<Object> events(String sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null) return new ArrayList<>();
        synchronized (session.events) {
            return new ArrayList<>(session.events);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        int status;
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Object body = raw.isEmpty() ? null : Json.parse(raw);
            Map<?, ?> request = body instanceof Map ? (Map<?, ?>) body : Map.of();
            switch (route) {
                case "POST /sessions": status = openSession(request, answer); break;
                case "POST /validate": status = validate(request, answer); break;
                case "POST /events": status = takeEvents(request, answer); break;
                case "GET /sessions": status = show(answer); break;
                default: status = 404; answer.put("error", "No such path: " + route);
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            answer.clear();
            answer.put("error", e.getMessage());
        }
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int openSession(Map<?, ?> request, Map<String, Object> answer) {
        Object ttl = request.get("ttl_seconds");
        Map<String, String> pair = openSession(ttl instanceof Number ? ((Number) ttl).longValue() : 3600);
        answer.putAll(pair);
        answer.put("deep_link", "rensavel-inspector://session?data="
            + URLEncoder.encode(Json.write(pair), StandardCharsets.UTF_8));
        return 201;
    }

    private int validate(Map<?, ?> request, Map<String, Object> answer) {
        Session session = sessions.get(String.valueOf(request.get("session_id")));
        answer.put("valid", false);
        if (session == null || !session.token.equals(request.get("token"))) {
            answer.put("error", "Unknown session or token.");
            return 401;
        }
        if (session.expired()) {
            answer.put("error", "Session expired.");
            return 401;
        }
        session.validated = true;
        session.packageName = request.get("package_name");
        answer.put("valid", true);
        answer.put("session_id", session.id);
        answer.put("token_to_sync", session.tokenToSync);
        answer.put("expires_in", session.secondsLeft() + "s");
        return 200;
    }

    private int takeEvents(Map<?, ?> request, Map<String, Object> answer) {
        Session session = null;
        for (Session s : sessions.values()) {
            if (s.validated && s.tokenToSync.equals(request.get("token_to_sync"))) session = s;
        }
        if (session == null || session.expired()) {
            answer.put("error", session == null ? "Unknown token_to_sync." : "Session expired.");
            return 401;
        }
        if (!(request.get("events") instanceof List)) throw new IllegalArgumentException("events must be a list.");
        List<Object> accepted = new ArrayList<>();
        synchronized (session.events) {
            for (Object event : (List<?>) request.get("events")) {
                if (event instanceof Map && ((Map<?, ?>) event).get("id") instanceof Number) {
                    session.events.add(event);
                    accepted.add(((Map<?, ?>) event).get("id"));
                }
            }
        }
        answer.put("accepted", accepted);
        return 200;
    }

    private int show(Map<String, Object> answer) {
        List<Object> list = new ArrayList<>();
        for (Session s : sessions.values()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("session_id", s.id);
            entry.put("validated", s.validated);
            entry.put("package_name", s.packageName);
            entry.put("expires_in", s.secondsLeft() + "s");
            entry.put("events", events(s.id));
            list.add(entry);
        }
        answer.put("sessions", list);
        return 200;
    }

    public static void main(String[] args) throws IOException {
        InspectorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Inspector server stand-in on " + server.baseUrl());
    }

    /** Just enough JSON: objects (LinkedHashMap), arrays (ArrayList), strings, numbers, booleans, null. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.at != text.length()) throw json.error();
            return value;
        }

        private Object value() {
            skipSpace();
            if (at >= text.length()) throw error();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (peek('}')) return map;
                do {
                    skipSpace();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (peek(']')) return list;
                do {
                    list.add(value());
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            try {
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private String string() {
            if (at >= text.length() || text.charAt(at) != '"') throw error();
            StringBuilder out = new StringBuilder();
            for (at++; at < text.length(); at++) {
                char c = text.charAt(at);
                if (c == '"') {
                    at++;
                    return out.toString();
                }
                if (c == '\\' && ++at < text.length()) {
                    char e = text.charAt(at);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u':
                            if (at + 5 > text.length()) throw error();
                            out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16)); at += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            throw error();
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private boolean peek(char c) {
            skipSpace();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error();
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Bad JSON at " + at + ".");
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String comma = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    out.append(comma);
                    write(String.valueOf(e.getKey()), out);
                    out.append(':');
                    write(e.getValue(), out);
                    comma = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String comma = "";
                for (Object item : (List<?>) value) {
                    out.append(comma);
                    write(item, out);
                    comma = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value); // numbers, booleans, null
            }
        }
    }
}
