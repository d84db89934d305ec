/*
 * Serializable holder that DemoMessageReceiver fills from a clicked notification's JSON and puts
 * in the launch intent.
 */
package com.gallanor.xprint.utils;

import java.io.Serializable;

public class InformationData implements Serializable {
    public String url;
    public String id;
    public Long time;
    public String content;
    public String type;
    public String title;
    public String status;
}
