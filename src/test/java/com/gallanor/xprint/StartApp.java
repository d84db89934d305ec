/*
 * Runs the app's start command as a single Robolectric test, with native graphics and the
 * video-texture and YUV-image shadows installed so Start.runCommand can run on the JVM.
 */
package com.gallanor.xprint;

import com.gallanor.xprint.host.MediaFramework;
import com.gallanor.xprint.host.ShadowYuvImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command (mvn -B test -Dtest=StartApp): see Start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaFramework.ShadowVideoTexture.class, ShadowYuvImage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        Start.runCommand();
    }
}
