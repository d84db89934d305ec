package com.drasarex.sdk.core;

/**
 * Tracking algorithms; the ordinal is sent to native code.
 */
public enum TrackingAlgorithm {
    KPM
}
