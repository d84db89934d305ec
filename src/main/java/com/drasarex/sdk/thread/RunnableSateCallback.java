package com.drasarex.sdk.thread;

/**
 * Told when a processing thread has stopped for good or has parked in a suspend.
 */
public interface RunnableSateCallback {
    void onRunnableStop();

    void onRunnableSuspend();
}
