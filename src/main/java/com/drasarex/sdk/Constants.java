package com.drasarex.sdk;

/**
 * Settings of the AR view shared by the fragment, the renderer and the widgets.
 */
public class Constants {
    /**
     * 160 dpi divided by the screen density, set by ARFragment from the display metrics.
     */
    public static float DPI = 1.0f;
    /**
     * Whether the scan animation is drawn over the camera label; true only in the plain scan state.
     */
    public static boolean SHOW_CAMERA_SCAN = true;
    /**
     * Milliseconds of scanning without a result before the "not found" notice shows again.
     */
    public static long RECOGNIZE_TIME_OUT = 5000;
    public static boolean IS_DEFAULT_VIDEO_LOOPING = false;
}
