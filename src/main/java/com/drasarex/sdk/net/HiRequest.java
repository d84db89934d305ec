package com.drasarex.sdk.net;

import android.content.Context;

import com.drasarex.sdk.R;
import com.drasarex.sdk.utils.LogUtil;
import com.drasarex.sdk.utils.MD5;
import com.drasarex.sdk.utils.SharedPreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the AR cloud. Its address is the string resource ar_cloud_url. Every request carries
 * the app key, a timestamp and sign = md5(appKey + timestamp + appSecret), and the collection ids
 * that limit which targets are searched. The methods return the JSON text of the answer, or null
 * when the request fails.
 */
public class HiRequest {
    private static String appKey;
    private static String appSecret;
    private static String collectionIds;

    public static void setAppkeyAndSecret(String key, String secret) {
        appKey = key;
        appSecret = secret;
    }

    /**
     * Comma-separated collection ids; null searches every collection of the app.
     */
    public static void setCollectionIds(String ids) {
        collectionIds = ids;
    }

    /**
     * {retCode, items: {&lt;id&gt;: {resourcemd5: [..], isTracing}}} for the comma-separated ids.
     */
    public static String getResourceMD5(String ids) {
        return get("resource_md5", "ids=" + encode(ids));
    }

    /**
     * {retCode, total, items: [ARItem]}.
     */
    public static String getARList() {
        return get("list", "");
    }

    /**
     * Sends a JPEG of the camera view; {retCode, count, items: [Instance]} with at most limit
     * matches.
     */
    public static String recognize(int limit, byte[] jpeg) {
        String url = url("recognize", "limit=" + limit);
        if (url == null || jpeg == null) return null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "image/jpeg");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(jpeg);
            }
            return read(conn);
        } catch (IOException e) {
            LogUtil.Loge("recognize: " + e);
            return null;
        }
    }

    /**
     * Downloads a zip of the key files &lt;id&gt;.db of the given targets to zipPath.
     */
    public static boolean getARKeyByTargetID(String[] ids, String zipPath) {
        String url = url("keys", "ids=" + encode(join(ids)));
        if (url == null) return false;
        try {
            HttpUtil.doGetDownloadFile(url, zipPath, null);
            return true;
        } catch (IOException e) {
            LogUtil.Loge("getARKeyByTargetID: " + e);
            return false;
        }
    }

    private static String get(String path, String query) {
        String url = url(path, query);
        if (url == null) return null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            return read(conn);
        } catch (IOException e) {
            LogUtil.Loge(path + ": " + e);
            return null;
        }
    }

    /**
     * The signed URL of an endpoint, or null before SharedPreferencesUtil.init gave a context to
     * read the address from.
     */
    private static String url(String path, String query) {
        Context context = SharedPreferencesUtil.Instance().getContext();
        if (context == null) return null;
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        StringBuilder sb = new StringBuilder(context.getString(R.string.ar_cloud_url));
        sb.append(path).append("?appkey=").append(encode(appKey)).append("&timestamp=").append(timestamp)
                .append("&sign=").append(MD5.getMD5(appKey + timestamp + appSecret));
        if (collectionIds != null) sb.append("&collection_ids=").append(encode(collectionIds));
        if (!query.isEmpty()) sb.append('&').append(query);
        return sb.toString();
    }

    private static String read(HttpURLConnection conn) throws IOException {
        try {
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static String join(String[] ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
