/*
 * Serializable holder of upload destination strings plus a nested credentials object; toString
 * returns Object's default class-and-hash text.
 */
package com.gallanor.xprint.utils;

import java.io.Serializable;

public class OssAuth implements Serializable{
    public String endPoint;
    public String bucket;
    public String filePath;
    public String domainUrl;
    public OssAuthCredentials credentials;
    public String callback;

    @Override
    public String toString() {
        return super.toString();
    }
}
