/*
 * Sends requests to the AR server, whose base URL is a string resource. Each public method builds
 * a path and a URL-encoded query, and request queues the work on one background thread, so calls
 * finish one at a time in call order. execute opens the connection, sends the stored token header,
 * streams an optional upload file, and then either saves a zip reply to a file or parses the reply
 * body as JSON. request turns that result, or the exception thrown, into a retCode and posts it to
 * the callback on the main looper.
 */
package com.gallanor.printer.ar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gallanor.xprint.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the AR cloud: signs in, creates an AR effect from a photo, attaches a video to it,
 * downloads the resource package of an effect and removes photos and videos. Requests run on a
 * background thread; every callback runs on the main thread, retCode 0 meaning success. On
 * failure the data holds "comment" ("timeout" when the request timed out).
 */
public class ARFacade {
    private static final String TAG = "ARFacade";
    /**
     * request sets both codes itself when no server reply could be read; a retCode sent by the
     * server is passed on as it is.
     */
    public static final int RET_NETWORK_ERROR = -2;
    public static final int RET_TIMEOUT = -1;

    private static ARFacade sInstance;
    private Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * There is one worker thread, so requests run strictly in submission order and a long upload
     * delays any later download or delete.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public interface ARRequestCallback {
        void onFinished(int retCode, JSONObject data);
    }

    public static synchronized ARFacade getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ARFacade();
        }
        // Every call replaces the stored context with the caller's application context, which
        // outlives any single activity; the instance itself is created only once.
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    /** Signs the app's user in to the AR cloud; data holds "token" and "expire" (seconds). */
    public void login(ARRequestCallback callback) {
        SharedPreferences gallanor = mContext.getSharedPreferences("Gallanor", Context.MODE_PRIVATE);
        // A stored id or token that is absent becomes empty text, and it is still sent as an empty
        // parameter rather than left out.
        String query = "id=" + encode(gallanor.getString("GALLANOR_ID", ""))
                + "&token=" + encode(gallanor.getString("GALLANOR_TOKEN", ""));
        request("POST", "login", query, null, null, callback);
    }

    /** Uploads the photo as the target of a new effect in the selected collection. */
    public void createAREffect(String photoPath, ARRequestCallback callback) {
        String cid = hisceneSP().getString("SELCTED_COLLECTION_ID", "");
        // The photo bytes go as the raw request body, and the collection id goes in the query
        // string.
        request("POST", "effects", "cid=" + encode(cid), new File(photoPath), null, callback);
    }

    /** Uploads the video played on the effect; data holds "id" and "data" (content.group/filename). */
    public void uploadARVideo(String videoPath, String arEffectId, ARRequestCallback callback) {
        request("POST", "effects/" + encode(arEffectId) + "/video", null, new File(videoPath), null, callback);
    }

    /** Downloads the effect's resource package; data holds "zipFilePath". */
    public void downloadARResources(String arEffectId, String targetId, String arName, ARRequestCallback callback) {
        File dir = new File(mContext.getCacheDir(), "ar_packages");
        dir.mkdirs();
        // The zip is named after targetId, so a second download for the same target overwrites the
        // earlier file.
        File zip = new File(dir, targetId + ".zip");
        request("GET", "effects/" + encode(arEffectId) + "/package",
                "targetId=" + encode(targetId) + "&name=" + encode(arName), null, zip, callback);
    }

    public void removeArPhotoResources(String photoId, ARRequestCallback callback) {
        request("DELETE", "photos/" + encode(photoId), null, null, null, callback);
    }

    public void removeArVideoResources(String videoId, ARRequestCallback callback) {
        request("DELETE", "videos/" + encode(videoId), null, null, null, callback);
    }

    private SharedPreferences hisceneSP() {
        return mContext.getSharedPreferences("HISCENE_SP", Context.MODE_PRIVATE);
    }

    private static String encode(String s) {
        try {
            // Null becomes an empty value. For example, encode(null) gives "" and "a b&c" gives
            // "a+b%26c".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private void request(final String method, final String path, final String query, final File upload,
                         final File download, final ARRequestCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                JSONObject data;
                try {
                    data = execute(method, path, query, upload, download);
                    // A reply without a retCode field counts as RET_NETWORK_ERROR.
                    code = data.optInt("retCode", RET_NETWORK_ERROR);
                } catch (SocketTimeoutException e) {
                    code = RET_TIMEOUT;
                    data = comment("timeout");
                } catch (IOException | JSONException e) {
                    Log.d(TAG, method + " " + path + " failed: " + e);
                    code = RET_NETWORK_ERROR;
                    // String.valueOf turns a null message into the text "null", so the data object
                    // always carries a comment.
                    data = comment(String.valueOf(e.getMessage()));
                }
                final int retCode = code;
                final JSONObject retData = data;
                // With a null callback the request still runs; only its result is dropped.
                if (callback != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinished(retCode, retData);
                        }
                    });
                }
            }
        });
    }

    private static JSONObject comment(String comment) {
        JSONObject object = new JSONObject();
        try {
            object.put("comment", comment);
        } catch (JSONException ignored) {
        }
        return object;
    }

    private JSONObject execute(String method, String path, String query, File upload, File download)
            throws IOException, JSONException {
        // path is appended directly, so the resource's base URL supplies any separator; the "?"
        // and query are added only when query is not null.
        String url = mContext.getString(R.string.ar_server_url) + path + (query == null ? "" : "?" + query);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The connect timeout is 15 s and the read timeout 60 s; when either expires,
            // SocketTimeoutException is thrown and request reports it as RET_TIMEOUT.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("token", hisceneSP().getString("TOKEN", ""));
            if (upload != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // Fixed-length mode declares the file's length up front and streams the body
                // without holding all of it in memory; a missing file fails at FileInputStream
                // with an IOException.
                conn.setFixedLengthStreamingMode(upload.length());
                try (InputStream in = new FileInputStream(upload); OutputStream out = conn.getOutputStream()) {
                    copy(in, out);
                }
            }
            int status = conn.getResponseCode();
            // Replies with status 400 or above are read from the error stream, so a JSON error
            // body from the server still reaches the caller. That stream can be null, which leaves
            // the body empty.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            // Only a 200 reply with a zip content type is saved to the file; any other reply to a
            // download, including a 200 of another type, is parsed as JSON instead.
            if (download != null && status == 200 && "application/zip".equals(conn.getContentType())) {
                try (OutputStream out = new FileOutputStream(download)) {
                    copy(in, out);
                }
                JSONObject result = new JSONObject();
                result.put("retCode", 0);
                result.put("zipFilePath", download.getAbsolutePath());
                return result;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, body);
            }
            // An empty or non-JSON body makes JSONObject throw JSONException, which request
            // reports as RET_NETWORK_ERROR.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Copies in 8 KB chunks until read returns -1; neither stream is closed here, so callers
        // own both.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
