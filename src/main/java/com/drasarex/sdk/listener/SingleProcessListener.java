package com.drasarex.sdk.listener;

import com.drasarex.sdk.core.TargetInfo;

/**
 * Results of the single-target pipeline (SingleProcessThread).
 */
public interface SingleProcessListener {
    void onRecognized(TargetInfo target);

    void onTracking(TargetInfo target);

    void onLost(TargetInfo target);
}
