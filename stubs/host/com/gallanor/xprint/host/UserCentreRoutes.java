package com.gallanor.xprint.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the user-centre endpoints of the app's server and the feedback upload:
 * push registrations, the signed-in user's messages
 * (kept on the account) served page by page and marked read when opened, the FAQ with its answer
 * pages, feedback as it was sent. It also publishes an app version newer than the app's (which
 * the app upgrade check answers from) with its APK file and that file's md5.
 */
public class UserCentreRoutes {
    public static final String NEW_VERSION = "1.1.31";

    /** FAQ entries: id, question, answer; answers served at help/qa/&lt;id&gt;.html. */
    public final List<String[]> faq = new ArrayList<>();
    /** push registrations by device identifier: {user, reg_id, app_version}. */
    public final Map<String, JSONObject> pushDevices = new HashMap<>();
    /** feedback as sent: the form's fields plus user and image sizes. */
    public final List<JSONObject> feedback = new ArrayList<>();
    public byte[] apk;

    public static UserCentreRoutes routes;

    public static void install(final AppServer s) throws Exception {
        final UserCentreRoutes u = new UserCentreRoutes();
        routes = u;
        u.faq.add(new String[]{"1", "打印机无法连接怎么办？", "请打开手机蓝牙，长按打印机电源键开机后在首页添加打印机。"});
        u.faq.add(new String[]{"2", "打印出的照片偏色怎么办？", "请使用原装相纸，并确认相纸蓝色校准卡先行送入。"});
        u.faq.add(new String[]{"3", "如何扫描AR照片？", "在首页点击AR扫描，对准打印出的AR照片即可播放视频。"});
        u.apk = buildApk(NEW_VERSION);
        CoreRoutes.routes.latestApp.put("new_version", NEW_VERSION)
                .put("url", s.baseUrl + "files/xprint-" + NEW_VERSION + ".apk")
                .put("description", "修复已知问题，提升打印速度").put("size", u.apk.length).put("md5", ArCloud.md5(u.apk));

        s.http.createContext("/files/", (HttpExchange ex) -> {
            boolean found = ex.getRequestURI().getPath().equals("/files/xprint-" + NEW_VERSION + ".apk");
            send(ex, found ? 200 : 404, "application/vnd.android.package-archive", found ? u.apk : new byte[0]);
        });
        s.http.createContext("/help/qa/", (HttpExchange ex) -> {
            String id = ex.getRequestURI().getPath().replaceFirst("^/help/qa/", "").replaceFirst("\\.html$", "");
            String[] entry = u.faqEntry(id);
            byte[] body = (entry == null ? "not found" : "<html><head><title>" + entry[1] + "</title></head><body><h1>"
                    + entry[1] + "</h1><p>" + entry[2] + "</p></body></html>").getBytes("UTF-8");
            send(ex, entry == null ? 404 : 200, "text/html; charset=utf-8", body);
        });

        // A device's push id, kept while its user is signed in.
        s.route("POST", "/v1/bd/push/register/", req -> {
            AppServer.Account a = req.user();
            u.pushDevices.put(req.param("identifier"), new JSONObject().put("user", a.id)
                    .put("reg_id", req.param("reg_id")).put("app_version", req.param("app_version")));
            return null;
        });
        s.route("POST", "/v1/bd/push/unregister/", req -> {
            AppServer.Account a = req.user();
            JSONObject device = u.pushDevices.get(req.param("identifier"));
            if (device != null && a.id.equals(device.getString("user"))) {
                u.pushDevices.remove(req.param("identifier"));
            }
            return null;
        });

        s.route("GET", "/v1/help/qa/", req -> {
            req.user();
            JSONArray data = new JSONArray();
            for (String[] entry : u.faq) {
                data.put(new JSONObject().put("id", entry[0]).put("title", entry[1])
                        .put("url", s.baseUrl + "help/qa/" + entry[0] + ".html"));
            }
            return new JSONObject().put("count", data.length()).put("data", data);
        });

        // Messages newest first, in pages of size from 1; with an id, one message, which is then read.
        s.route("GET", "/v1/bd/user_messages/", req -> {
            List<JSONObject> messages = req.user().messages;
            String id = req.path.substring("/v1/bd/user_messages/".length()).replace("/", "");
            if (!id.isEmpty()) {
                for (JSONObject m : messages) {
                    if (m.getString("id").equals(id)) {
                        return m.put("status", "read");
                    }
                }
                throw new AppServer.Refused(40400, "消息不存在");
            }
            int size = Integer.parseInt(req.param("size"));
            int page = Integer.parseInt(req.param("page"));
            if (size < 1 || page < 1) {
                throw new AppServer.Refused(400, "page 与 size 须大于 0");
            }
            JSONArray data = new JSONArray();
            for (int i = messages.size() - 1 - (page - 1) * size; i >= 0 && data.length() < size; i--) {
                data.put(messages.get(i));
            }
            return new JSONObject().put("count", messages.size()).put("data", data);
        });

        s.route("POST", "/v1/help/feedback/", req -> {
            AppServer.Account a = req.user();
            JSONArray images = new JSONArray(req.param("images"));
            JSONArray sizes = new JSONArray();
            for (int i = 0; i < images.length(); i++) {
                sizes.put(Base64.getDecoder().decode(images.getString(i)).length);
            }
            String id = AppServer.newId();
            u.feedback.add(new JSONObject().put("id", id).put("user", a.id).put("type", req.param("type"))
                    .put("problem", req.param("problem")).put("description", req.param("description"))
                    .put("app_version", req.param("app_version")).put("image_sizes", sizes));
            return new JSONObject().put("id", id);
        });
    }

    private String[] faqEntry(String id) {
        for (String[] entry : faq) {
            if (entry[0].equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /** An installable-looking package: a zip naming the app and version. */
    private static byte[] buildApk(String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("META-INF/version.txt"));
        zip.write(("com.gallanor.xprint " + version + "\n").getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
