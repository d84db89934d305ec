/*
 * Catches any thread's uncaught exception and saves it twice: as a timestamped file in the cache
 * folder and as a queued error record. It then passes the exception to the previous default
 * handler. init must run first, since uncaughtException needs the stored Context for both the
 * cache directory and the record facade. Calling init again only replaces the Context and keeps
 * the first chained handler.
 */
package com.gallanor.xprint.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * 崩溃处理: writes the stack trace of an uncaught exception to cache/Cinnamon/crash_<time>.log and
 * queues a Crash record for AppErrorRecordFacade, which uploads the file and the record later.
 * Then hands the exception on to the handler that was installed before.
 */
public class CinnamonUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static CinnamonUncaughtExceptionHandler instance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    public static synchronized CinnamonUncaughtExceptionHandler instance() {
        if (instance == null) {
            instance = new CinnamonUncaughtExceptionHandler();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        // Stops a repeated init from recording this handler as its own predecessor, which would
        // make it call itself endlessly.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            long now = System.currentTimeMillis();
            File file = new File(mContext.getCacheDir() + File.separator + "Cinnamon" + File.separator
                    + "crash_" + now + ".log");
            // Creates the subfolder on the first crash; the writer could not open the file without
            // it.
            file.getParentFile().mkdirs();
            PrintWriter writer = new PrintWriter(new FileWriter(file));
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
            writer.close();

            AppErrorRecord record = new AppErrorRecord();
            record.error_type = AppErrorRecord.ErrorType.Crash;
            record.sub_type = AppErrorRecord.SubErrorType.Gallanor;
            record.msg = String.valueOf(ex);
            // Stored in seconds, while the file name keeps milliseconds of the same instant.
            record.create_time = now / 1000;
            record.log_file = file.getAbsolutePath();
            AppErrorRecordFacade.getInstance(mContext).addNewErrorRecords(record);
        } catch (Exception e) {
            LogUtil.LogD("save crash log failed: " + e);
        }
        // With no earlier handler, the exception stops here.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
