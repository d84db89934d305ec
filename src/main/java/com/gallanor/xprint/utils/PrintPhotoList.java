/*
 * Keeps the printed-photo history as one static in-memory list and mirrors it to a per-user
 * serialized file in the app cache directory. The file path includes the phone number stored under
 * "PHONE_SP" in the "GALLANOR_TU" preferences; when none is stored, both load and save return
 * without touching disk. Most mutators change the list first and then call saveAllPrintedPhoto,
 * which rewrites the whole list. loadAllPrintedPhoto replaces the list object with the
 * deserialized one, and records stays empty until that load runs.
 */
package com.gallanor.xprint.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

public class PrintPhotoList {
    /**
     * The getter hands out this same reference, so callers' edits change the shared list directly.
     * A successful load swaps in a new list, after which references obtained earlier no longer
     * track it.
     */
    private static List<ItemPhotoList> records = new LinkedList<>();

    public static List<ItemPhotoList> getPrintedPhotoRecords() {
        return records;
    }


    /**
     * Clears memory only; the file keeps the old entries until the next save.
     */
    public static void clearRecord() {
        records.clear();
    }

    /**
     * New entries go to the front, so the list is newest first. If an equal entry already exists,
     * nothing is added and nothing is saved.
     */
    public static void bindPrintedPhoto(ItemPhotoList info, Context context) {
        if (!records.contains(info)) {
            records.add(0, info);
            // 永久存储
            saveAllPrintedPhoto(context);
        }
    }

    /**
     * A null info is ignored. An index outside the list makes set throw IndexOutOfBoundsException.
     * A null context updates memory without saving.
     */
    public static void updatePhotoInfo(int index, ItemPhotoList info, Context context) {
        if (info == null) {
            return;
        }
        records.set(index, info);
        if (context != null) {
            saveAllPrintedPhoto(context);
        }
    }

    /**
     * Replaces the equal entry with the passed instance and moves it to the end. For example,
     * [A,B,C] updated with B' equal to B becomes [A,C,B'].
     */
    public static void updatePrinterInfo(ItemPhotoList info, Context context) {
        if (info == null || !records.contains(info)) {
            return;
        }
        int index = records.indexOf(info);
        records.remove(index);
        records.add(info);
        if (context != null) {
            saveAllPrintedPhoto(context);
        }

    }

    /**
     * Only the first equal entry is removed, and the file is rewritten only when a context is
     * given.
     */
    public static void removePrintedPhotoRecord(ItemPhotoList info, Context context) {
        if (info == null || !records.contains(info)) {
            Log.e("this is return","meijinlai");
            return;
        }else {
            Log.e("this is return","jinlaile");
            records.remove(info);
            if (context != null) {
                saveAllPrintedPhoto(context);
            }


        }



    }

    /**
     * removeAll drops every record equal to any element of deleteInfoList. The save then runs even
     * if nothing matched.
     */
    public static void removeAllLogRecord(List<ItemPhotoList> deleteInfoList, Context context) {
     if (records!=null){
         records.removeAll(deleteInfoList);
     }
     saveAllPrintedPhoto(context);
    }

    public static void removeAllPrinterRecord(Context context) {
        records.clear();
        saveAllPrintedPhoto(context);
    }

    /**
     * 加载已打印记录
     * @param context
     */
    public static void loadAllPrintedPhoto(Context context) {
        // Load and save read the same preference key, so they resolve to the same file for the
        // logged-in user.
        String userPhone = context.getSharedPreferences(
                "GALLANOR_TU", Context.MODE_PRIVATE)
                .getString("PHONE_SP", "");
        File file = null;
        if(TextUtils.isEmpty(userPhone))
        {
            LogUtil.LogD("load paired printers aborded as user has not login");
            return ;
        }
        else {
             // With a stored phone of "123", this resolves to
             // <cacheDir>/Cinnamon/image123printed_photo.dat.
             file = new File(context.getCacheDir() + File.separator + "Cinnamon" + File.separator
                    + "image" + userPhone + "printed_photo.dat");
            Log.e("this is file",file.getPath());

        }

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // A newly created file is empty, so the ObjectInputStream below throws. That exception is
        // swallowed, and records keeps its current contents.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
        FileInputStream fx = null;
        ObjectInputStream ox = null;
        try {
            fx = new FileInputStream(file.toString());
            ox = new ObjectInputStream(fx);
            // Any failure while reading or casting leaves the previous records list in place,
            // since the assignment happens only after a successful read.
            records = (List<ItemPhotoList>) ox.readObject(); // 读取序列化的二进制流,强制转换
        } catch (Exception e) { } finally {
            try {
                if (fx != null) fx.close();
                if (ox != null) ox.close();
            } catch (Exception e2) { }
        }

    }

    /**
     * 永久存储已打印记录
     * @param context
     */
    public static void saveAllPrintedPhoto(Context context) {
            LogUtil.LogD("save paired printers begin");
            String userPhone = context.getSharedPreferences(
                    "GALLANOR_TU", Context.MODE_PRIVATE)
                    .getString("PHONE_SP", "");

            if(TextUtils.isEmpty(userPhone))
            {
                LogUtil.LogD("load paired printers aborded as user has not login");
                return ;
            }
            File file = new File(context.getCacheDir() + File.separator + "Cinnamon" + File.separator
                    + "image" + userPhone + "printed_photo.dat");
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                }
            }
            FileOutputStream fileOut = null;
            ObjectOutputStream objectOut = null;
            try {
                // Opening FileOutputStream truncates the file, so each save replaces the stored
                // list entirely.
                fileOut = new FileOutputStream(file.toString());
                objectOut = new ObjectOutputStream(fileOut);
                objectOut.writeObject(records);
                LogUtil.LogD("save paired printers finished");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileOut != null) fileOut.close();
                    if (objectOut != null) objectOut.close();
                } catch (Exception e2) { }
            }

    }
}
