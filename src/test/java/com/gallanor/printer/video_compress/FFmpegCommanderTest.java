/*
 * Gives FFmpegCommander a text file named .mp4 and expects the clip request to end in the
 * listener's onExecFail. The listener writes the outcome to result. The test polls it, idling the
 * main looper so that callbacks posted there can run, for up to PATIENCE_MS.
 */
package com.gallanor.printer.video_compress;

import android.os.Looper;

import com.gallanor.xprint.PhoneProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FFmpegCommanderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null until one of the listener's callbacks sets it.
     */
    private String result;

    private final FFmpegCommandExecuteListener listener = new FFmpegCommandExecuteListener() {
        public void onExecSuccess(String message) { result = "ok"; }
        public void onExecFail(String message) { result = "fail:" + message; }
        public void onExecProgress(String message) { }
    };

    @Test
    public void clippingFailsOnUnreadableInput() throws Exception {
        File bad = new File(tmp.getRoot(), "bad.mp4");
        try (FileOutputStream o = new FileOutputStream(bad)) {
            o.write("not a video".getBytes());
        }
        FFmpegCommander commander = new FFmpegCommander(RuntimeEnvironment.getApplication());
        // The request asks for a clip from 00:00 to 00:03, written to a file in the temporary
        // folder.
        commander.compressVideo(bad.getPath(), new File(tmp.getRoot(), "out.mp4").getPath(), "00:00", "00:03", listener);
        for (long end = System.currentTimeMillis() + PhoneProcess.PATIENCE_MS; result == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The result is passed as the assert message, so a success shows as "ok" in the failure.
        assertTrue(result, result.startsWith("fail:"));
    }
}
