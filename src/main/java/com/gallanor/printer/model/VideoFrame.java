package com.gallanor.printer.model;

import android.graphics.Bitmap;

/**
 * One grabbed video frame, with the source video's dimensions and time.
 */
public class VideoFrame {
    public int originalWidth, originalHeight;
    public long timePosition; //the time of this frame from original video
    public Bitmap bitmap;
}
