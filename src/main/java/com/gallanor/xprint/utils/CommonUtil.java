/*
 * Static helpers for upload file naming, status bar styling and connectivity checks.
 * getUUIDMediaName yields a random 32-character hex name with a suffix picked by the type
 * constants, setBarImmersive makes the status bar translucent and tinted on API 19 and above, and
 * isNetworkAvailable reports whether any Wi-Fi or mobile network is connected.
 */
package com.gallanor.xprint.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.WindowManager;

import com.gallanor.xprint.R;

import java.util.UUID;

public class CommonUtil {
    //文件上传的三种类型，文档，图片，视频。
    public static final String UPLOAD_FILE_TYPE_PICTURE = "file_picture";
    public static final String UPLOAD_FILE_TYPE_PICTURE_SUFFIX = ".jpg";
    public static final String UPLOAD_FILE_TYPE_VIDEO = "file_video";
    public static final String UPLOAD_FILE_TYPE_VIDEO_SUFFIX = ".3gp";

    /**
     * 按照文件上传（阿里云oss）的存储方式，生成文件名称，
     * UPLOAD_FILE_TYPE_PICTURE = 图片文件
     * UPLOAD_FILE_TYPE_VIDEO = 视频文件
     */
    public static String getUUIDMediaName(String type) {
        // A random UUID string has 36 characters including four hyphens; stripping them leaves 32
        // hex characters, so a picture name is those 32 characters plus ".jpg".
        String regex = "-";
        // A null type throws NullPointerException here; any other unknown type falls through to a
        // name with no suffix.
        if (type.equals(UPLOAD_FILE_TYPE_PICTURE)) {
            return UUID.randomUUID().toString().replaceAll(regex, "") + UPLOAD_FILE_TYPE_PICTURE_SUFFIX;
        } else if (type.equals(UPLOAD_FILE_TYPE_VIDEO)) {
            return UUID.randomUUID().toString().replaceAll(regex, "") + UPLOAD_FILE_TYPE_VIDEO_SUFFIX;
        }
        return UUID.randomUUID().toString().replaceAll(regex, "");
    }

    //沉浸式状态栏的设置
    public static void setBarImmersive(Activity mContext) {
        // Below API 19 the window is left unchanged.
        if (Build.VERSION.SDK_INT >= 19) {
            mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(mContext);
            // enable status bar tint
            tintManager.setStatusBarTintEnabled(true);
            // enable navigation bar tint
            tintManager.setNavigationBarTintEnabled(true);
            //使用下面的方法再改变顶部状态栏的颜色，也可以自由动态设置color
            tintManager.setStatusBarTintResource(R.color.transparent);//通知栏所需颜色

        }
    }

    /**
     * 检测网络状态的工具
     */
    public static boolean isNetworkAvailable(Context context) {
        // Below API 21 only the Wi-Fi and mobile entries are checked; a missing entry counts as
        // not connected.
        if (Build.VERSION.SDK_INT < 21) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                    .CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            return (wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
                    || (mobileNetworkInfo != null && mobileNetworkInfo.isConnected());
        } else {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context
                    .CONNECTIVITY_SERVICE);
            // From API 21 every network the manager knows is scanned.
            Network[] networks = connMgr.getAllNetworks();
            StringBuilder sb = new StringBuilder();
            boolean netType = false;
            for (int i = 0; i < networks.length; i++) {
                NetworkInfo networkInfo = connMgr.getNetworkInfo(networks[i]);
                // Only mobile and Wi-Fi networks count; other types such as Ethernet or VPN are
                // ignored, and null info is skipped.
                if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
                        networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                    // OR-accumulates, so one connected network makes the result true; an empty
                    // network array leaves it false.
                    netType = netType | networkInfo.isConnected();
                }
            }
            return netType;
        }
    }
}
