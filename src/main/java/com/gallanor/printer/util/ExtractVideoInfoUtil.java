package com.gallanor.printer.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a video's size, rotation, length and bit rate with MediaMetadataRetriever. The
 * constructor throws a RuntimeException when the file has no readable video stream.
 */
public class ExtractVideoInfoUtil {
    private int mWidth;
    private int mHeight;
    private int mDegree;
    private String mLength;
    private String mBitRate;

    private String mVideoPath;

    public ExtractVideoInfoUtil(String videoPath) {
        mVideoPath = videoPath;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            mWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            mDegree = rotation == null ? 0 : Integer.parseInt(rotation);
            mLength = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mBitRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        } finally {
            release(retriever);
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getVideoWidth() {
        return mWidth;
    }

    public int getVideoHeight() {
        return mHeight;
    }

    public int getVideoDegree() {
        return mDegree;
    }

    /** Milliseconds as text, null when unknown. */
    public String getVideoLength() {
        return mLength;
    }

    /** Bits per second as text, null when unknown. */
    public String getBitRate() {
        return mBitRate;
    }

    /**
     * The frame at timeMs milliseconds, or null when there is none. option is
     * MediaMetadataRetriever's: OPTION_CLOSEST (3) decodes up to the exact time, the others take
     * a key frame near it.
     */
    public Bitmap extractFrame(long timeMs, int option) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mVideoPath);
            return retriever.getFrameAtTime(timeMs * 1000, option);
        } finally {
            release(retriever);
        }
    }
}
