/*
 * Saves a Bitmap to a given path as a JPEG at quality 100, creating missing parent folders first.
 * It returns the path when the stream opens and flushes, and an empty string when opening or
 * writing throws an IOException.
 */
package com.gallanor.xprint.widget;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把图片存成文件，供微信分享读取。
 */
public class Bitmaptest {

    /**
     * Writes bmp as a JPEG to path, creating its folder, and returns path; "" if it could not be
     * written.
     */
    public static String saveBitmap(Context context, Bitmap bmp, String path) {
        File file = new File(path);
        // getParentFile is null for a path with no folder part; then no folder is created. The
        // result of mkdirs is not checked: if it fails, opening the stream throws and "" is
        // returned.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // The finally block closes the stream on both the success and failure paths; an error
            // while closing is only logged and does not change the returned value.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
