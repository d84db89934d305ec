package com.gallanor.printer.video_compress;

/**
 * Result of FFmpegCommander.init, on the main thread.
 */
public interface InitListener {
    void onLoadSuccess();

    void onLoadFail(String loadErrorMessage);
}
