// Stand-in for the CRM backend, used for runs and tests: an HTTP server on 127.0.0.1 that answers
// every call of the app's ApiServices from an in-memory state seeded from stubs/crm-server/seed.json.
//
// Start: CrmServer.start(port) (fresh state on every start), stop(); or main [port], default 18080.
// Seed file: system property crm.seed, else stubs/crm-server/seed.json relative to the working dir.
//
// Server log (printed to stdout and kept in memory, see log()), one line per event:
//   "OTP for <phone>: <4 digits>"          after request-otp (or login-phone) for a known phone;
//                                          the code is good for one verify-otp within 5 minutes
//   "<METHOD> <path> -> <http status>"     after every request
//   "CRM server listening on 127.0.0.1:<port>"
//
// Responses: {"code":200,"status":true|false,"message":...,"data":...}; business failures are HTTP
// 200 with status false. A missing or logged-out token (header "Authorization: Bearer <token>" or
// the bare token) gets HTTP 401 {"code":401,"status":false,"message":"Unauthenticated."}.
// Open without a token: request-otp, verify-otp, login-phone, countries, and files/<id> (the log
// attachments, whose imageUrl points there).
package crmserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CrmServer {

    static final int SUCCEED = 200;

    interface Handler {
        JsonObject handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean open;
        final Handler handler;

        Route(String method, String path, boolean open, Handler handler) {
            this.method = method;
            this.parts = path.split("/");
            this.open = open;
            this.handler = handler;
        }

        int literals() {
            int n = 0;
            for (String p : parts) if (!p.equals("{}")) n++;
            return n;
        }
    }

    /** One request: its path values, its query and form fields, its body and the signed-in agent. */
    static final class Req {
        State st;
        State.Agent user;
        String token, body;
        int port;
        List<String> args = new ArrayList<>();
        Map<String, List<String>> params = new HashMap<>();

        String arg(int i) {
            return args.get(i);
        }

        long argLong(int i) {
            return Long.parseLong(args.get(i));
        }

        /** The first value of a field; absent, empty of meaning ("null") gives null. */
        String p(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() || v.get(0).equals("null") ? null : v.get(0);
        }

        List<String> all(String key) {
            return params.getOrDefault(key, Collections.emptyList());
        }

        Integer i(String key) {
            String v = p(key);
            return v == null || v.isEmpty() ? null : Integer.valueOf(v.trim());
        }

        int i(String key, int dflt) {
            Integer v = i(key);
            return v == null ? dflt : v;
        }
    }

    private final HttpServer http;
    private final State state;
    private final List<Route> routes = new ArrayList<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private CrmServer(int port, State state) throws IOException {
        this.state = state;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SessionApi.register(this);
        LeadApi.register(this);
        LogApi.register(this);
        OfferApi.register(this);
        ListsApi.register(this);
        NotificationApi.register(this);
        AgentApi.register(this);
        http.createContext("/", this::serve);
    }

    /** Starts a server on 127.0.0.1:port with state freshly seeded from the seed file. */
    public static CrmServer start(int port) {
        try {
            Path seed = Paths.get(System.getProperty("crm.seed", "stubs/crm-server/seed.json"));
            CrmServer s = new CrmServer(port, State.load(seed));
            s.http.start();
            s.log("CRM server listening on 127.0.0.1:" + s.http.getAddress().getPort());
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("CRM server could not start: " + e, e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** The server's log lines so far, oldest first. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    void log(String line) {
        System.out.println(line);
        log.add(line);
    }

    /** Registers a route needing a token; "{}" marks a path value. */
    void on(String method, String path, Handler h) {
        routes.add(new Route(method, path, false, h));
    }

    /** Registers a route that works without a token. */
    void open(String method, String path, Handler h) {
        routes.add(new Route(method, path, true, h));
    }

    static JsonObject ok(String message, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", SUCCEED);
        o.addProperty("status", true);
        o.addProperty("message", message);
        if (data != null) o.add("data", data instanceof JsonElement ? (JsonElement) data : State.OUT.toJsonTree(data));
        return o;
    }

    static JsonObject fail(String message) {
        JsonObject o = ok(message, null);
        o.addProperty("status", false);
        return o;
    }

    /** A page: data plus the total count of matching rows. */
    static JsonObject page(List<?> rows, int count) {
        JsonObject o = ok("OK", State.OUT.toJsonTree(rows));
        o.addProperty("count", count);
        return o;
    }

    static <T> List<T> slice(List<T> all, int from, int size) {
        if (from < 0 || size <= 0 || from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        try {
            synchronized (state) {
                Req r = new Req();
                r.st = state;
                r.port = http.getAddress().getPort();
                r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                parse(ex.getRequestURI().getRawQuery(), r.params);
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) parse(r.body, r.params);
                if (ex.getRequestMethod().equals("GET") && path.startsWith("files/") && file(path) != null) {
                    out = file(path);
                    type = out.length > 1 && out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
                } else {
                    Route route = match(ex.getRequestMethod(), path, r);
                    JsonObject resp;
                    if (route == null) {
                        code = 404;
                        resp = fail("Not found");
                        resp.addProperty("code", 404);
                    } else if (!route.open && (r.user = user(r, ex.getRequestHeaders().getFirst("Authorization"))) == null) {
                        code = 401;
                        resp = fail("Unauthenticated.");
                        resp.addProperty("code", 401);
                    } else {
                        try {
                            resp = route.handler.handle(r);
                        } catch (NumberFormatException e) {
                            resp = fail("Invalid number: " + e.getMessage());
                        }
                    }
                    out = resp.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            code = 500;
            JsonObject o = fail("Server error: " + e);
            o.addProperty("code", 500);
            out = o.toString().getBytes(StandardCharsets.UTF_8);
        }
        log(ex.getRequestMethod() + " /" + path + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private byte[] file(String path) {
        String name = path.substring("files/".length()).replaceAll("\\..*$", "");
        return name.matches("\\d+") ? state.files.get(Long.parseLong(name)) : null;
    }

    /** The matching route with the most literal segments, so "leads/notifications" beats "leads/{}". */
    private Route match(String method, String path, Req r) {
        String[] segs = path.split("/");
        Route best = null;
        List<String> bestArgs = null;
        for (Route route : routes) {
            if (!route.method.equals(method) || route.parts.length != segs.length) continue;
            List<String> args = new ArrayList<>();
            boolean hit = true;
            for (int i = 0; i < segs.length && hit; i++) {
                if (route.parts[i].equals("{}")) args.add(decode(segs[i].replace("+", "%2B")));
                else hit = route.parts[i].equals(segs[i]);
            }
            if (hit && (best == null || route.literals() > best.literals())) {
                best = route;
                bestArgs = args;
            }
        }
        if (best != null) r.args = bestArgs;
        return best;
    }

    private State.Agent user(Req r, String header) {
        if (header == null) return null;
        String token = header.trim();
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7).trim();
        r.token = token;
        Long id = state.tokens.get(token);
        return id == null ? null : state.agent(id);
    }

    private static void parse(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
