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
    /** Set while this thread's exception passes through, so a chain leading back here ends. */
    private final ThreadLocal<Boolean> handling = new ThreadLocal<>();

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
        if (handling.get() != null) return;
        handling.set(true);
        try {
            LogUtil.Loge("uncaught exception in " + t.getName() + ": " + Log.getStackTraceString(e));
            if (previous != null) previous.uncaughtException(t, e);
        } finally {
            handling.remove();
        }
    }
}
