/*
 * Serializable holder of an access key pair, security token and expiration string; toString
 * returns Object's default text.
 */
package com.gallanor.xprint.utils;

import java.io.Serializable;

public class OssAuthCredentials implements Serializable{
    public String expiration;
    public String accessKeySecret;
    public String accessKeyId;
    public String securityToken;

    @Override
    public String toString() {
        return super.toString();
    }
}
