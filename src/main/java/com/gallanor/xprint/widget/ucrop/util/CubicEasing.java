/*
 * Cubic easing curves: each maps elapsed time within duration to start plus a fraction of end,
 * reaching start + end at time == duration.
 */
package com.gallanor.xprint.widget.ucrop.util;

public final class CubicEasing {

    public static float easeOut(float time, float start, float end, float duration) {
        // Example: time 0.5, start 0, end 10 and duration 1 give 10 × 0.875 = 8.75.
        return end * ((time = time / duration - 1.0f) * time * time + 1.0f) + start;
    }

    public static float easeIn(float time, float start, float end, float duration) {
        return end * (time /= duration) * time * time + start;
    }

    public static float easeInOut(float time, float start, float end, float duration) {
        return ((time /= duration / 2) < 1) ?
                end / 2 * time * time * time + start :
                end / 2 * ((time -= 2) * time * time + 2) + start;
    }
}
