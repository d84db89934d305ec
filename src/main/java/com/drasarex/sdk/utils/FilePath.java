package com.drasarex.sdk.utils;

import java.io.File;

/**
 * The SDK's folders under one root (the app's external cache): key files (&lt;id&gt;.db), target
 * records (&lt;id&gt;.json), 3D models, images, the game assets and a temp folder. Each getter ends
 * in a separator, so callers append file names directly.
 */
public class FilePath {
    private static FilePath _instance = new FilePath();
    private String rootPath;

    public static FilePath Instance() {
        return _instance;
    }

    /**
     * Sets the root and creates the folders below it.
     */
    public void initRootPath(String root) {
        rootPath = root + File.separator + "hiar" + File.separator;
        String[] dirs = {getKeyPath(), getJsonPath(), getModelPath(), getImgPath(), getGamePath(), getTempPath()};
        for (String dir : dirs) {
            new File(dir).mkdirs();
        }
    }

    public boolean hasRoot() {
        return rootPath != null;
    }

    public String getKeyPath() {
        return rootPath + "key" + File.separator;
    }

    public String getJsonPath() {
        return rootPath + "json" + File.separator;
    }

    public String getModelPath() {
        return rootPath + "model" + File.separator;
    }

    public String getImgPath() {
        return rootPath + "img" + File.separator;
    }

    public String getGamePath() {
        return rootPath + "game" + File.separator;
    }

    public String getTempPath() {
        return rootPath + "temp" + File.separator;
    }
}
