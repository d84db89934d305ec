package com.drasarex.sdk.core;

/**
 * Recognition algorithms; the ordinal is sent to native code.
 */
public enum RecogAlgorithm {
    KPM
}
