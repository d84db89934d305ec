package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the AR cloud that the SDK's HiRequest calls (under /ar/v1/ of the server
 * stand-in): recognise a camera picture, the md5s of targets' resources, the AR list, and the
 * key files of targets. Targets are made from the photos of AR effects (J7): each keeps a
 * grey-scale copy of its photo, the key file (&lt;id&gt;.db, that image as PGM) and a 64-bit
 * difference hash with which pictures are matched. Requests must be signed with the app's key
 * and secret: sign = md5(appkey + timestamp + secret).
 */
public class ArCloud implements HttpHandler {
    /** Largest Hamming distance between two hashes that still counts as the same picture. */
    static final int MAX_DISTANCE = 10;

    private final String appKey;
    private final String appSecret;
    private final Map<String, Target> targets = new LinkedHashMap<>();
    private int nextId = 1;

    static class Target {
        String id, collectionId, name, imageUrl, videoUrl;
        byte[] db;
        long hash;
    }

    public ArCloud(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /**
     * Makes a target of a photo (JPEG or PNG bytes) in a collection and returns its id.
     */
    public synchronized String addTarget(String collectionId, String name, byte[] photo, String imageUrl) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
        if (image == null) throw new IOException("not an image");
        Target t = new Target();
        t.id = "t" + nextId++;
        t.collectionId = collectionId;
        t.name = name;
        t.imageUrl = imageUrl;
        t.db = pgm(image);
        t.hash = dHash(image);
        targets.put(t.id, t);
        return t.id;
    }

    public synchronized void setVideo(String targetId, String videoUrl) {
        Target t = targets.get(targetId);
        if (t != null) t.videoUrl = videoUrl;
    }

    public synchronized boolean removeTarget(String targetId) {
        return targets.remove(targetId) != null;
    }

    /**
     * The package ARFragment.asyncLoadCloudPackageWithPath loads: reco.zip with the key file, and
     * json/&lt;id&gt;.json with the target's record.
     */
    public synchronized byte[] cloudPackage(String targetId) throws IOException {
        Target t = targets.get(targetId);
        if (t == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("reco.zip"));
            zip.write(keys(new String[]{targetId}));
            zip.putNextEntry(new ZipEntry("json/" + targetId + ".json"));
            zip.write(("{\"items\":[" + instance(t) + "]}").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        String op = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        String type = "application/json";
        synchronized (this) {
            if (!appKey.equals(q.get("appkey")) || !md5(appKey + q.get("timestamp") + appSecret).equals(q.get("sign"))) {
                body = json("{\"retCode\":401,\"comment\":\"invalid app key or sign\"}");
            } else if (op.equals("resource_md5")) {
                body = json(resourceMd5(q));
            } else if (op.equals("list")) {
                body = json(list(q));
            } else if (op.equals("recognize")) {
                body = json(recognize(q, readAll(ex.getRequestBody())));
            } else if (op.equals("keys")) {
                body = keys(split(q.get("ids")).toArray(new String[0]));
                type = "application/zip";
            } else {
                body = null;
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String resourceMd5(Map<String, String> q) {
        StringBuilder items = new StringBuilder();
        for (String id : split(q.get("ids"))) {
            Target t = targets.get(id);
            if (t == null || !inCollections(t, q)) continue;
            if (items.length() > 0) items.append(',');
            items.append('"').append(id).append("\":{\"resourcemd5\":[")
                    .append(t.videoUrl == null ? "" : "\"" + md5(t.videoUrl) + "\"").append("],\"isTracing\":1}");
        }
        return "{\"retCode\":0,\"items\":{" + items + "}}";
    }

    private String list(Map<String, String> q) {
        List<String> items = new ArrayList<>();
        for (Target t : targets.values()) {
            if (!inCollections(t, q)) continue;
            items.add("{\"name\":" + str(t.name) + ",\"image\":" + str(t.imageUrl) + ",\"resources\":" + resources(t) + "}");
        }
        return "{\"retCode\":0,\"total\":" + items.size() + ",\"items\":[" + String.join(",", items) + "]}";
    }

    /**
     * Targets of the requested collections whose hash is within MAX_DISTANCE of the picture's,
     * nearest first, at most limit of them.
     */
    private String recognize(Map<String, String> q, byte[] jpeg) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (image == null) return "{\"retCode\":400,\"comment\":\"not an image\"}";
        final long hash = dHash(image);
        List<Target> found = new ArrayList<>();
        for (Target t : targets.values()) {
            if (inCollections(t, q) && Long.bitCount(t.hash ^ hash) <= MAX_DISTANCE) found.add(t);
        }
        found.sort((a, b) -> Long.bitCount(a.hash ^ hash) - Long.bitCount(b.hash ^ hash));
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : found.size();
        List<String> items = new ArrayList<>();
        for (Target t : found.subList(0, Math.min(limit, found.size()))) items.add(instance(t));
        return "{\"retCode\":0,\"count\":" + items.size() + ",\"items\":[" + String.join(",", items) + "]}";
    }

    private byte[] keys(String[] ids) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String id : ids) {
                Target t = targets.get(id);
                if (t == null) continue;
                zip.putNextEntry(new ZipEntry(id + ".db"));
                zip.write(t.db);
            }
        }
        return out.toByteArray();
    }

    /** The record of a target: its default video (type 3) once one is set. */
    private String instance(Target t) {
        return "{\"target_id\":" + str(t.id) + ",\"isTracing\":1,\"resources\":" + resources(t) + "}";
    }

    private String resources(Target t) {
        if (t.videoUrl == null) return "[]";
        return "[{\"sourceType\":3,\"sourceMd5\":\"" + md5(t.videoUrl) + "\",\"data\":{\"content\":" + str(t.videoUrl) + "}}]";
    }

    private boolean inCollections(Target t, Map<String, String> q) {
        return !q.containsKey("collection_ids") || split(q.get("collection_ids")).contains(t.collectionId);
    }

    /** The picture as a binary grey-scale PGM, the longer side at most 480 pixels. */
    static byte[] pgm(BufferedImage image) throws IOException {
        float scale = Math.min(1f, 480f / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, Math.round(image.getWidth() * scale));
        int h = Math.max(1, Math.round(image.getHeight() * scale));
        int[][] grey = grey(image, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("P5\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) out.write(grey[y][x]);
        return out.toByteArray();
    }

    /** 64 bits: on a 9 x 8 grey version, whether each cell is brighter than its right neighbour. */
    static long dHash(BufferedImage image) {
        int[][] g = grey(image, 9, 8);
        long hash = 0;
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) hash = (hash << 1) | (g[y][x] > g[y][x + 1] ? 1 : 0);
        return hash;
    }

    /** Mean luminance of each cell of a w x h grid over the image. */
    static int[][] grey(BufferedImage image, int w, int h) {
        long[][] sum = new long[h][w];
        int[][] count = new int[h][w];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int l = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                int cy = y * h / image.getHeight(), cx = x * w / image.getWidth();
                sum[cy][cx] += l;
                count[cy][cx]++;
            }
        }
        int[][] g = new int[h][w];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) g[y][x] = count[y][x] == 0 ? 0 : (int) (sum[y][x] / count[y][x]);
        return g;
    }

    private static byte[] json(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String str(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static List<String> split(String s) {
        return s == null || s.isEmpty() ? new ArrayList<String>() : Arrays.asList(s.split(","));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
