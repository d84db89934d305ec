package com.drasarex.sdk.core;

import com.gallanor.xprint.host.ShadowYuvImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The projection and pose arithmetic that places content on a recognised photo, as ARFragment
 * calibrates it from the first camera frame (640 x 480) for a portrait view. The native library
 * loads into one Robolectric sandbox per JVM, so this test runs with ARDetectActivityTest's configuration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class, shadows = ShadowYuvImage.class)
public class GlobalTest {

    @Before
    public void calibrate() {
        Global.project = null;
        Global.originalProject = null;
        Global.getCalibInfo(640, 480);
    }

    @Test
    public void projectionIsFittedToTheViewAndTurnedForPortrait() {
        float[] origin = Global.getOriginProject().clone();
        assertNotEquals(0f, origin[0], 0f);
        assertNotEquals(0f, origin[5], 0f);

        // 1080 x 1920 is longer than 4:3, so the y scale grows by 480*1920/640/1080 = 4/3.
        float[] resized = origin.clone();
        Global.resizeProjectMatrix(640, 480, 1080, 1920, resized);
        assertEquals(origin[5] * 4f / 3f, resized[5], 1e-4f);
        assertEquals(origin[0], resized[0], 0f);
        // A view of the frame's own shape leaves it alone; a wider one scales x instead.
        float[] same = origin.clone();
        Global.resizeProjectMatrix(640, 480, 480, 640, same);
        assertEquals(origin[0], same[0], 0f);
        assertEquals(origin[5], same[5], 0f);
        float[] wide = origin.clone();
        Global.resizeProjectMatrix(640, 480, 1080, 1200, wide);
        assertEquals(origin[0] * 640f * 1080 / 480 / 1200, wide[0], 1e-4f);

        // Portrait (the last resize): the cached projection is the original turned 270 degrees
        // about z, so x takes the y scale and y the negative x scale.
        float[] gl = Global.getGLProject();
        assertEquals(-origin[0], gl[1], 1e-5f);
        assertEquals(origin[5], gl[4], 1e-5f);
        assertEquals(0f, gl[0], 1e-5f);
        assertEquals(origin[10], gl[10], 0f);
    }

    @Test
    public void identityPoseSetsATargetOfTheGivenWidthOnTheAxisAtItsViewingDistance() {
        Global.resizeProjectMatrix(640, 480, 1080, 1920, Global.getOriginProject());
        float[] pose = Global.identifyPose(500);
        float p5 = Global.getOriginProject()[5];
        // The target lies centred on the view axis, at z = width * p5 / 2: at that distance
        // its width spans the view's height.
        assertEquals(0f, pose[12], 1e-3f);
        assertEquals(0f, pose[13], 1e-3f);
        assertEquals(-500f * p5 / 2f, pose[14], 1e-2f);
        assertEquals(1f, pose[1], 0f);
        assertEquals(-1f, pose[4], 0f);
        assertEquals(1f, pose[15], 0f);
    }
}
