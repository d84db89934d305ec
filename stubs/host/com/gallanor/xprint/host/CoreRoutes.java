package com.gallanor.xprint.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the sign-in, resource, statistics and log endpoints of the app's server:
 * SMS sign-in, nation codes, static pages, collections, buy link, unread count, app and firmware
 * upgrade checks, usage and error uploads.
 */
public class CoreRoutes {
    /** An SMS code sent and not yet used. */
    public static class Sms {
        public String code, token;
        public long timestamp;
    }

    public static final long SMS_VALID_SECONDS = 600;

    private static final SecureRandom random = new SecureRandom();

    public final Map<String, Sms> sms = new HashMap<>();
    /** nation codes as the server lists them: {zh-hans, code, en-us, nation_code}. */
    public final JSONArray nations = new JSONArray();
    /** pages by slug: title and text, served at static/&lt;slug&gt;.html. */
    public final Map<String, String[]> pages = new HashMap<>();
    /** the newest app: {new_version, url, description, size, must, md5}. */
    public JSONObject latestApp;
    /** the newest printer firmware: {new_version "maj.min", url, description, checksum}. */
    public JSONObject latestFirmware;
    public final List<JSONObject> usages = new ArrayList<>();
    public final List<JSONObject> errorLogs = new ArrayList<>();
    public final Map<String, String> stsSecrets = new HashMap<>();

    public static CoreRoutes routes;

    public static void install(final AppServer s) throws Exception {
        final CoreRoutes c = new CoreRoutes();
        routes = c;
        String[][] countries = {{"中国大陆", "CN", "China", "86"}, {"香港", "HK", "Hong Kong", "852"},
                {"澳门", "MO", "Macao", "853"}, {"台湾", "TW", "Taiwan", "886"}, {"美国", "US", "United States", "1"},
                {"日本", "JP", "Japan", "81"}, {"韩国", "KR", "Korea", "82"}, {"英国", "GB", "United Kingdom", "44"},
                {"德国", "DE", "Germany", "49"}, {"阿根廷", "AR", "Argentina", "54"}, {"新加坡", "SG", "Singapore", "65"}};
        for (String[] n : countries) {
            c.nations.put(new JSONObject().put("zh-hans", n[0]).put("code", n[1]).put("en-us", n[2]).put("nation_code", n[3]));
        }
        c.pages.put("service_agreement", new String[]{"用户协议与隐私声明", "使用本应用即表示您同意本协议。"});
        c.pages.put("user_manual", new String[]{"使用说明", "打开打印机，在首页添加打印机后选择照片打印。"});
        c.pages.put("buy_link", new String[]{"购买", "打印机与相纸。"});
        c.latestApp = new JSONObject().put("new_version", "1.1.30").put("url", s.baseUrl + "static/xprint.apk")
                .put("description", "").put("size", JSONObject.NULL).put("must", false).put("md5", "");
        c.latestFirmware = new JSONObject().put("new_version", "0.0").put("url", s.baseUrl + "static/fw.bin")
                .put("description", "").put("checksum", 0);

        s.http.createContext("/static/", (HttpExchange ex) -> {
            String slug = ex.getRequestURI().getPath().replaceFirst("^/static/", "").replaceFirst("\\.html$", "");
            String[] page = c.pages.get(slug);
            byte[] body = (page == null ? "not found" : "<html><head><title>" + page[0] + "</title></head><body><h1>"
                    + page[0] + "</h1><p>" + page[1] + "</p></body></html>").getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(page == null ? 404 : 200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        });

        // Sends (logs) a 6-digit code; the reply's token and timestamp come back with the code.
        s.route("GET", "/v1/user/signin/mobile/verify_code/", req -> {
            String phone = req.param("phone");
            if (!phone.matches("\\d{5,15}")) {
                throw new AppServer.Refused(20001, "手机号码格式错误");
            }
            Sms m = new Sms();
            m.code = String.format("%06d", random.nextInt(1000000));
            m.token = AppServer.newId();
            m.timestamp = System.currentTimeMillis() / 1000;
            c.sms.put(req.param("nation_code") + " " + phone, m);
            // The code is only printed to standard output and kept in the sms map, where smsCode
            // reads it back, whereas a real SMS sign-in service sends it to the phone as a text
            // message.
            System.out.println("[app-server] SMS to +" + req.param("nation_code") + " " + phone + ": 验证码 " + m.code);
            return new JSONObject().put("timestamp", m.timestamp).put("token", m.token);
        });

        // Checks the code sent to this phone, then signs in (a new phone gets an account).
        s.route("GET", "/v1/user/signin/mobile/", req -> {
            String key = req.param("nation_code") + " " + req.param("phone");
            Sms m = c.sms.get(key);
            if (m == null || !m.token.equals(req.param("token"))
                    || !String.valueOf(m.timestamp).equals(req.param("timestamp"))) {
                throw new AppServer.Refused(20002, "请先获取验证码");
            }
            if (System.currentTimeMillis() / 1000 - m.timestamp > SMS_VALID_SECONDS) {
                c.sms.remove(key);
                throw new AppServer.Refused(20003, "验证码已过期，请重新获取");
            }
            if (!m.code.equals(req.param("verify_code"))) {
                throw new AppServer.Refused(20004, "验证码错误");
            }
            c.sms.remove(key);
            AppServer.Account a = s.accounts.get(key);
            if (a == null) {
                a = new AppServer.Account();
                a.id = AppServer.newId();
                a.unionid = AppServer.newId();
                a.phone = req.param("phone");
                a.nationCode = req.param("nation_code");
                a.collections.add(new JSONObject().put("cid", AppServer.newId()).put("name", "默认集粉箱"));
                a.messages.add(new JSONObject().put("id", AppServer.newId()).put("type", "notice").put("status", "unread")
                        .put("title", "欢迎使用").put("description", "欢迎使用照片打印").put("url", s.baseUrl + "static/user_manual.html")
                        .put("create_time", System.currentTimeMillis() / 1000));
                s.accounts.put(key, a);
            }
            if (a.token != null) {
                s.sessions.remove(a.token);
            }
            a.token = AppServer.newId();
            s.sessions.put(a.token, a);
            return new JSONObject().put("hiar_cs", new JSONArray(a.collections.toString()))
                    .put("id", a.id).put("unionid", a.unionid).put("token", a.token);
        });

        s.route("GET", "/v1/user/signin/mobile/nation_codes/", req -> c.nations);

        s.route("GET", "/v1/res/static/", req -> {
            String slug = req.param("slug");
            if (!"xprint".equals(req.param("app")) || !c.pages.containsKey(slug)) {
                throw new AppServer.Refused(40400, "没有此资源");
            }
            return new JSONObject().put("url", s.baseUrl + "static/" + slug + ".html");
        });

        s.route("GET", "/v1/user/hiscene/collection/all/", req -> new JSONArray(req.user().collections.toString()));

        s.route("GET", "/v1/res/shop/buy_link/ca/", req -> {
            req.user();
            return new JSONObject().put("url", s.baseUrl + "static/buy_link.html");
        });

        s.route("GET", "/v1/bd/user_messages/stat/", req -> {
            int unread = 0;
            for (JSONObject m : req.user().messages) {
                if (!"read".equals(m.getString("status"))) {
                    unread++;
                }
            }
            return new JSONObject().put("unread", unread);
        });

        s.route("GET", "/v1/res/xprint/app/upgrade/", req -> {
            req.user();
            boolean upgrade = compareVersions(req.param("version"), c.latestApp.getString("new_version")) < 0;
            return new JSONObject(c.latestApp.toString()).put("upgrade", upgrade);
        });

        s.route("GET", "/v1/res/xprint/fw/upgrade/", req -> {
            req.user();
            boolean upgrade = compareVersions(req.param("version"), c.latestFirmware.getString("new_version")) < 0;
            return new JSONObject(c.latestFirmware.toString()).put("upgrade", upgrade);
        });

        // Keeps the usage records; the app drops them on code 0.
        s.route("POST", "/v1/bd/app_usages/bulk/", req -> {
            req.user();
            JSONArray list = new JSONArray(req.param("usages"));
            for (int i = 0; i < list.length(); i++) {
                c.usages.add(list.getJSONObject(i).put("identifier", req.param("identifier")));
            }
            return new JSONObject().put("count", list.length());
        });

        // Short-lived credentials for the log-file store (EndPoint: the store's host name, which
        // ShareRoutes serves).
        s.route("GET", "/v1/res/oss/sts_token/", req -> {
            String keyId = AppServer.newId();
            c.stsSecrets.put(keyId, AppServer.newId());
            return new JSONObject().put("BucketName", "xprint-logs").put("SecurityToken", AppServer.newId())
                    .put("AccessKeyId", keyId).put("AccessKeySecret", c.stsSecrets.get(keyId)).put("EndPoint", "http://" + ShareRoutes.OSS_HOST);
        });

        s.route("POST", "/v1/bd/error_logs/bulk/", req -> {
            JSONArray logs = new JSONArray(req.param("logs"));
            for (int i = 0; i < logs.length(); i++) {
                c.errorLogs.add(logs.getJSONObject(i));
            }
            return new JSONObject().put("count", logs.length());
        });
    }

    /** "1.1.30" vs "1.2.0": compares number by number. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /** The newest code sent to this phone (what the user reads on the phone), or null. */
    public String smsCode(String nationCode, String phone) {
        Sms m = sms.get(nationCode + " " + phone);
        return m == null ? null : m.code;
    }
}
