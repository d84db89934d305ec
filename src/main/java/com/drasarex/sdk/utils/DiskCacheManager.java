package com.drasarex.sdk.utils;

import android.content.Context;

import java.io.File;

/**
 * Clears what the SDK downloaded: key files, target records, 3D models and the temp folder,
 * together with the stored md5s, so every target is fetched again.
 */
public class DiskCacheManager {
    /**
     * Above this many bytes of downloaded models, autoClearChche drops them all.
     */
    static final long MAX_MODEL_CACHE = 200L * 1024 * 1024;
    private static DiskCacheManager _instance = new DiskCacheManager();

    public static DiskCacheManager Instance() {
        return _instance;
    }

    /**
     * Callable before any AR view ran: the root and preferences are then set up from context.
     */
    public void clearCache(Context context) {
        if (!FilePath.Instance().hasRoot()) {
            FilePath.Instance().initRootPath(context.getExternalCacheDir().getPath());
        }
        SharedPreferencesUtil.Instance().init(context);
        FileUtil.deleteFiles(FilePath.Instance().getKeyPath());
        FileUtil.deleteFiles(FilePath.Instance().getJsonPath());
        FileUtil.deleteFiles(FilePath.Instance().getModelPath());
        FileUtil.deleteFiles(FilePath.Instance().getTempPath());
        SharedPreferencesUtil.Instance().clear();
    }

    /**
     * Run when the AR view stops: empties the temp folder, and the model folder once it exceeds
     * MAX_MODEL_CACHE.
     */
    public void autoClearChche() {
        if (!FilePath.Instance().hasRoot()) return;
        FileUtil.deleteFiles(FilePath.Instance().getTempPath());
        if (sizeOf(new File(FilePath.Instance().getModelPath())) > MAX_MODEL_CACHE) {
            FileUtil.deleteFiles(FilePath.Instance().getModelPath());
        }
    }

    private static long sizeOf(File file) {
        File[] files = file.listFiles();
        if (files == null) return file.length();
        long size = 0;
        for (File f : files) size += sizeOf(f);
        return size;
    }
}
