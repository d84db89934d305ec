/*
 * Serializable error record that AppErrorRecordFacade appends to its record file and later sends
 * as JSON; the nested constant interfaces supply its sub_type and error_type values.
 */
package com.gallanor.xprint.utils;

import java.io.Serializable;

public class AppErrorRecord implements Serializable {
    public interface SubErrorType{
        String Hiar = "Hiar";
        String Gallanor = "Gallanor";
    }
    public interface ErrorType{
        String NetWork = "Network";
        String Crash = "Crash";
        String Inner_Error = "Inner_Error";
        String Bt = "Bt";
    }
    public static class MobileInfo implements Serializable{
        public String vendor;
        public String platform;
        public String os_version;
        public String udid;
    }
    public MobileInfo mobile_info;
    public String sub_type = "";
    public String msg = "";
    /**
     * Seconds since the epoch, set by the facade as milliseconds divided by 1000.
     */
    public long create_time;
    public String app_version;
    public String error_type;
    /**
     * For Crash records a local file path, briefly replaced by its OSS key while a batch is
     * serialized.
     */
    public String log_file;

}
