package com.gallanor.xprint.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the AR cloud that the AR SDK's HiRequest calls ("/ar/v1/" of the server stand-in),
 * answering from the effects ArCloud keeps: each effect with a photo is a target of its
 * collection, whose key file holds the photo's size and hashes (what the engine stand-in,
 * native-lib, reads) and whose record carries the effect's video (resource type 3, served from
 * here). Recognition compares a 64-bit difference hash of the sent picture with the targets'
 * photos in each of their four quarter turns, as a print is recognised whichever way it is held;
 * a picture whose brightness is nearly even shows none.
 * Requests must carry the app key registered here (the one in the app's ARDetectActivity
 * meta-data) and sign = md5(appkey + timestamp + secret).
 */
public class ArScanCloud implements HttpHandler {
    /** Largest Hamming distance between two hashes that still counts as the same picture. */
    static final int MAX_DISTANCE = 10;
    /** Largest spread of a picture's cell brightness (levels) that shows no picture. */
    static final int PLAIN = 32;
    static final String PATH = "/ar/v1/";
    /** Where the records point the SDK for videos and photos. */
    static String baseUrl;

    private final ArCloud cloud;
    private final String appKey, appSecret;
    private final Map<String, long[]> hashes = new HashMap<>();

    ArScanCloud(ArCloud cloud, String appKey, String appSecret) {
        this.cloud = cloud;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /** Serves PATH on the app server for the app's AR key. */
    public static void install(AppServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = app.getPackageManager().getActivityInfo(new ComponentName(app,
                "com.gallanor.xprint.view.ARDetectActivity"), PackageManager.GET_META_DATA).metaData;
        baseUrl = server.baseUrl + PATH.substring(1);
        server.http.createContext(PATH, new ArScanCloud(ArCloud.current, meta.getString("HiAR_APPKEY"),
                meta.getString("HiAR_APPSECRET")));
    }

    /** The SDK's record of an effect's target (also what ArCloud packs into its packages). */
    public static JSONObject record(ArCloud.Effect e) throws Exception {
        JSONArray resources = new JSONArray();
        if (e.video != null) {
            resources.put(new JSONObject().put("sourceType", 3).put("sourceMd5", ArCloud.md5(e.video))
                    .put("data", new JSONObject().put("content", baseUrl + "video/" + e.targetId)));
        }
        return new JSONObject().put("target_id", e.targetId).put("isTracing", 1).put("resources", resources);
    }

    /**
     * The engine's key file of an effect's target: its photo's width, height and dHashes in the
     * four quarter turns, as text.
     */
    static byte[] key(ArCloud.Effect e) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(e.photo));
        long[] h = dHashes(image);
        return String.format("%d %d %016x %016x %016x %016x\n", image.getWidth(), image.getHeight(), h[0], h[1], h[2], h[3]).getBytes("UTF-8");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String op = ex.getRequestURI().getPath().substring(PATH.length());
            Map<String, String> q = ArCloud.query(ex.getRequestURI().getRawQuery());
            byte[] body = ArCloud.read(ex.getRequestBody());
            synchronized (cloud) {
                String[] p = op.split("/");
                if (p.length == 2 && (p[0].equals("video") || p[0].equals("photo"))) {
                    ArCloud.Effect e = target(p[1], null);
                    byte[] data = e == null ? null : p[0].equals("video") ? e.video : e.photo;
                    if (data == null) {
                        send(ex, 404, "text/plain", new byte[0]);
                    } else {
                        send(ex, 200, p[0].equals("video") ? "video/mp4" : "image/jpeg", data);
                    }
                } else if (!appKey.equals(q.get("appkey")) || !ArCloud.md5((appKey + q.get("timestamp") + appSecret).getBytes("UTF-8")).equals(q.get("sign"))) {
                    reply(ex, new JSONObject().put("retCode", 401).put("comment", "invalid app key or sign"));
                } else if (op.equals("resource_md5")) {
                    JSONObject items = new JSONObject();
                    for (String id : split(q.get("ids"))) {
                        ArCloud.Effect e = target(id, q);
                        if (e != null) {
                            items.put(id, new JSONObject().put("isTracing", 1).put("resourcemd5",
                                    e.video == null ? new JSONArray() : new JSONArray().put(ArCloud.md5(e.video))));
                        }
                    }
                    reply(ex, new JSONObject().put("retCode", 0).put("items", items));
                } else if (op.equals("list")) {
                    JSONArray items = new JSONArray();
                    for (ArCloud.Effect e : targets(q)) {
                        items.put(new JSONObject().put("name", e.name).put("image", baseUrl + "photo/" + e.targetId)
                                .put("resources", record(e).getJSONArray("resources")));
                    }
                    reply(ex, new JSONObject().put("retCode", 0).put("total", items.length()).put("items", items));
                } else if (op.equals("recognize")) {
                    recognize(ex, q, body);
                } else if (op.equals("keys")) {
                    ByteArrayOutputStream zip = new ByteArrayOutputStream();
                    try (ZipOutputStream out = new ZipOutputStream(zip)) {
                        for (String id : split(q.get("ids"))) {
                            ArCloud.Effect e = target(id, q);
                            if (e != null) {
                                out.putNextEntry(new ZipEntry(id + ".db"));
                                out.write(key(e));
                            }
                        }
                    }
                    send(ex, 200, "application/zip", zip.toByteArray());
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    /** Targets within MAX_DISTANCE of the picture, nearest first, at most limit of them; none when it is plain. */
    private void recognize(HttpExchange ex, Map<String, String> q, byte[] jpeg) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (image == null) {
            reply(ex, new JSONObject().put("retCode", 400).put("comment", "not an image"));
            return;
        }
        long[][] cell = cells(image);
        final long hash = dHash(cell);
        boolean picture = !plain(cell);
        List<ArCloud.Effect> found = new ArrayList<>();
        for (ArCloud.Effect e : targets(q)) {
            if (picture && distance(e, hash) <= MAX_DISTANCE) {
                found.add(e);
            }
        }
        found.sort((a, b) -> distance(a, hash) - distance(b, hash));
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : found.size();
        JSONArray items = new JSONArray();
        for (ArCloud.Effect e : found.subList(0, Math.min(limit, found.size()))) {
            items.put(record(e));
        }
        reply(ex, new JSONObject().put("retCode", 0).put("count", items.length()).put("items", items));
    }

    /** The fewest bits in which the hash differs from the effect photo's in any quarter turn. */
    private int distance(ArCloud.Effect e, long hash) {
        long[] h = hashes.get(e.photoMd5);
        if (h == null) {
            try {
                h = dHashes(ImageIO.read(new ByteArrayInputStream(e.photo)));
            } catch (IOException x) {
                h = new long[4];
            }
            hashes.put(e.photoMd5, h);
        }
        int distance = 64;
        for (long turn : h) {
            distance = Math.min(distance, Long.bitCount(turn ^ hash));
        }
        return distance;
    }

    /** Effects with a photo in the requested collections (all, when none are named). */
    private List<ArCloud.Effect> targets(Map<String, String> q) {
        List<ArCloud.Effect> list = new ArrayList<>();
        for (ArCloud.Effect e : cloud.effects.values()) {
            if (e.photo != null && (q == null || !q.containsKey("collection_ids") || split(q.get("collection_ids")).contains(e.cid))) {
                list.add(e);
            }
        }
        return list;
    }

    private ArCloud.Effect target(String targetId, Map<String, String> q) {
        for (ArCloud.Effect e : targets(q)) {
            if (e.targetId.equals(targetId)) {
                return e;
            }
        }
        return null;
    }

    /** The dHash of the image upright and turned a quarter, a half and three quarters clockwise. */
    static long[] dHashes(BufferedImage image) {
        long[] h = new long[4];
        for (int i = 0; i < 4; i++) {
            h[i] = dHash(cells(image));
            image = new AffineTransformOp(new AffineTransform(0, 1, -1, 0, image.getHeight(), 0),
                    AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, null);
        }
        return h;
    }

    /**
     * 64 bits: of an image's 9 x 8 cells, whether each is brighter than its right neighbour by
     * more than 4 levels (nearly even neighbours, as along a stripe, steadily give 0).
     */
    static long dHash(long[][] cell) {
        long hash = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                hash = (hash << 1) | (cell[y][x] > cell[y][x + 1] + 4 ? 1 : 0);
            }
        }
        return hash;
    }

    /**
     * Whether an image's cells show no picture: their brightness spans no more than PLAIN levels (a
     * plain picture, or a fine texture even on average), as the engine stand-in also finds.
     */
    static boolean plain(long[][] cell) {
        LongSummaryStatistics s = Arrays.stream(cell).flatMapToLong(Arrays::stream).summaryStatistics();
        return s.getMax() - s.getMin() <= PLAIN;
    }

    /** The mean grey level of each cell of the image cut into 9 x 8. */
    private static long[][] cells(BufferedImage image) {
        long[][] sum = new long[8][9];
        int[][] count = new int[8][9];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int cy = y * 8 / image.getHeight(), cx = x * 9 / image.getWidth();
                sum[cy][cx] += (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                count[cy][cx]++;
            }
        }
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 9; x++) {
                sum[y][x] /= count[y][x];
            }
        }
        return sum;
    }

    private static List<String> split(String s) {
        return s == null || s.isEmpty() ? new ArrayList<String>() : Arrays.asList(s.split(","));
    }

    private static void reply(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json", body.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
