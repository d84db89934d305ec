/*
 * Computes a file's MD5 digest as a lowercase hex string, returning null when the path is not a
 * regular file or reading fails.
 */
package com.gallanor.xprint.widget;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class GetFileCode {


    public static String getFileMD5(File file) {
        // Directories and missing paths give null before any digest is created.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Only len bytes go to the digest, since the last read may fill less than the buffer.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        }
        return bytesToHexString(digest.digest());
    }

    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking drops sign extension, so byte -1 becomes 255 and then ff, and byte 10 gives
            // a, padded to 0a; 16 MD5 bytes thus make 32 characters.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }



}
