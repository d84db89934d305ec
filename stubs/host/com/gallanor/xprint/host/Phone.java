/*
 * Fills the task list and runs downloads for tests. Unlike the phone, downloads happen only when
 * runDownloads is called, and they run synchronously on the caller's thread.
 */
package com.gallanor.xprint.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for two parts of the phone that Robolectric leaves empty: the task list
 * (ActivityManager.getRunningTasks: the top activity is the one resumed last) and the download
 * service behind DownloadManager (its provider package is installed; runDownloads fetches each
 * queued request's URL into its destination file, records sizes and status, tells
 * content://downloads/ observers as bytes arrive and broadcasts ACTION_DOWNLOAD_COMPLETE).
 */
public class Phone implements Application.ActivityLifecycleCallbacks {
    public static final String DOWNLOADS_PACKAGE = "com.android.providers.downloads";

    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Phone());
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = DOWNLOADS_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(downloads);
        app.getPackageManager().setApplicationEnabledSetting(DOWNLOADS_PACKAGE, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
    }

    /** Runs every queued download to its end; returns how many it ran. */
    public static int runDownloads(Context context) throws IOException {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = Shadow.extract(manager);
        List<Long> ids = new ArrayList<>();
        Cursor queued = manager.query(new DownloadManager.Query());
        while (queued.moveToNext()) {
            ids.add(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        queued.close();
        int ran = 0;
        for (long id : ids) {
            DownloadManager.Request request = downloads.getRequest(id);
            ShadowDownloadManager.ShadowRequest r = request == null ? null : (ShadowDownloadManager.ShadowRequest) Shadow.extract(request);
            if (r == null || r.getStatus() == DownloadManager.STATUS_SUCCESSFUL || r.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            Uri progress = Uri.parse("content://downloads/my_downloads/" + id);
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
                // Any response other than 200 marks the download failed, and no COLUMN_REASON code
                // is recorded, unlike DownloadManager, which reports a reason for failures.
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

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = activity.getComponentName();
        top.baseActivity = activity.getComponentName();
        ShadowActivityManager shadow = Shadow.extract(activity.getSystemService(Context.ACTIVITY_SERVICE));
        // The task list always holds one task, replaced on each resume and never cleared, whereas
        // ActivityManager may report several tasks.
        shadow.setTasks(Collections.singletonList(top));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
