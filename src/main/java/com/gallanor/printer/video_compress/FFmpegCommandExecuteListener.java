package com.gallanor.printer.video_compress;

/**
 * Outcome and progress of one ffmpeg command, on the main thread. Progress lines are ffmpeg's
 * status lines, e.g. "frame=   31 fps=31 q=32.0 size=     256kB time=00:00:01.24 ...".
 */
public interface FFmpegCommandExecuteListener {
    void onExecSuccess(String message);

    void onExecFail(String message);

    void onExecProgress(String message);
}
