package com.drasarex.sdk.widget;

import android.content.Context;

import com.drasarex.sdk.net.HttpUtil;
import com.drasarex.sdk.utils.LogUtil;
import com.drasarex.sdk.utils.MD5;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A local cache in front of the media URLs of the widgets: the first request for a URL starts its
 * download in the background, later ones get the local file.
 */
public class SingletonProxy {
    private static SingletonProxy _instance = new SingletonProxy();
    private File cacheDir;
    private ExecutorService executor;
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

    public static SingletonProxy getInstance() {
        return _instance;
    }

    public synchronized void init(Context context) {
        cacheDir = new File(context.getExternalCacheDir(), "media");
        cacheDir.mkdirs();
        if (executor == null) executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The cached file of url if it is there, else url itself.
     */
    public String getProxyUrl(String url) {
        String file = getCachedFile(url);
        return file != null ? file : url;
    }

    /**
     * The cached file of url, or null while it is still being fetched.
     */
    public synchronized String getCachedFile(final String url) {
        if (cacheDir == null || url == null) return null;
        final File file = new File(cacheDir, MD5.getMD5(url));
        if (file.exists()) return file.getPath();
        if (executor != null && pending.add(url)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    File tmp = new File(file.getPath() + ".tmp");
                    try {
                        HttpUtil.doGetDownloadFile(url, tmp.getPath(), null);
                        tmp.renameTo(file);
                    } catch (IOException e) {
                        LogUtil.Loge("cache " + url + ": " + e);
                        tmp.delete();
                    } finally {
                        pending.remove(url);
                    }
                }
            });
        }
        return null;
    }

    public synchronized void release() {
        if (executor != null) executor.shutdownNow();
        executor = null;
        pending.clear();
    }
}
