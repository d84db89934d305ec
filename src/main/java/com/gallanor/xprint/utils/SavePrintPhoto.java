/*
 * Turns one print event into an ItemPhotoList record. The record is stamped with the current time
 * and calendar year and month, and its ids are normalized so they are never null. The type and the
 * AR video URL are read from the "Gallanor" preferences.
 */
package com.gallanor.xprint.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Calendar;

public class SavePrintPhoto {
    public static SharedPreferences sp;

    /**
     * Builds one printed-photo record from the current time and the "Gallanor" preferences, then
     * hands it to PrintPhotoList.bindPrintedPhoto. Each call replaces the static sp.
     */
    public static void savePrintedPhoto(Context context, String photoUrl, String photoId, String videoId) {
        sp = context.getSharedPreferences("Gallanor", Context.MODE_PRIVATE);
        final Calendar c = Calendar.getInstance();                              //获取系统当前时间
        int year = c.get(Calendar.YEAR);                                        //获取当前年
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; for example, March reads as 2
        // and is stored as 3.
        int month = c.get(Calendar.MONTH) + 1;                                  //获取当前月份

        ItemPhotoList printPhotoList = new ItemPhotoList();
        printPhotoList.photoUrl = photoUrl;
        printPhotoList.time = System.currentTimeMillis();
        printPhotoList.yuar = year;
        printPhotoList.month = month;

        // TextUtils.isEmpty is true for both null and "", so null or empty ids are stored as ""
        // and never as null.
        if (!TextUtils.isEmpty(photoId)) {
            printPhotoList.photoId = photoId;
        } else {
            printPhotoList.photoId = "";
        }
        //判断是否为视频
        if (!TextUtils.isEmpty(videoId)) {
            printPhotoList.videoId = videoId;
        } else {
            printPhotoList.videoId = "";
        }

        //获取AR类型：视频/扫一扫
        String type = sp.getString("FUNCTION_MODULE", "");
        printPhotoList.type = type;
        //判断用户是否是AR视频
        if (type.equals("ar")) {
            String url = sp.getString("GLIDE_VIDEO_URL", "");
            printPhotoList.videoUrl = url;
        } else {
            printPhotoList.videoUrl = "";//只有用户使用视频AR时打印，该字段才有值，否则为空
        }
        PrintPhotoList.bindPrintedPhoto(printPhotoList, context);
    }
}
