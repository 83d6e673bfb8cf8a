/*
 * Stand-in for the OneHealth backend server (the /api/... service that CareApi, ServiceRepository and
 * AccountRepository call), which can't be had here. It serves HTTPS on localhost with the self-signed TEST
 * certificate stubs/server/backend-test.p12 (password below; it is a test certificate and secures nothing),
 * takes and answers JSON objects, keeps its state in memory for one run, and answers an unknown path with 404
 * and an `error` text. Errors are an HTTP status plus `error`, as CareApi reads them.
 *
 * Start it with BackendServer.start(): it returns the base URL https://localhost:PORT (a free port) and makes
 * the JVM's HttpsURLConnection trust the test certificate. Areas add their endpoints to the route table with
 * route(method, pattern, handler) from a class constructed in the BackendServer constructor (as AccountService
 * and DeviceRecords are); a pattern part {name} matches one path segment (Call.param(name)).
 */
package com.example.onehealth.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
    private static final String KEYSTORE = "backend-test.p12";
    private static final char[] KEYSTORE_PASSWORD = "onehealth-test".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static BackendServer running;

    /** Answers one call: returns the JSON object to send, or throws ApiError. */
    public interface Handler {
        JSONObject handle(Call call) throws Exception;
    }

    /** A refusal sent as the HTTP status with {"error": message}. */
    public static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;

        public ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: method, path, query, path parameters, JSON body (empty for GET) and Bearer token. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> params = new HashMap<>();
        public final JSONObject body;
        public final String bearer;
        public final String base;
        /** A handler may set these, e.g. for a redirect, or send text instead of JSON. */
        public int status = 200;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public String html;
        /** Or bytes, sent as they are under the Content-Type the handler puts in headers. */
        public byte[] bytes;

        Call(String method, String path, Map<String, String> query, JSONObject body, String bearer, String base) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.bearer = bearer;
            this.base = base;
        }

        public String param(String name) {
            return params.getOrDefault(name, "");
        }

        public String query(String name) {
            return query.getOrDefault(name, "");
        }
    }

    private record Route(String method, String[] parts, Handler handler) {}

    private final List<Route> routes = new ArrayList<>();
    private final HttpsServer http;
    public final String baseUrl;
    public final AccountService accounts;
    public final ContentBanners banners;
    public final Notifications notifications;
    public final CareRequests care;
    public final BloodService blood;
    public final Communications comms;
    public final ServiceFeedback feedback;
    public final EmergencyService emergency;
    public final TeamService teams;
    public final CareFacilities facilities;

    private BackendServer() throws Exception {
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::serve);
        baseUrl = "https://localhost:" + http.getAddress().getPort();
        accounts = new AccountService(this);
        DeviceRecords records = new DeviceRecords(this);
        banners = new ContentBanners(this);
        notifications = new Notifications(this);
        new ProfileMedia(this);
        care = new CareRequests(this);
        blood = new BloodService(this, records);
        comms = new Communications(this);
        feedback = new ServiceFeedback(this);
        emergency = new EmergencyService(this);
        teams = new TeamService(this, emergency);
        new VehicleService(this, teams, emergency);
        facilities = new CareFacilities(this);
    }

    /** Starts the stand-in once per JVM, trusts its certificate and returns its base URL. */
    public static synchronized String start() {
        if (running == null) {
            try {
                BackendServer server = new BackendServer();
                server.http.start();
                trust();
                running = server;
            } catch (Exception failure) {
                throw new IllegalStateException("Backend stand-in did not start: " + failure, failure);
            }
        }
        return running.baseUrl;
    }

    /** Stops the running stand-in, if any, and starts a new one with no state, so that no test sees an earlier one's. */
    public static synchronized String restart() {
        if (running != null) running.http.stop(0);
        running = null;
        return start();
    }

    /** The running stand-in; start() first. */
    public static synchronized BackendServer get() {
        if (running == null) start();
        return running;
    }

    /** Makes HttpsURLConnection (used by the app's CareApi) trust the stand-in's test certificate. */
    public static void trust() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), RANDOM);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** Adds an endpoint. The first matching route answers, so add a literal path before a {name} pattern. */
    public synchronized BackendServer route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), handler));
        return this;
    }

    /** A random lowercase hex text of the given number of bytes, for ids, tokens and codes. */
    public static String randomHex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /** A random decimal code of the given length, e.g. for codes a person types. */
    public static String randomDigits(int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(RANDOM.nextInt(10));
        return out.toString();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = BackendServer.class.getResourceAsStream("/" + KEYSTORE);
        if (in == null) {
            // Not copied as a resource: read it from stubs/server, from the checkout or a folder below it.
            File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
            while (dir != null && !new File(dir, "stubs/server/" + KEYSTORE).isFile()) dir = dir.getParentFile();
            if (dir == null) throw new IOException("stubs/server/" + KEYSTORE + " not found above " + System.getProperty("user.dir"));
            in = new FileInputStream(new File(dir, "stubs/server/" + KEYSTORE));
        }
        try (InputStream stream = in) {
            store.load(stream, KEYSTORE_PASSWORD);
        }
        return store;
    }

    private static SSLContext serverContext() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, RANDOM);
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer;
        Call call = null;
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body;
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException bad) {
                throw new ApiError(400, "Request body must be a JSON object.");
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            call = new Call(method, path, query(exchange.getRequestURI().getRawQuery()), body, bearer, baseUrl);
            Route found = null;
            boolean pathKnown = false;
            synchronized (this) {
                String[] parts = path.split("/");
                for (Route route : routes) {
                    Map<String, String> params = match(route.parts, parts);
                    if (params == null) continue;
                    pathKnown = true;
                    if (route.method.equals(method)) {
                        call.params.putAll(params);
                        found = route;
                        break;
                    }
                }
                if (found == null) {
                    throw pathKnown
                        ? new ApiError(405, method + " is not allowed on " + path)
                        : new ApiError(404, "No endpoint " + method + " " + path);
                }
                // One lock for all state: handlers need no locking of their own.
                answer = found.handler.handle(call);
            }
            status = call.status;
        } catch (ApiError refused) {
            status = refused.status;
            answer = new JSONObject(Map.of("error", String.valueOf(refused.getMessage())));
        } catch (JSONException bad) {
            status = 400;
            answer = new JSONObject(Map.of("error", "Bad request: " + bad.getMessage()));
        } catch (Exception failure) {
            failure.printStackTrace();
            status = 500;
            answer = new JSONObject(Map.of("error", "Server error: " + failure));
        }
        boolean html = call != null && call.html != null && status < 400;
        boolean raw = call != null && call.bytes != null && status < 400;
        byte[] out = raw ? call.bytes : (html ? call.html : String.valueOf(answer)).getBytes(StandardCharsets.UTF_8);
        if (call != null && status < 400) call.headers.forEach(exchange.getResponseHeaders()::set);
        if (!raw) exchange.getResponseHeaders().set("Content-Type", (html ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static Map<String, String> match(String[] pattern, String[] parts) {
        if (pattern.length != parts.length) return null;
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{") && pattern[i].endsWith("}") && !parts[i].isEmpty()) {
                params.put(pattern[i].substring(1, pattern[i].length() - 1), decode(parts[i]));
            } else if (!pattern[i].equals(parts[i])) {
                return null;
            }
        }
        return params;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) out.put(decode(pair), "");
            else out.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String raw) {
        return URLDecoder.decode(raw, StandardCharsets.UTF_8);
    }
}
