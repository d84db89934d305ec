/*
 * Extracts still frames from a local video file with MediaMetadataRetriever. getVideoFrames works
 * out how many frames of the requested width fit across a container, samples them at equal time
 * steps on an AsyncTask, and holds the calling thread in a busy loop on a static flag until the
 * task clears it. getSpecificVideoFrame grabs one frame at a given time, getDurationOfVideo
 * returns the length in microseconds, and releaseQuietly frees each retriever once its work is
 * done.
 */
package com.gallanor.xprint.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import com.gallanor.printer.model.VideoFrame;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 该类用来获取视频对应的视频帧，包括视频的宽高和不同时间的帧Bitmap。
 * 并且在指定宽高的情况下，还可以相应的缩放视频帧。
 *
 *
 * 这个是将一个视频分割为image
 */
public class VideoFramesUtils {


    /**
     * Written by the background task and polled by the calling thread; AtomicBoolean makes the
     * task's write visible to that loop.
     */
    private static AtomicBoolean isThreadLocked = new AtomicBoolean(true);

    /**
     * @param context 当前Activity的context
     * @param filePath 视频文件的路径，包括文件名
     * @param frameWidth 输出的视频帧Bitmap的宽度，设为0的话使用原视频的宽度
     * @param frameHeight 输出的视频帧Bitmap的高度，设为0的话使用原视频的高度
     * @param horizontalGap 视频帧之间的水平间距
     * @param containerWidth 容纳视频帧的外部容器的总宽度
     * @return 取到的视频帧列表
     */
    public static List<VideoFrame> getVideoFrames(final Context context,
                                                  final String filePath,
                                                  final int frameWidth,
                                                  final int frameHeight,
                                                  final int horizontalGap,
                                                  final int containerWidth) {
        final List<VideoFrame> videoFrames = new LinkedList<>();
        final AsyncTask<Integer, Integer, Integer> asyncTask = new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                MediaMetadataRetriever mediaMetadataRetriever = null;
                mediaMetadataRetriever = new MediaMetadataRetriever();
                int videoHeight, videoWidth;
                long videoLengthInMs;
                try {
                    // A missing or unreadable file throws here and takes the catch path.
                    mediaMetadataRetriever.setDataSource(context, Uri.fromFile(new File(filePath)));

                    videoHeight = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    videoWidth = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    // duration in microseconds, as getFrameAtTime expects
                    videoLengthInMs = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
                } catch (Exception e) {
                    // An unreadable video, or one without these facts, gives an empty list.
                    e.printStackTrace();
                    isThreadLocked.set(false);
                    releaseQuietly(mediaMetadataRetriever);
                    return -1;
                }

                int thumbWidth = frameWidth;
                int thumbHeight = frameHeight;

                // A container narrower than one frame gives an empty list.
                if (containerWidth < frameWidth) {
                    isThreadLocked.set(false);
                    releaseQuietly(mediaMetadataRetriever);
                    return -1;
                }

                int w = containerWidth - frameWidth;
                // Integer division happens before ceil, so the count is floored: container 1000,
                // frame 100, gap 10 gives w = 900 and 900 / 110 = 8, hence 9 frames using 980
                // pixels.
                int add = (int) Math.ceil(w / (frameWidth + horizontalGap)) ;
                int numThumbs = add + 1;
                // Example: 12,500,000 µs over 9 frames gives 1,388,888 µs; the last frame is at
                // 11,111,104, so the final stretch is not sampled.
                final long interval = videoLengthInMs / numThumbs;    // 取帧的时间间隔

                Bitmap bitmap = null;
                for (int i = 0; i < numThumbs; ++i) {
                    // CLOSEST_SYNC snaps to the nearest key frame, so the image may come from
                    // near, not exactly at, the requested time.
                    bitmap = mediaMetadataRetriever.getFrameAtTime(i * interval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    try {
                       // Throws when a requested size is 0 or the frame is null; the catch then
                       // keeps the unscaled frame.
                       bitmap = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, false);
                    } catch (Exception e) {
                       e.printStackTrace();
                    }

                    VideoFrame videoFrame = new VideoFrame();
                    videoFrame.bitmap = bitmap;
                    videoFrame.timePosition = i * interval;
                    // Original dimensions are recorded only for a side left at 0, where the frame
                    // keeps its source size.
                    if (frameHeight == 0) {
                        videoFrame.originalHeight = videoHeight;
                    }
                    if (frameWidth == 0) {
                        videoFrame.originalWidth = videoWidth;
                    }
                    videoFrames.add(videoFrame);
                }
                // Cleared only after the loop, so the caller never reads a partly filled list.
                isThreadLocked.set(false);
                releaseQuietly(mediaMetadataRetriever);

                return 0;
            }
        };

        // The flag is set before execute so that the wait loop cannot exit before the task runs.
        // It is cleared on each return path of doInBackground.
        isThreadLocked.set(true);
        asyncTask.execute(1);

        // block until the background task has collected the frames
        while (isThreadLocked.get()) ;

        return videoFrames;
    }

    /**
     * Returns microseconds, e.g. 12,500 ms of metadata gives 12,500,000; an unreadable file or
     * missing duration throws to the caller.
     */
    public static long getDurationOfVideo(final Context context,
                                          final String filePath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(context, Uri.fromFile(new File(filePath)));
        long videoLengthInMs = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
        releaseQuietly(mediaMetadataRetriever);
        return videoLengthInMs;
    }

    public static VideoFrame getSpecificVideoFrame(final Context context,
                                                   final String filePath,
                                                   final int width,
                                                   final int height,
                                                   final long timePosition) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(context, Uri.fromFile(new File(filePath)));
        long videoLengthInMs = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;

        int videoHeight = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int videoWidth = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));


        // timePosition is in microseconds, like videoLengthInMs; a time before 0 or past the end
        // returns null.
        if (timePosition > videoLengthInMs || timePosition < 0) {
            releaseQuietly(mediaMetadataRetriever);
            return null;
        }

        VideoFrame videoFrame = null;
        videoFrame = new VideoFrame();
        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(timePosition, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

        // Scales only when both sizes are positive; otherwise the frame stays at source size.
        if (width > 0 && height > 0)
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        videoFrame.bitmap = bitmap;
        videoFrame.timePosition = timePosition;
        // Unlike getVideoFrames, both original dimensions are filled in whenever a frame is
        // returned.
        videoFrame.originalWidth = videoWidth;
        videoFrame.originalHeight = videoHeight;
        releaseQuietly(mediaMetadataRetriever);

        return videoFrame;
    }

    /**
     * release() is declared to throw IOException; a failure is only printed so cleanup never
     * interrupts the caller.
     */
    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
