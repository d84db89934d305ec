/*
 * Builds ffmpeg argument lists and runs them as child processes on one worker thread, so the init
 * check, frame extraction and compression run strictly in submission order. execute starts the
 * process with stderr merged into stdout, and drain splits the output into lines. Each line
 * starting with "frame=" goes out as progress, and the exit code decides between success and
 * failure at the end. mCurrentProcess and mStopped are shared between the worker and the caller's
 * thread: stopCurrentCommand kills the running process, and finish also drops queued work and
 * suppresses every later callback.
 */
package com.gallanor.printer.video_compress;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the ffmpeg executable: extracts evenly spaced frames of a time range as
 * &lt;outDir&gt;/&lt;prefix&gt;_001.jpg, _002.jpg, ... and clips and compresses a video. Commands run
 * one after another on a background thread; each status line of ffmpeg is passed on as progress.
 * Listeners are called on the main thread.
 */
public class FFmpegCommander {
    /** Bits per second above which a video counts as high bit rate. */
    public static final long BIT_RATE_THRHOLD_FOR_VIDEO = 8000000L;
    /**
     * The executable is run by name alone, so it is looked up on the search path; ProcessBuilder
     * passes each list item as one argument, with no shell in between.
     */
    static final String FFMPEG = "ffmpeg";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set and cleared on the worker thread and read by stopCurrentCommand on the caller's thread;
     * volatile makes the latest value visible there.
     */
    private volatile Process mCurrentProcess;
    private volatile boolean mStopped;

    public FFmpegCommander(Context context) {
    }

    /** Checks that ffmpeg can be run. */
    public void init(final InitListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    Process process = new ProcessBuilder(FFMPEG, "-version").redirectErrorStream(true).start();
                    // With no sink, drain just consumes the version output so the child cannot
                    // stall on a full pipe before waitFor.
                    drain(process.getInputStream(), null);
                    if (process.waitFor() != 0) {
                        error = "ffmpeg -version failed";
                    }
                } catch (IOException | InterruptedException e) {
                    error = String.valueOf(e.getMessage());
                }
                final String message = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message == null) {
                            listener.onLoadSuccess();
                        } else {
                            listener.onLoadFail(message);
                        }
                    }
                });
            }
        });
    }

    public void extraMultiFrames(String videoPath, String outDir, String namePrefix, long startMs, long endMs,
                                 int frameCount, int width, int height, FFmpegCommandExecuteListener listener) {
        execute(extractFramesCommand(videoPath, outDir, namePrefix, startMs, endMs, frameCount, width, height), listener);
    }

    /** start and duration are ffmpeg times: [h:]mm:ss texts or seconds such as 3.5. */
    public void compressVideo(String srcPath, String dstPath, String startTime, String duration,
                              FFmpegCommandExecuteListener listener) {
        execute(compressCommand(srcPath, dstPath, startTime, duration), listener);
    }

    static List<String> extractFramesCommand(String videoPath, String outDir, String namePrefix, long startMs,
                                             long endMs, int frameCount, int width, int height) {
        // Kept at 1 ms or more so the fps rate below never divides by zero. For example, start
        // 2000 and end 12000 give -ss 2.000 -t 10.000.
        long rangeMs = Math.max(1, endMs - startMs);
        // The fps filter emits frameCount*1000/rangeMs frames per second, which spreads frameCount
        // frames over the range. For example, 10 frames over 10000 ms give fps=10000/10000, one
        // frame per second, and -frames:v caps the output at 10. %03d numbers the files 001, 002
        // and so on.
        return Arrays.asList(FFMPEG, "-y", "-ss", seconds(startMs), "-t", seconds(rangeMs), "-i", videoPath,
                "-vf", "fps=" + frameCount * 1000L + "/" + rangeMs + ",scale=" + width + ":" + height,
                "-frames:v", String.valueOf(frameCount), "-q:v", "5",
                outDir + File.separator + namePrefix + "_%03d.jpg");
    }

    static List<String> compressCommand(String srcPath, String dstPath, String startTime, String duration) {
        // Putting -ss and -t before -i makes ffmpeg seek in the input. The scale filter caps the
        // width at 720 and leaves narrower videos at their own width; -2 sets the height from the
        // aspect ratio, rounded to an even number as yuv420p needs. The quotes reach ffmpeg's
        // filter parser and keep the comma inside min from splitting the filter.
        return Arrays.asList(FFMPEG, "-y", "-ss", startTime, "-t", duration, "-i", srcPath,
                "-c:v", "libx264", "-preset", "veryfast", "-crf", "28", "-pix_fmt", "yuv420p",
                "-vf", "scale='min(720,iw)':-2", "-c:a", "aac", "-b:a", "64k", dstPath);
    }

    private static String seconds(long ms) {
        // Milliseconds become seconds with three decimals, so 1500 gives "1.500" and 65 gives
        // "0.065"; Locale.US keeps the decimal separator a dot.
        return String.format(Locale.US, "%d.%03d", ms / 1000, ms % 1000);
    }

    private void execute(final List<String> command, final FFmpegCommandExecuteListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Commands that were queued before finish are skipped once mStopped is set.
                if (mStopped) {
                    return;
                }
                final StringBuilder log = new StringBuilder();
                int exit;
                try {
                    // Merging the streams matters because ffmpeg writes its status lines to
                    // stderr; without it no frame= line would be seen.
                    mCurrentProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
                    drain(mCurrentProcess.getInputStream(), new LineSink() {
                        @Override
                        public void onLine(final String line) {
                            // The whole log is kept in memory so it can become the result message.
                            log.append(line).append('\n');
                            if (line.startsWith("frame=")) {
                                post(listener, 0, line);
                            }
                        }
                    });
                    exit = mCurrentProcess.waitFor();
                } catch (IOException | InterruptedException e) {
                    log.append(e.getMessage());
                    exit = -1;
                }
                mCurrentProcess = null;
                // Success hands over the full log, while failure gets only its last three lines; a
                // destroyed process exits non-zero and so ends as a failure.
                post(listener, exit == 0 ? 1 : 2, exit == 0 ? log.toString() : lastLines(log.toString()));
            }
        });
    }

    /** kind 0 = progress, 1 = success, 2 = fail. */
    private void post(final FFmpegCommandExecuteListener listener, final int kind, final String message) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This check runs on the main thread at delivery time, so messages posted before
                // finish are dropped as well.
                if (listener == null || mStopped) {
                    return;
                }
                if (kind == 0) {
                    listener.onExecProgress(message);
                } else if (kind == 1) {
                    listener.onExecSuccess(message);
                } else {
                    listener.onExecFail(message);
                }
            }
        });
    }

    private static String lastLines(String log) {
        String[] lines = log.split("\n");
        StringBuilder tail = new StringBuilder();
        // Math.max keeps the start at 0 when the log has fewer than three lines.
        for (int i = Math.max(0, lines.length - 3); i < lines.length; i++) {
            tail.append(lines[i]).append('\n');
        }
        return tail.toString().trim();
    }

    interface LineSink {
        void onLine(String line);
    }

    /** Reads the output, splitting lines at '\r' (status updates) and '\n'. */
    static void drain(InputStream in, LineSink sink) throws IOException {
        StringBuilder line = new StringBuilder();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            for (int i = 0; i < n; i++) {
                // Each byte becomes one char, so multi-byte characters in the output are not
                // decoded as UTF-8.
                char c = (char) (buffer[i] & 0xff);
                // '\r' also ends a line, because ffmpeg rewrites its status line with carriage
                // returns; empty lines, such as the one between '\r' and '\n', are not passed on.
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0 && sink != null) {
                        sink.onLine(line.toString());
                    }
                    line.setLength(0);
                } else {
                    line.append(c);
                }
            }
        }
        // Output that ends without a line break is still passed on as a final line.
        if (line.length() > 0 && sink != null) {
            sink.onLine(line.toString());
        }
    }

    /** Ends the running command; its listener gets onExecFail. */
    public void stopCurrentCommand() {
        Process process = mCurrentProcess;
        if (process != null) {
            // destroy makes waitFor return on the worker thread, which then reports onExecFail
            // unless finish has set mStopped.
            process.destroy();
        }
    }

    /** Drops the queued commands; no listener is called after this. */
    public void finish() {
        // mStopped is set first, so callbacks posted by the killed process are already suppressed.
        mStopped = true;
        stopCurrentCommand();
        // shutdownNow interrupts the worker while it waits on a process and discards queued tasks;
        // the executor accepts no new commands after this.
        mExecutor.shutdownNow();
    }
}
