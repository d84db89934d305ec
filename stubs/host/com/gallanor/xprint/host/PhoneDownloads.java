package com.gallanor.xprint.host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands in for the phone's download service behind DownloadManager (Robolectric only keeps the
 * requests): fetches each queued request's URL into its destination file, records sizes and
 * status, tells content://downloads/ observers as bytes arrive and broadcasts
 * ACTION_DOWNLOAD_COMPLETE.
 */
public class PhoneDownloads {

    /** Runs every queued download to its end; returns how many it ran. */
    public static int runQueued(Context context) throws IOException {
        ShadowDownloadManager downloads = Shadow.extract(context.getSystemService(Context.DOWNLOAD_SERVICE));
        int ran = 0;
        for (long id = 1; id <= downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            ShadowDownloadManager.ShadowRequest r = request == null ? null : (ShadowDownloadManager.ShadowRequest) Shadow.extract(request);
            if (r == null || r.getStatus() == DownloadManager.STATUS_SUCCESSFUL || r.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            Uri progress = Uri.parse("content://downloads/my_downloads/" + id);
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
                if (conn.getResponseCode() != 200) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                r.setTotalSize(conn.getContentLengthLong());
                r.setStatus(DownloadManager.STATUS_RUNNING);
                File file = new File(r.getDestination().getPath());
                file.getParentFile().mkdirs();
                InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[64 * 1024];
                long sofar = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    sofar += n;
                    r.setBytesSoFar(sofar);
                    context.getContentResolver().notifyChange(progress, null);
                }
                out.close();
                in.close();
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                r.setStatus(DownloadManager.STATUS_FAILED);
            }
            context.getContentResolver().notifyChange(progress, null);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            ran++;
        }
        return ran;
    }
}
