package com.drasarex.sdk.thread;

import android.util.Log;

import com.drasarex.sdk.utils.LogUtil;

/**
 * Default handler for uncaught exceptions: logs the thread and stack trace under the SDK's tag,
 * then hands the exception on to the handler that was installed before.
 */
public class HSUncaughtException implements Thread.UncaughtExceptionHandler {
    private static HSUncaughtException _instance = new HSUncaughtException();
    private Thread.UncaughtExceptionHandler previous;
    private boolean registered = false;

    public static HSUncaughtException getInstance() {
        return _instance;
    }

    /**
     * Registers once; later calls keep the first previous handler, so it is never chained to
     * itself.
     */
    public synchronized void register() {
        if (registered) return;
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        registered = true;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LogUtil.Loge("uncaught exception in " + t.getName() + ": " + Log.getStackTraceString(e));
        if (previous != null) previous.uncaughtException(t, e);
    }
}
