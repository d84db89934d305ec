/*
 * Sends form-encoded requests and firmware downloads to the server URL kept in string resources.
 * Each call runs on a pooled background thread of one lazily built instance. A request encodes the
 * JSON body with urlEncode, configures the connection through open and reads the reply with
 * readAll. It then turns the HTTP status and the reply's fields into a code and a text. I/O and
 * JSON failures are caught and reported too, and every report goes through deliver, which posts
 * the callback to the main looper.
 */
package com.gallanor.xprint.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the app's server. Requests run on a background thread; every callback is delivered on
 * the main thread. Codes: 0 ok (data = the reply's payload object or array as text), -2 network
 * error, -403 login expired, any other code comes from the server (data = its message text).
 * The server answers {"code": int, "data": payload, "msg": text}.
 */
public class GallanorApiFacade {

    /**
     * Reached through deliver, so it runs on the main thread whichever pool thread finished the
     * request.
     */
    public interface GallanorRequestCallBack {
        void onFinish(int code, String data);
    }

    /**
     * The server's own success value in the reply's code field; only this value makes the callback
     * receive the data payload instead of msg.
     */
    private static final int CODE_OK = 0;
    /**
     * Used for I/O failures and unparsable replies, and in the download for any exception at all.
     */
    private static final int CODE_NETWORK_ERROR = -2;
    /**
     * Overrides whatever code the body carries whenever the HTTP status is 403.
     */
    private static final int CODE_LOGIN_EXPIRED = -403;

    /**
     * Created by the first getInstance call and guarded by that method's class lock.
     */
    private static GallanorApiFacade instance;

    /**
     * A cached pool gives each request an idle or new thread, so requests run at the same time and
     * their callbacks may arrive in any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper so deliver can reach UI code from pool threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GallanorApiFacade() {
    }

    /**
     * Synchronized so threads racing the first call share one instance and one thread pool.
     */
    public static synchronized GallanorApiFacade getInstance() {
        if (instance == null) {
            instance = new GallanorApiFacade();
        }
        return instance;
    }

    /** The setting R.string.gallanor_api_base_url of the running application, without its last slash. */
    private static String baseUrl() {
        // Looked up on every request rather than cached.
        String url = currentApplication().getString(R.string.gallanor_api_base_url);
        // Drops one trailing slash only, so a path such as /v1/help/feedback/ joins the base with
        // a single slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Gets the application context from ActivityThread.currentApplication by reflection, so
     * callers never pass a Context.
     */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            // Wrapped as unchecked so baseUrl needs no throws clause.
            throw new IllegalStateException("no application", e);
        }
    }

    /**
     * The keys of jsonBody become URL-encoded parameters: the query of a GET, the form body of a
     * POST or PUT. Nested arrays and objects are sent as their JSON text.
     */
    public void makeGallanorHttpUrlEncodedRequest(final Map<String, String> headers, final String method,
                                                  final String jsonBody, final String path,
                                                  final GallanorRequestCallBack callBack) {
        // The whole request runs off the calling thread, and the method returns at once.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String data;
                try {
                    // Runs inside the try so that a body which is not a JSON object is reported as
                    // a JSONException through the callback.
                    String params = urlEncode(jsonBody);
                    // Every method other than GET, DELETE included, carries its parameters in the
                    // body.
                    boolean hasBody = !"GET".equals(method);
                    // Example: GET with body {"a":1} and path /x gives the base followed by
                    // /x?a=1; an empty body adds no question mark.
                    String url = baseUrl() + path + (!hasBody && params.length() > 0 ? "?" + params : "");
                    HttpURLConnection conn = open(url, method, headers);
                    int status;
                    String text;
                    try {
                        if (hasBody) {
                            // Must be set before getOutputStream is called.
                            conn.setDoOutput(true);
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                            OutputStream out = conn.getOutputStream();
                            try {
                                out.write(params.getBytes("UTF-8"));
                            } finally {
                                out.close();
                            }
                        }
                        status = conn.getResponseCode();
                        // Statuses of 400 and above are read from the error stream, because
                        // getInputStream throws for them. getErrorStream can return null when
                        // there is no body, which gives the empty text.
                        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                        text = in == null ? "" : new String(readAll(in), "UTF-8");
                    } finally {
                        // In finally so the connection is released even when reading fails.
                        conn.disconnect();
                    }
                    LogUtil.LogD(method + " " + path + " -> " + status + " " + text);
                    JSONObject reply;
                    try {
                        reply = new JSONObject(text);
                    } catch (JSONException e) {
                        // Only a 403 may carry a non-JSON body; it becomes an empty object and
                        // still maps to login expired. Every other status rethrows and ends as a
                        // network error.
                        if (status != HttpURLConnection.HTTP_FORBIDDEN) {
                            throw e;
                        }
                        reply = new JSONObject();
                    }
                    // Example: 200 with {"code":0,"data":[1]} gives 0 and "[1]". 200 with JSON
                    // lacking code gives 200, which is treated as a server error carrying its msg.
                    code = status == HttpURLConnection.HTTP_FORBIDDEN ? CODE_LOGIN_EXPIRED : reply.optInt("code", status);
                    // A missing msg gives an empty string; a missing data on success gives the
                    // text "null".
                    data = code == CODE_OK ? String.valueOf(reply.opt("data")) : reply.optString("msg");
                } catch (IOException e) {
                    code = CODE_NETWORK_ERROR;
                    // valueOf turns a null exception message into the text "null" rather than
                    // passing null.
                    data = String.valueOf(e.getMessage());
                } catch (JSONException e) {
                    code = CODE_NETWORK_ERROR;
                    data = "bad reply: " + e.getMessage();
                }
                // Outside the try, so both the success path and the caught failures report.
                deliver(callBack, code, data);
            }
        });
    }

    /**
     * Downloads the printer firmware file whose MD5 is md5Sum into saveDir and checks its MD5.
     * On success the callback gets 0 and the local file path.
     */
    public void downloadFirmwareResource(final String saveDir, final String md5Sum,
                                         final GallanorRequestCallBack callBack) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The checksum is the file's key on the server and is URL-encoded as the query
                    // value; no headers are sent.
                    HttpURLConnection conn = open(baseUrl() + "/v1/res/xprint/fw/file/?md5="
                            + URLEncoder.encode(md5Sum, "UTF-8"), "GET", null);
                    // The HTTP status itself becomes the code, e.g. 404 with the text "download
                    // failed: 404".
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        deliver(callBack, conn.getResponseCode(), "download failed: " + conn.getResponseCode());
                        conn.disconnect();
                        return;
                    }
                    // The whole file is held in memory so it can be hashed before anything is
                    // written to disk.
                    byte[] bytes = readAll(conn.getInputStream());
                    conn.disconnect();
                    StringBuilder md5 = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                        // Each digest byte becomes two lowercase hex digits, and a negative byte
                        // prints in unsigned form (-1 gives "ff"), so the result has 32
                        // characters.
                        md5.append(String.format("%02x", b));
                    }
                    // Compared case-insensitively, so an upper-case md5Sum still matches; on a
                    // mismatch nothing is written.
                    if (!md5.toString().equalsIgnoreCase(md5Sum)) {
                        deliver(callBack, -1, "md5 mismatch");
                        return;
                    }
                    // Named after the checksum, so the same firmware overwrites its earlier copy
                    // in saveDir.
                    File file = new File(saveDir, md5Sum + ".bin");
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(bytes);
                    } catch (IOException e) {
                        // Removes a partly written file before the error reaches the outer catch.
                        file.delete();
                        throw e;
                    } finally {
                        out.close();
                    }
                    deliver(callBack, CODE_OK, file.getAbsolutePath());
                } catch (Exception e) {
                    // Catches everything, including a missing saveDir, as a network error.
                    deliver(callBack, CODE_NETWORK_ERROR, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /**
     * Allows 10 s to connect and 20 s per read; a null headers map sends only the default headers.
     */
    private HttpURLConnection open(String url, String method, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }

    /**
     * Posts rather than calling directly, so callbacks always run on the main thread; a null
     * callBack would throw there.
     */
    private void deliver(final GallanorRequestCallBack callBack, final int code, final String data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFinish(code, data);
            }
        });
    }

    /**
     * Example: {"a":"x y","b":[1,2]} becomes a=x+y&b=%5B1%2C2%5D.
     */
    private static String urlEncode(String jsonBody) throws JSONException, IOException {
        StringBuilder sb = new StringBuilder();
        // A null or empty body yields no parameters instead of a parse error.
        if (jsonBody == null || jsonBody.length() == 0) {
            return "";
        }
        JSONObject obj = new JSONObject(jsonBody);
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (sb.length() > 0) {
                sb.append('&');
            }
            // String.valueOf writes nested values as their JSON text and JSON null as "null".
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(obj.get(key)), "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads until end of stream; the stream is closed here, so callers must not reuse it.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
