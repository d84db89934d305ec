package com.gallanor.printer.video_compress;

import android.os.Looper;

import com.gallanor.printer.util.ExtractVideoInfoUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FFmpegCommanderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> progress = new ArrayList<>();
    private String result;

    private final FFmpegCommandExecuteListener listener = new FFmpegCommandExecuteListener() {
        public void onExecSuccess(String message) { result = "ok"; }
        public void onExecFail(String message) { result = "fail:" + message; }
        public void onExecProgress(String message) { progress.add(message); }
    };

    private void awaitResult() throws InterruptedException {
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File video(int seconds) throws Exception {
        File file = new File(tmp.getRoot(), "in.mp4");
        Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=320x240:rate=25", "-pix_fmt", "yuv420p", file.getPath()).start();
        assertEquals(0, p.waitFor());
        return file;
    }

    @Test
    public void extractsNumberedFramesOfTheRangeAndPassesFrameLines() throws Exception {
        File in = video(4);
        FFmpegCommander commander = new FFmpegCommander(RuntimeEnvironment.getApplication());
        commander.extraMultiFrames(in.getPath(), tmp.getRoot().getPath(), "clip0", 1000, 3000, 5, 64, 48, listener);
        awaitResult();
        assertEquals("ok", result);
        for (int i = 1; i <= 5; i++) {
            assertTrue(new File(tmp.getRoot(), String.format("clip0_%03d.jpg", i)).exists());
        }
        assertFalse(new File(tmp.getRoot(), "clip0_006.jpg").exists());
        assertFalse(progress.isEmpty());
        for (String line : progress) {
            assertTrue(line, line.startsWith("frame=") && line.indexOf("fps=") > 0);
        }
        assertTrue(progress.get(progress.size() - 1).matches("frame=\\s*5 .*"));
    }

    @Test
    public void clipsTheGivenStartAndLengthAndFailsOnUnreadableInput() throws Exception {
        File in = video(5);
        File out = new File(tmp.getRoot(), "out.mp4");
        FFmpegCommander commander = new FFmpegCommander(RuntimeEnvironment.getApplication());
        commander.compressVideo(in.getPath(), out.getPath(), "00:01", "00:03", listener);
        awaitResult();
        assertEquals("ok", result);
        ExtractVideoInfoUtil info = new ExtractVideoInfoUtil(out.getPath());
        assertEquals(3000, Long.parseLong(info.getVideoLength()), 100);
        assertEquals(320, info.getVideoWidth());

        File bad = new File(tmp.getRoot(), "bad.mp4");
        try (FileOutputStream o = new FileOutputStream(bad)) {
            o.write("not a video".getBytes());
        }
        result = null;
        commander.compressVideo(bad.getPath(), out.getPath(), "00:00", "00:03", listener);
        awaitResult();
        assertTrue(result, result.startsWith("fail:"));
        try {
            new ExtractVideoInfoUtil(bad.getPath());
            throw new AssertionError("unreadable video accepted");
        } catch (RuntimeException expected) {
        }
    }
}
