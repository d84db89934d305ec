/*
 * All state is one static list shared by the whole process. Each add or remove rewrites the entire
 * list to the cache file with Java serialization, and loadAllLogMessages replaces the list with
 * the file's contents. Load should therefore run before any add, since loading discards the
 * entries already held in memory.
 */
package com.gallanor.xprint.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 使用统计上报队列: usage and page events kept in cache/Cinnamon/log_message.dat until the bulk
 * upload (/v1/bd/app_usages/bulk/) succeeds.
 */
public class LogMessageList {
    /**
     * Replaced outright by loadAllLogMessages, not merged.
     */
    private static List<LogList> records = new LinkedList<>();

    /**
     * One event. The field names are the JSON keys of "usages" in the upload.
     */
    public static class LogList implements Serializable {
        /**
         * Serializable so the list is saved as one object; changing these fields changes the saved
         * form and can make an existing file fail to load.
         */
        public String event_id;
        public long create_time;
    }

    /**
     * A copy of the queued records, so records added while an upload runs are kept when the
     * uploaded ones are removed.
     */
    public static List<LogList> getBoundPrinterRecords() {
        return new ArrayList<>(records);
    }

    public static void addLogMessage(LogList log, Context context) {
        records.add(log);
        saveAllLogMessages(context);
    }

    public static void bindPrinter(LogList log, Context context) {
        // Behaves exactly as addLogMessage.
        addLogMessage(log, context);
    }

    public static void removeAllLogRecord(List<LogList> uploaded, Context context) {
        // removeAll matches by equals, which LogList does not override, so only the very instances
        // in the snapshot are removed; entries added since then stay.
        records.removeAll(uploaded);
        saveAllLogMessages(context);
    }

    public static void loadAllLogMessages(Context context) {
        File file = getFile(context);
        // With no file yet, the in-memory list is kept as it is.
        if (!file.exists()) {
            return;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            // If the read fails, the previous list stays and the error is only logged.
            records = (List<LogList>) in.readObject();
        } catch (Exception e) {
            LogUtil.LogD("load log messages failed: " + e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e2) { }
        }
    }

    private static void saveAllLogMessages(Context context) {
        File file = getFile(context);
        // Creates the folder on the first save.
        file.getParentFile().mkdirs();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            // Writes the whole list each time, so every save costs as much as the queue is long.
            out.writeObject(records);
        } catch (Exception e) {
            LogUtil.LogD("save log messages failed: " + e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e2) { }
        }
    }

    private static File getFile(Context context) {
        return new File(context.getCacheDir() + File.separator + "Cinnamon" + File.separator + "log_message.dat");
    }
}
