/*
 * Copies assets out of the APK, unpacks zips, reads and writes UTF-8 text, empties folders and
 * saves bitmaps. Most writers send their bytes through copyStream, which creates the destination
 * folder and leaves closing the source to its caller. The recursive helpers CopyAssets2SDcard and
 * deleteFiles walk folders depth first.
 */
package com.drasarex.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers of the SDK. Failures are logged and reported by the return value; none throws a
 * checked exception.
 */
public class FileUtil {

    /**
     * Copies one asset to dst; an existing dst is kept unless overwrite is set.
     */
    public static boolean copyAssetsFileToSDCard(Context context, String assetPath, String dst, boolean overwrite) {
        File dstFile = new File(dst);
        // An existing file counts as success, so repeated copies do no work unless overwrite is
        // set.
        if (dstFile.exists() && !overwrite) return true;
        try (InputStream in = context.getAssets().open(assetPath)) {
            return copyStream(in, dstFile);
        } catch (IOException e) {
            LogUtil.Loge("copy asset " + assetPath + ": " + e);
            return false;
        }
    }

    /**
     * Copies an asset folder with its sub-folders into dstDir.
     */
    public static void CopyAssets2SDcard(Context context, String assetDir, String dstDir, boolean overwrite) {
        try {
            String[] names = context.getAssets().list(assetDir);
            if (names == null) return;
            for (String name : names) {
                String asset = assetDir + "/" + name;
                String dst = dstDir + File.separator + name;
                String[] children = context.getAssets().list(asset);
                // AssetManager.list gives an empty array for a plain file, so a non-empty listing
                // means a folder to recurse into.
                if (children != null && children.length > 0) {
                    CopyAssets2SDcard(context, asset, dst, overwrite);
                } else {
                    copyAssetsFileToSDCard(context, asset, dst, overwrite);
                }
            }
        } catch (IOException e) {
            // A listing failure stops the rest of this folder, and files already copied stay in
            // place.
            LogUtil.Loge("copy assets " + assetDir + ": " + e);
        }
    }

    /**
     * Unpacks zipPath into destDir. Entries that would land outside destDir are skipped.
     */
    public static boolean unZipFile(String destDir, String zipPath) {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath))) {
            // The trailing separator stops a sibling from passing the prefix test: with destDir
            // /a/dest, the entry ../dest2/x resolves to /a/dest2/x, which does not start with
            // /a/dest/.
            String base = new File(destDir).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(base)) continue;
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // ZipInputStream reports the end of the current entry as end of stream, so
                    // copyStream writes only this entry; it must leave zin open for the next
                    // getNextEntry.
                    copyStream(zin, out);
                }
            }
            // This is still true when some entries were skipped.
            return true;
        } catch (IOException e) {
            LogUtil.Loge("unzip " + zipPath + ": " + e);
            return false;
        }
    }

    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            // The buffer is sized once from the file length; if the file is shorter when read, off
            // stops early and only the bytes read are decoded.
            byte[] data = new byte[(int) new File(path).length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
            return new String(data, 0, off, "UTF-8");
        } catch (IOException e) {
            LogUtil.Loge("read " + path + ": " + e);
            return null;
        }
    }

    public static boolean saveStringToSDCard(String path, String text) {
        File file = new File(path);
        // The parent folder is created first, so path must include a folder.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            LogUtil.Loge("save " + path + ": " + e);
            return false;
        }
    }

    public static boolean copyFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src)) {
            return copyStream(in, new File(dst));
        } catch (IOException e) {
            LogUtil.Loge("copy " + src + ": " + e);
            return false;
        }
    }

    /**
     * Deletes everything inside dir and keeps dir itself.
     */
    public static void deleteFiles(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) deleteFiles(f.getPath());
            // Children are emptied first because File.delete fails on a non-empty folder; the dir
            // passed in is never deleted.
            f.delete();
        }
    }

    /**
     * Saves the bitmap as a JPEG in the public Pictures folder and has the media scanner add it.
     */
    public static String saveImageToGallery(Context context, Bitmap bitmap) {
        // Files go to Pictures/HiAR and are named by the current time in milliseconds.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HiAR");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtil.Loge("save image: " + e);
            return null;
        }
        // The method returns the path without waiting for the scan, since no completion callback
        // is given.
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
        return file.getPath();
    }

    /**
     * Writes the rest of in to dst, creating its folder; in is left open.
     */
    static boolean copyStream(InputStream in, File dst) throws IOException {
        dst.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        // This is always true, because a write failure throws instead and each caller's catch
        // turns it into false.
        return true;
    }
}
