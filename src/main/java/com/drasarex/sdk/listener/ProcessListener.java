/*
 * Three callbacks, each handed a list of TargetInfo: targets just recognized, targets being
 * tracked, and targets lost.
 */
package com.drasarex.sdk.listener;

import com.drasarex.sdk.core.TargetInfo;

import java.util.ArrayList;

/**
 * Results of the multi-target pipeline (ProcessThread).
 */
public interface ProcessListener {
    void onRecognized(ArrayList<TargetInfo> targets);

    void onTracking(ArrayList<TargetInfo> targets);

    void onLost(ArrayList<TargetInfo> targets);
}
