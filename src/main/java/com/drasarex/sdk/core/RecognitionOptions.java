package com.drasarex.sdk.core;

/**
 * Options for Recognizer.setOptions; recogExtType is sent by ordinal.
 */
public class RecognitionOptions {
    public boolean enableExtendedDistance = false;
    public boolean enableWideViewAngle = false;
    public RecogExtType recogExtType = RecogExtType.NONE;

    public enum RecogExtType {
        NONE
    }
}
