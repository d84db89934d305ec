package com.gallanor.xprint.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the scan-permission sharing endpoints of the app's server and for the OSS
 * object store the crash-log files go to: PUT /&lt;key&gt; to the host OSS_HOST that the sts
 * token names, signed with the token's key. The phone's
 * network reaches that host through its HTTP proxy setting, which names this server (the OSS
 * client sends no Host header to an address it can resolve, so the store has a name no resolver
 * knows; loopback addresses bypass the proxy). Shares are kept per account: {phone, nick_name,
 * shared}; sharing with a phone that has an account is "success", with any other phone "pending"
 * (the app then offers an invitation). Stored objects are kept in {@link #objects}.
 */
public class ShareRoutes {
    public static final int MAX_SHARES = 10;
    /** The bucket that the sts token names. */
    public static final String BUCKET = "xprint-logs";
    public static final String OSS_HOST = BUCKET + ".oss.invalid";

    /** shares by account id, in the order they were first made. */
    public final Map<String, List<JSONObject>> shares = new HashMap<>();
    /** OSS objects by key. */
    public final Map<String, byte[]> objects = new HashMap<>();

    public static ShareRoutes routes;

    public static void install(final AppServer s) {
        final ShareRoutes r = new ShareRoutes();
        routes = r;

        s.route("GET", "/v1/user/hiscene/collection/share/phone/", req -> new JSONArray(r.of(req.user()).toString()));

        s.route("PUT", "/v1/user/hiscene/collection/share/phone/", req -> {
            AppServer.Account a = req.user();
            String phone = req.param("phone");
            if (phone.equals(a.phone)) {
                throw new AppServer.Refused(22001, "不能分享给自己");
            }
            JSONObject share = r.find(a, phone);
            int shared = 0;
            for (JSONObject o : r.of(a)) {
                shared += o.getBoolean("shared") ? 1 : 0;
            }
            if ((share == null || !share.getBoolean("shared")) && shared >= MAX_SHARES) {
                throw new AppServer.Refused(22002, "已达分享数限制");
            }
            if (share == null) {
                share = new JSONObject().put("phone", phone);
                r.of(a).add(share);
            }
            share.put("nick_name", req.param("nick_name")).put("shared", true);
            boolean member = false;
            for (AppServer.Account other : s.accounts.values()) {
                member |= phone.equals(other.phone);
            }
            return new JSONObject().put("status", member ? "success" : "pending");
        });

        s.route("PUT", "/v1/user/hiscene/collection/cancel_share/phone/", req -> {
            JSONObject share = r.find(req.user(), req.param("phone"));
            if (share == null || !share.getBoolean("shared")) {
                return new JSONObject().put("status", "not_shared");
            }
            share.put("shared", false);
            return new JSONObject().put("status", "success");
        });

        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.http.getAddress().getPort()));
        // The object store: PUT /<key> signed "OSS <AccessKeyId>:<signature>" with a key that the sts
        // token handed out.
        s.http.createContext("/", (HttpExchange ex) -> {
            int status = 403;
            try {
                byte[] body = AppServer.readAll(ex.getRequestBody());
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String keyId = auth == null ? "" : auth.replaceFirst("^OSS ([^:]*):.*$", "$1");
                String secret = CoreRoutes.routes.stsSecrets.get(keyId);
                if ("PUT".equals(ex.getRequestMethod()) && secret != null && auth.equals("OSS " + keyId + ":" + sign(ex, secret))) {
                    String name = ex.getRequestURI().getPath().substring(1);
                    r.objects.put(name, body);
                    StringBuilder md5 = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                        md5.append(String.format("%02X", b));
                    }
                    ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
                    ex.getResponseHeaders().set("x-oss-request-id", AppServer.newId());
                    status = 200;
                }
                System.out.println("[app-server] OSS " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
            } catch (Exception e) {
                status = 500;
            }
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
    }

    /** The OSS signature: HMAC-SHA1 over verb, Content-MD5, Content-Type, Date, x-oss-* headers and the resource. */
    private static String sign(HttpExchange ex, String secret) throws Exception {
        StringBuilder text = new StringBuilder(ex.getRequestMethod()).append('\n');
        for (String h : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            text.append(v == null ? "" : v).append('\n');
        }
        TreeMap<String, String> oss = new TreeMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (h.getKey().toLowerCase().startsWith("x-oss-")) {
                oss.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        for (Map.Entry<String, String> h : oss.entrySet()) {
            text.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        }
        text.append('/').append(BUCKET).append(ex.getRequestURI().getPath());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes("UTF-8")));
    }

    private List<JSONObject> of(AppServer.Account a) {
        List<JSONObject> list = shares.get(a.id);
        if (list == null) {
            list = new ArrayList<>();
            shares.put(a.id, list);
        }
        return list;
    }

    private JSONObject find(AppServer.Account a, String phone) throws Exception {
        for (JSONObject o : of(a)) {
            if (o.getString("phone").equals(phone)) {
                return o;
            }
        }
        return null;
    }
}
