/*
 * Streams the body of an HTTP GET to a file and tells an optional listener of the start, progress
 * per chunk and completion; HiRequest uses it with no listener to fetch key zips.
 */
package com.drasarex.sdk.net;

import com.drasarex.sdk.listener.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    /**
     * Downloads url into path, reporting start, progress and completion to listener (which may be
     * null). A status other than 200 throws, and the file is then not written.
     */
    public static void doGetDownloadFile(String url, String path, DownloadListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        // The read timeout bounds each blocking read, not the whole download.
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            // This is -1 when the server sends no length; onDownLoadStart then gets -1 and no
            // progress is reported, because of the total > 0 check below.
            int total = conn.getContentLength();
            if (listener != null) listener.onDownLoadStart(total);
            File file = new File(path);
            // getParentFile is null for a bare file name, so path must include a folder.
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int done = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // If every read fills the buffer, a 20000-byte body reports 8192, 16384 and
                    // then 20000 of 20000.
                    if (listener != null && total > 0) listener.onDownLoadProgress(done, total);
                }
            }
            if (listener != null) listener.onDownLoadComplete();
        } finally {
            // Runs both after success and after the non-200 throw.
            conn.disconnect();
        }
    }
}
