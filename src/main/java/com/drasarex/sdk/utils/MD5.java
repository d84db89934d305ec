/*
 * Hashes a string with MD5 and returns the 16-byte digest as a 32-character lowercase hex string.
 */
package com.drasarex.sdk.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    public static String getMD5(String val) {

        String key = val;

        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
            // on that charset.
            digest.update(key.getBytes());
            byte messageDigest[] = digest.digest();

            return bytesToHexString(messageDigest);

        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (byte b : bytes) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so %02x prints ff; a
            // byte of 5 prints as 05.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
