/*
 * Cuts one clip from a video file with FFmpegCommander on a background thread, through one
 * instance shared by the whole process. Callers set the source path, start time and duration,
 * register Handlers, then call startClipVideo. That call builds a timestamped output path and
 * hands mCompressCommander to a single-thread executor. On success the listener sets mClipFinished
 * and sends VIDEO_CLIP_FINISHED to each registered handler; on failure it marks the clip finished
 * with a null path. Callers may instead poll isClipFinished and getClipedVideoFilePath. While
 * mFfmpegCommmander is non-null, startClipVideo does nothing, so destroy must run before a new
 * clip can start.
 */
package com.gallanor.xprint.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.gallanor.printer.util.PictureUtils;
import com.gallanor.printer.video_compress.FFmpegCommandExecuteListener;
import com.gallanor.printer.video_compress.FFmpegCommander;
import com.gallanor.xprint.utils.LogUtil;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoClipService {


    /**
     * The Message.what code sent to registered handlers when a clip completes successfully.
     */
    public static final int VIDEO_CLIP_FINISHED = 111;
    private String mSourceFilePath;
    private String mStartTimeStr;
    private String mDurationStr;
    /**
     * volatile because the listener callbacks write it while callers read it through the getter.
     */
    private volatile String mDstVideoFilePath;

    public static VideoClipService mInstance;

    private FFmpegCommander mFfmpegCommmander;
    private volatile boolean mClipFinished = false;
    /**
     * A set, so a handler registered twice still gets one message. It is guarded by synchronizing
     * on the set itself.
     */
    private HashSet<Handler> mClipStatusHandlers = new HashSet<>();

    private VideoClipService(){};

    public void setSourceFilePath(String sourceFilePath) {
        this.mSourceFilePath = sourceFilePath;
    }

    public void setStartTimeStr(String startTimeStr) {
        this.mStartTimeStr = startTimeStr;
    }

    public void setDurationStr(String durationStr) {
        this.mDurationStr = durationStr;
    }

    /**
     * Creates the shared instance on first use. Values from the setters stay on it across clips
     * until they are set again.
     */
    public static VideoClipService getInstance() {
        if (mInstance == null) {
            mInstance = new VideoClipService();
        }
        return mInstance;
    }

    public void startClipVideo(Context context) {

        // When any input is missing, the clip is marked finished with a null path at once, so a
        // caller that polls sees a failure and does not wait.
        if (TextUtils.isEmpty(mSourceFilePath) || TextUtils.isEmpty(mStartTimeStr) ||
                TextUtils.isEmpty(mDurationStr)) {
            abandonService();
            return;
        }

        // A commander left from an earlier start blocks this one until destroy nulls it.
        if (mFfmpegCommmander == null) {
            mClipFinished = false;
            mDstVideoFilePath = String.format("%s/%d.%s", PictureUtils.getSaveEditThumbnailDir(context),
                    System.currentTimeMillis(),
                    mSourceFilePath.substring( mSourceFilePath.lastIndexOf(".") + 1 ));
            mFfmpegCommmander = new FFmpegCommander(context);
            // A new executor is made for each clip because destroy shuts down the previous one.
            mExecutorService = Executors.newSingleThreadExecutor();
            LogUtil.LogD("Cliped video start at:" + System.currentTimeMillis());
            mExecutorService.execute(mCompressCommander);
        }
    }

    /**
     * shutdown() lets a clip already running complete. Handlers are let go, so their screens are
     * not kept, and mClipFinished is not reset.
     */
    public void destroy() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
        }
        if (mClipStatusHandlers != null) {
            for (Handler handler : mClipStatusHandlers) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            synchronized (mClipStatusHandlers) {
                mClipStatusHandlers.clear();
            }
        }
        mFfmpegCommmander = null;
        mExecutorService = null;

    }

    public void registerClipResultHandler(Handler handler) {
        // Null handlers and handlers already present are ignored.
        if (mClipStatusHandlers != null && handler != null) {
            synchronized (mClipStatusHandlers) {
                if (!mClipStatusHandlers.contains(handler)) {
                    mClipStatusHandlers.add(handler);
                }
            }
        }
    }

    /**
     * A finished flag with a null path is how pollers tell a failed clip from a successful one.
     */
    private void abandonService() {
        mClipFinished = true;
        mDstVideoFilePath = null;
    }

    public boolean isClipFinished() {
        return mClipFinished;
    }

    public String getClipedVideoFilePath() {
        return mDstVideoFilePath;
    }

    private ExecutorService mExecutorService;
    /**
     * Runs on the executor thread. FFmpegCommander reports the result back through the listener
     * built here.
     */
    private Runnable mCompressCommander = new Runnable() {

        @Override
        public void run() {

            FFmpegCommandExecuteListener listener = new FFmpegCommandExecuteListener() {
                @Override
                public void onExecSuccess(String message) {
                    LogUtil.LogD("Cliped video finished at:" + System.currentTimeMillis());
                    // Set before the handlers are messaged, so a handler that checks
                    // isClipFinished on receipt sees true.
                    mClipFinished = true;
                    synchronized (mClipStatusHandlers) {
                        for (Handler clipStatusHandler : mClipStatusHandlers) {
                            clipStatusHandler.sendEmptyMessage(VIDEO_CLIP_FINISHED);
                        }
                    }

                }

                @Override
                public void onExecProgress(String message) {
                }

                @Override
                public void onExecFail(String reason) {
                    LogUtil.LogD("compress video fail:" + reason);
                    // Failure sends no handler message. Only the flag and the null path show it.
                    abandonService();
                }
            };

            // Read into a local because destroy can null the field on another thread between the
            // check and the call.
            FFmpegCommander commander = mFfmpegCommmander;
            if (commander == null) {
                return;
            }
            commander.compressVideo(mSourceFilePath, mDstVideoFilePath,
                    mStartTimeStr, mDurationStr, listener);
        }
    };
}
