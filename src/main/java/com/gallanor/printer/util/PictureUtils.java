package com.gallanor.printer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and bitmap helpers of the print chain: the scratch folder of edited and extracted images,
 * the folder of printed copies, and saving a bitmap as a file.
 */
public class PictureUtils {

    /**
     * Where UploadService has the system download manager put the new APK.
     */
    public static String CINNAMON_APK = Environment.getExternalStorageDirectory().getPath()
            + "/gallanor/xprint/CinnamonAPK";

    /**
     * The picture shared to WeChat, written once from the app's share image.
     */
    public static String SHARE_IMAGE_PATH = Environment.getExternalStorageDirectory().getPath()
            + "/gallanor/xprint/share_image.jpg";

    /**
     * Scratch folder for edited, cropped and extracted images and clipped videos; emptied by
     * deleteThumbFile. No trailing separator.
     */
    public static String getSaveEditThumbnailDir(Context context) {
        return makeDir(context.getCacheDir() + File.separator + "Cinnamon" + File.separator + "EditThumbnail");
    }

    /**
     * Folder of the copies of printed photos ("我打印过的照片"). No trailing separator.
     */
    public static String getPrintedPhotoDir(Context context) {
        return makeDir(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "PrintedPhoto");
    }

    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Saves the bitmap as a JPEG under a new name in dir and returns its path, or null if it could
     * not be written.
     */
    public static String saveImageToSD(Bitmap bitmap, String dir) {
        return saveImageToSDForEdit(bitmap, dir, System.currentTimeMillis() + ".jpg");
    }

    /**
     * Saves the bitmap as dir/fileName, PNG if the name ends in .png, JPEG otherwise. Returns the
     * path, or null if it could not be written.
     */
    public static String saveImageToSDForEdit(Bitmap bitmap, String dir, String fileName) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        File file = new File(makeDir(dir), fileName);
        Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(format, 100, out)) {
                return null;
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Writes the bitmap to outPath as a JPEG, lowering the quality in steps of 10 until the file is
     * at most maxSize KB (or the quality reaches 10). Returns outPath.
     */
    public static String compressAndGenImage(Bitmap image, String outPath, int maxSize) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int options = 100;
        image.compress(Bitmap.CompressFormat.JPEG, options, os);
        while (os.size() / 1024 > maxSize && options > 10) {
            os.reset();
            options -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, options, os);
        }
        FileOutputStream fos = new FileOutputStream(outPath);
        try {
            os.writeTo(fos);
            fos.flush();
        } finally {
            fos.close();
        }
        return outPath;
    }

    /**
     * Copies fromFile to toFile. An existing toFile is only replaced when rewrite is true.
     */
    public static void copyfile(File fromFile, File toFile, boolean rewrite) {
        if (!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead()) {
            return;
        }
        if (toFile.exists() && !rewrite) {
            return;
        }
        if (!toFile.getParentFile().exists()) {
            toFile.getParentFile().mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(fromFile);
            out = new FileOutputStream(toFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Deletes everything in dir, sub folders included, except the file at keepPath (null keeps
     * nothing). dir itself stays.
     */
    public static void deleteThumbFile(String dir, String keepPath) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (keepPath != null && file.getAbsolutePath().equals(new File(keepPath).getAbsolutePath())) {
                continue;
            }
            if (file.isDirectory()) {
                deleteThumbFile(file.getAbsolutePath(), keepPath);
            }
            file.delete();
        }
    }

    /**
     * The rotation in degrees (0, 90, 180 or 270) that the file's EXIF orientation asks for; 0 if
     * it has none or cannot be read.
     */
    public static int getExifOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
