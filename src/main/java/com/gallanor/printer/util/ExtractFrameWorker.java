/*
 * Extracts evenly spaced frames from one video between a start and end time in milliseconds,
 * scales each to a target width, saves it as a JPEG in the output directory and posts the saved
 * path and time to a Handler as MSG_SAVE_SUCCESS. startExtractFrame submits one FrameExtractor per
 * index to a thread pool. Each task opens its own retriever, so frames are extracted in parallel
 * and messages may arrive in any order. stopExtractFrame shuts the pool, after which the worker
 * cannot start again.
 */
package com.gallanor.printer.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.gallanor.printer.model.VideoInfo;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import wseemann.media.FFmpegMediaMetadataRetriever;

//this class will extract frames from a video in thread pool. This class assumes that the caller will make sure that the video file really exists
public class ExtractFrameWorker {
    public static final int MSG_SAVE_SUCCESS = 0;

    private String videoPath;
    private String OutPutFileDirPath;
    private long startPosition;
    private long endPosition;
    private int thumbnailsCount;
    private int extractFrameOption;

    private ThreadPoolExecutor mExecutor = null;

    private Handler mHandler;
    //extract width and height
    private int mExtrctWidth;
    private int mExtractHeight;

    /**
     * The pool has no core threads, no thread limit and a SynchronousQueue, so every submitted
     * task gets its own thread at once; idle threads end after 60 seconds.
     */
    public ExtractFrameWorker(int extrctWidth, int extractHeight, Handler handler, String videoPath, String OutPutFileDirPath, long startP, long endP, int thumbnailsCount, int extractFrameOption) {
        this.videoPath = videoPath;
        this.OutPutFileDirPath = OutPutFileDirPath;
        this.startPosition = startP;
        this.endPosition = endP;
        this.thumbnailsCount = thumbnailsCount;
        this.extractFrameOption = extractFrameOption;
        this.mHandler = handler;

        this.mExtractHeight = extractHeight;
        this.mExtrctWidth = extrctWidth;
        //create thread pool
        mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
    }

    /**
     * shutdown lets tasks already running finish and send their messages; it only refuses new
     * ones.
     */
    public void stopExtractFrame() {
        mExecutor.shutdown();
    }
    public void startExtractFrame() {
        for (int i = 0; i < this.thumbnailsCount; i++) {
            mExecutor.execute(new FrameExtractor(i));
        }
    }

    class FrameExtractor implements Runnable {

        private int mFrameIndex;

        public FrameExtractor(int frameIndex) {
            this.mFrameIndex = frameIndex;
        }

        @Override
        public void run() {
            FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
            try {
            retriever.setDataSource(videoPath);
            // thumbnailsCount must be at least 2, since the divisor is count minus one. For start
            // 0, end 10000 and count 5, the period is 2500 and the positions are 0, 2500, 5000 and
            // 7500.
            long longPeriod = (endPosition - startPosition) / (thumbnailsCount - 1);
            long curFramePosition = startPosition + mFrameIndex * longPeriod;
            String curFramePath = null;
            if (mFrameIndex == (thumbnailsCount - 1)) {
                //on ending index, use closer one, and if extract fails, use one period backward
                curFramePath = extractFrame(retriever, endPosition - longPeriod / 2, OutPutFileDirPath);
                curFramePosition  = curFramePosition - longPeriod;
                if (TextUtils.isEmpty(curFramePath)) {
                    while(TextUtils.isEmpty(curFramePath)) {
                        curFramePath = extractFrame(retriever, curFramePosition, OutPutFileDirPath);
                        if (!TextUtils.isEmpty(curFramePath) || curFramePosition <= 0) {
                            break;
                        }
                        // Each failed retry steps back one period, clamped at 0, and sendAPic
                        // receives the position of the saved frame.
                        curFramePosition = Math.max(0, curFramePosition - longPeriod);
                    }
                    //Send a pic message with the updated frame time
                    if (!TextUtils.isEmpty(curFramePath)) {
                        sendAPic(curFramePath, Math.max(0, curFramePosition));
                    }
                } else {
                    //Send a pic message
                    sendAPic(curFramePath, curFramePosition + longPeriod);
                }
            } else {
                //extract at the frame position, and if extract fails, use one period backward
                curFramePath = extractFrame(retriever, curFramePosition, OutPutFileDirPath);
                // Retries begin one period before the first attempt and step back one more period
                // on each failure, stopping after a try at 0 or below. If no try succeeds, no
                // message is sent for this index.
                curFramePosition  = curFramePosition - longPeriod;
                if (TextUtils.isEmpty(curFramePath)) {
                    while(TextUtils.isEmpty(curFramePath)) {
                        curFramePath = extractFrame(retriever, curFramePosition, OutPutFileDirPath);
                        if (!TextUtils.isEmpty(curFramePath) || curFramePosition <= 0) {
                            break;
                        }
                        // For index 0 the first retry is at minus one period, such as -2500, which
                        // ends the loop at once; a success there is reported as 0.
                        curFramePosition = Math.max(0, curFramePosition - longPeriod);
                    }
                    //Send a pic message with the updated frame time
                    if (!TextUtils.isEmpty(curFramePath)) {
                        sendAPic(curFramePath, Math.max(0, curFramePosition));
                    }
                } else {
                    //Send a pic message
                    sendAPic(curFramePath, curFramePosition + longPeriod);
                }
            }
            } finally {
                // Released in finally so the retriever's native resources are freed even when
                // setDataSource or extraction throws.
                retriever.release();
            }
        }

        /**
         * VideoInfo is reused as the message payload: the file path holds the saved image, and the
         * duration holds the frame time in milliseconds.
         */
        private void sendAPic(String path, long framePosition) {
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.setFilePath(path);
            videoInfo.setDuration(framePosition);
            if (null != mHandler) {
                Message msg = mHandler.obtainMessage(MSG_SAVE_SUCCESS);
                msg.obj = videoInfo;
                mHandler.sendMessage(msg);
            }
        }

        private String extractFrame(FFmpegMediaMetadataRetriever retriever, long frameTime, String outputDir) {
            String path = null;
            // option 3: closest frame
            Bitmap frameBitmap = retriever.getFrameAtTime(frameTime * 1000, 3);
            if (null != frameBitmap) {
                Bitmap scaledBitmap = scaleImage(frameBitmap);
                // The file name joins the current millis and the frame time, so parallel tasks
                // saving at once still differ when their frame times differ. The returned path is
                // what run tests for emptiness to decide success.
                path = PictureUtils.saveImageToSDForEdit(scaledBitmap, outputDir,  System.currentTimeMillis()+"" + "_" + frameTime + ".jpeg");
                // scaleImage may already have recycled frameBitmap; this check then leaves it alone.
                if (!frameBitmap.isRecycled()) {
                    frameBitmap.recycle();
                }
                if (null != scaledBitmap && !scaledBitmap.isRecycled()) {
                    scaledBitmap.recycle();
                }
            }
            return path;
        }

        private Bitmap scaleImage(Bitmap bitmap) {
            if (null == bitmap) {
                return null;
            }
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // One factor taken from the width is applied to both axes, keeping the aspect ratio; a
            // 1920x1080 frame with a target width of 480 gets 0.25 and becomes 480x270.
            float scaleW = (mExtrctWidth)*1.0f/bitmapWidth;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleW,scaleW);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap ,0, 0,bitmapWidth , bitmapHeight, matrix, true);
            // createBitmap can return the source itself when the matrix leaves the size unchanged,
            // so recycling it then would destroy the result.
            if (scaledBitmap != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return scaledBitmap;
        }
    }

}
