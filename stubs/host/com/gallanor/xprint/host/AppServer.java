package com.gallanor.xprint.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the app's own server, the one GallanorApiFacade calls (base URL: the setting
 * R.string.gallanor_api_base_url, default http://127.0.0.1:18680/). A JDK HttpServer on loopback
 * (another port when that one is busy, see bind and ShadowSettings) that answers from the state it keeps: accounts,
 * sessions, the SMS codes it sent (logged to stdout, the phone's inbox), and what each feature's
 * routes keep in their own classes.
 * Wire format (GallanorApiFacade's): parameters URL-encoded (GET query, POST/PUT form); reply
 * {"code":0,"data":payload} or {"code":n,"msg":text}; HTTP 403 = login expired (the app's -403).
 *
 * HOW TO ADD ENDPOINTS: write your own class in this package with
 *     static void install(AppServer server) {
 *         server.route("GET", "/v1/your/path/", req -> { Account a = req.user(); ...; return payload; });
 *     }
 * and add one line "YourRoutes.install(s);" in start() below. A route returns the payload
 * (JSONObject, JSONArray or null) or throws Refused(code, msg). req.param(name) reads a parameter
 * (refuses if absent), req.opt(name) may give null, req.user() gives the signed-in account or
 * answers 403. Routes match on method and the longest path prefix. Keep your state in your class
 * (fields of a per-server object, or maps keyed by Account.id). Handlers with another wire format
 * register on server.http.createContext(path, handler) directly (e.g. ArCloud).
 */
public class AppServer {
    public static final int PORT = 18680;

    public interface Route {
        Object handle(Request req) throws Exception;
    }

    public static class Refused extends RuntimeException {
        public final int code;

        public Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static class Account {
        public String id, unionid, phone, nationCode, token;
        /** hiar collections: each {cid, name}. */
        public final List<JSONObject> collections = new ArrayList<>();
        /** user messages: each {id, type, status ("read"/"unread"), title, description, url, create_time}. */
        public final List<JSONObject> messages = new ArrayList<>();
    }

    public class Request {
        public final String method, path;
        public final Map<String, String> params;
        public final Map<String, String> headers = new HashMap<>();

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        public String param(String name) {
            String v = params.get(name);
            if (v == null) {
                throw new Refused(400, "缺少参数 " + name);
            }
            return v;
        }

        public String opt(String name) {
            return params.get(name);
        }

        /** The account whose session token came in the Authorization header; else 403. */
        public Account user() {
            String auth = headers.get("authorization");
            Account a = auth == null ? null : sessions.get(auth.replaceFirst("^Token ", ""));
            if (a == null || !a.id.equals(headers.get("x-gallanor-id"))) {
                throw new Refused(403, "登录已过期");
            }
            return a;
        }
    }

    private static AppServer running;
    /** The base URL of the server started last (it stays after a stop: the app's settings go on naming it). */
    static String lastBaseUrl;

    public final HttpServer http;
    public final String baseUrl;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    /** accounts by "nation_code phone"; sessions by token. */
    public final Map<String, Account> accounts = new HashMap<>();
    public final Map<String, Account> sessions = new HashMap<>();

    private AppServer(HttpServer http) {
        this.http = http;
        this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/v1/", this::dispatch);
    }

    /** Starts the server (one per JVM) with every feature's routes. */
    public static synchronized AppServer start() throws Exception {
        if (running != null) {
            return running;
        }
        AppServer s = new AppServer(bind());
        CoreRoutes.install(s);
        UserCentreRoutes.install(s);
        PrinterRoutes.install(s);
        PrintJobRoutes.install(s);
        ArCloud.install(s);
        ArScanCloud.install(s);
        ShareRoutes.install(s);
        s.http.start();
        running = s;
        lastBaseUrl = s.baseUrl;
        return s;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    /**
     * The app's settings name PORT. When another build on this machine holds it, the server takes a
     * free port, and ShadowSettings makes the settings name that one.
     */
    private static HttpServer bind() throws IOException {
        try {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            System.out.println("[app-server] port " + PORT + " busy, using a free port");
            return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
    }

    public synchronized void route(String method, String pathPrefix, Route route) {
        routes.put(method + " " + pathPrefix, route);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = decode(ex.getRequestURI().getRawQuery());
        params.putAll(decode(new String(readAll(ex.getRequestBody()), "UTF-8")));
        JSONObject reply = new JSONObject();
        int status = 200;
        try {
            synchronized (this) {
                Route route = null;
                int best = -1;
                for (Map.Entry<String, Route> e : routes.entrySet()) {
                    String key = e.getKey();
                    String prefix = key.substring(key.indexOf(' ') + 1);
                    if (key.startsWith(method + " ") && path.startsWith(prefix) && prefix.length() > best) {
                        route = e.getValue();
                        best = prefix.length();
                    }
                }
                if (route == null) {
                    throw new Refused(404, "no such endpoint: " + method + " " + path);
                }
                Request req = new Request(method, path, params);
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    req.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
                Object data = route.handle(req);
                reply.put("code", 0).put("data", data == null ? JSONObject.NULL : data);
            }
        } catch (Refused r) {
            status = r.code == 403 || r.code == 404 ? r.code : 200;
            reply = new JSONObject();
            try {
                reply.put("code", r.code).put("msg", r.getMessage());
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            status = 500;
            reply = new JSONObject();
            try {
                reply.put("code", 500).put("msg", String.valueOf(e));
            } catch (Exception ignored) {
            }
        }
        System.out.println("[app-server] " + method + " " + path + " " + params.keySet() + " -> " + status + " " + reply.optInt("code"));
        byte[] body = reply.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static Map<String, String> decode(String form) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
