/*
 * Serializable record of app, identifier, platform and version strings, plus a list of
 * LogMessageList.LogList usage entries.
 */
package com.gallanor.xprint.widget;

import com.gallanor.xprint.utils.LogMessageList;

import java.io.Serializable;
import java.util.List;

public class LogListUsgaes implements Serializable {

    public String app;
    public String identifier;
    public String platform;
    public String app_version;

    public List<LogMessageList.LogList> usages;

}
