/*
 * Process-wide holder of one single-thread executor, so the runnables passed to execute run one at
 * a time in submission order.
 */
package com.drasarex.sdk.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    /**
     * Created eagerly when the class loads.
     */
    private static ThreadPool _instance = new ThreadPool();
    private ExecutorService cachedTHreadPooll;

    public static ThreadPool Instance() {
        return _instance;
    }

    public ThreadPool() {
        cachedTHreadPooll = Executors.newSingleThreadExecutor();
    }

    public ExecutorService getService() {
        return cachedTHreadPooll;
    }

    public void execute(Runnable runnable) {
        cachedTHreadPooll.execute(runnable);
    }
}
