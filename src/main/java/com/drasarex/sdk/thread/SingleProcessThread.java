/*
 * Single-target version: one reused TargetInfo is recognized on run's thread and tracked on the
 * camera thread in onNewFrame. Frames reach run through the hasRecognized/hasUpdate pair, and
 * needTrack switches between the two phases. run sets it after a recognition that should be
 * followed, and onNewFrame clears it when the target is lost. A target that is not traced and not
 * of type 3 is checked over a few frames, then the thread parks in immediate suspend. Listeners
 * get onRecognized, onTracking and onLost, and the RunnableSateCallback hears of suspend and stop.
 */
package com.drasarex.sdk.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.drasarex.sdk.core.Gallery;
import com.drasarex.sdk.core.Recognizer;
import com.drasarex.sdk.core.TargetInfo;
import com.drasarex.sdk.core.Tracker;
import com.drasarex.sdk.data.Instance;
import com.drasarex.sdk.data.Item;
import com.drasarex.sdk.data.Resource;
import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.SingleProcessListener;
import com.drasarex.sdk.utils.BitmapUtil;
import com.drasarex.sdk.utils.FilePath;
import com.drasarex.sdk.utils.JsonParseUtil;
import com.drasarex.sdk.utils.LogUtil;
import com.drasarex.sdk.utils.SharedPreferencesUtil;

import java.io.ByteArrayOutputStream;

public class SingleProcessThread extends Thread {
    /**
     * At most three trackSingle calls confirm a target that is not traced; the loop stops at the
     * first miss.
     */
    private final int verifyFrames = 3;
    private final int STOP = -1;
    private final int SUSPEND = 0;
    public final int RUNNING = 1;
    private final int SUSPENDIMMDIATELY = 2;
    /**
     * Starts at -2, so onNewFrame drops frames until start sets RUNNING.
     */
    public volatile int status = -2;

    /**
     * Volatile because onNewFrame writes these on the camera thread and run reads them.
     */
    volatile byte[] camData;
    volatile int picWidth;
    volatile int picHeight;

    /**
     * True while onNewFrame should track. run skips recognition while it is set, and under SUSPEND
     * it stays awake.
     */
    volatile boolean needTrack = false;

    volatile boolean hasUpdate = false;
    volatile boolean hasRecognized = true;

    Recognizer mRecognizer;
    Tracker mTracker;
    Gallery mGallery;
    RunnableSateCallback callback;

    /**
     * One slot is used for every recognition and tracking step, and listeners receive this same
     * object each time.
     */
    private TargetInfo mTragetInfo;

    public SingleProcessThread(Recognizer recognizer, Tracker tracker, Gallery gallery,
                               RunnableSateCallback callback) {
        super("hiar process thread");

        this.mRecognizer = recognizer;
        this.mTracker = tracker;
        this.mGallery = gallery;
        this.callback = callback;

        mTragetInfo = new TargetInfo();
    }

    @Override
    public synchronized void start() {
        super.start();
        status = RUNNING;
    }

    public synchronized void myResume() {
        if (status == RUNNING) {
            return;
        }

        status = RUNNING;
        notify();
    }

    public void mySuspend() {
        status = SUSPEND;
    }

    public void mySuspendImmediately() {
        status = SUSPENDIMMDIATELY;
    }

    public void myStop() {
        // If run is parked, the stop is reported at once. The later threadFinally in run then
        // finds callback null.
        if (status == SUSPEND || status == SUSPENDIMMDIATELY) {
            threadFinally();
        }

        status = STOP;
        synchronized (this) {
            notify();
        }
    }

    @Override
    public synchronized void run() {
        try {
            while (status != STOP) {
                if (status == SUSPEND && !needTrack) {
                    if (callback != null) {
                        callback.onRunnableSuspend();
                    }
                    wait();
                } else if (status == SUSPENDIMMDIATELY) {
                    needTrack = false;
                    hasUpdate = false;
                    hasRecognized = true;
                    wait();
                } else {
                    if (mGallery.getModelCount() > 0) {
                        if (!needTrack && hasUpdate) {
                            int ret = mRecognizer.recognizeSingle(camData, picWidth, picHeight, mTragetInfo);
                            // A result above 0 counts as a hit and has filled mTragetInfo.
                            if (ret > 0) {
                                boolean startTrack = false;
                                getARItem(mTragetInfo);
                                // 非跟随模式且非视频资源时，校验几帧后立即挂起
                                if (mTragetInfo.isTracking == 0 && mTragetInfo.getSourceType() != 3) {
                                    int trackingCount = 0;
                                    while (trackingCount++ < verifyFrames) {
                                        int tRet = mTracker.trackSingle(camData, picWidth, picHeight, mTragetInfo);
                                        if (tRet < 1) {
                                            break;
                                        }
                                    }
                                    // Parks whether or not verification succeeded. Listeners are
                                    // still told below, and needTrack stays false.
                                    mySuspendImmediately();
                                } else {
                                    startTrack = true;
                                }

                                for (SingleProcessListener listener : ListenerManager.Instance()
                                        .getSingleProcessListeners()) {
                                    listener.onRecognized(mTragetInfo);
                                }
                                needTrack = startTrack;
                            }
                            hasUpdate = false;
                            hasRecognized = true;
                        }
                    } else {
                        // With no models loaded, the thread waits 500 ms and then the 20 ms below,
                        // releasing the monitor in both.
                        wait(500);
                    }
                }
                // wait, unlike sleep, releases the monitor on each pass, so myResume and myStop
                // can take it.
                wait(20);
            }
        } catch (Exception e) {
            LogUtil.Loge(e.getMessage());
        } finally {
            threadFinally();
        }
    }

    /**
     * Each resource overwrites sourceType, so the last resource decides it. Type 12 supplies its
     * objects, and type 3 becomes one default_video item carrying the resource content. If no
     * instance is found, sourceType and isTracking keep their values from an earlier recognition.
     */
    private void getARItem(TargetInfo info) {
        Item[] items = null;
        Instance ins = JsonParseUtil.getInstanceById(info.modelId);
        if (ins != null) {
            for (Resource r : ins.getResources()) {
                if (r.getSourceType() == 12) {
                    items = r.getData().getObjects();
                }

                if (r.getSourceType() == 3) {
                    items = new Item[1];

                    items[0] = new Item();
                    items[0].setContent(r.getData().getContent());
                    items[0].setType("default_video");
                }
                info.setSourceType(r.getSourceType());
            }
            info.setIsTracking(SharedPreferencesUtil.Instance().getIsTracing(ins.getTarget_id()));
        }
        // The placeholder is used only for type 12; other types without items end up with null
        // items.
        if (items == null && info.getSourceType() == 12) { // 资源丢失
            items = new Item[1];

            items[0] = new Item();
            items[0].setType("text");
            items[0].setContent("resource lost: " + info.modelId);
            items[0].setColor("#ff0000");
            items[0].setSize(24);

            items[0].setPositionX(0);
            items[0].setPositionY(0);
            items[0].setPositionZ(0);

            items[0].setRotationX(-90);
            items[0].setRotationY(0);
            items[0].setRotationZ(0);

            items[0].setScaleX(1);
            items[0].setScaleY(1);
            items[0].setScaleZ(1);
        }
        info.setArItems(items);
    }

    private void threadFinally() {
        // onRunnableStop is sent at most once, because callback is cleared afterwards.
        if (callback != null) {
            callback.onRunnableStop();
        }
        callback = null;
    }

    public void onNewFrame(byte[] data, int width, int height) {
        if (status != RUNNING && status != SUSPEND) {
            return;
        }
        // Frame and size are stored together, only after run has released the last frame, so the
        // sizes always match camData.
        if (hasRecognized) {
            picWidth = width;
            picHeight = height;
            camData = data;
            hasRecognized = false;
            hasUpdate = true;
        }

        if (needTrack && status != SUSPENDIMMDIATELY) {
            // Tracks with the current frame on the caller's thread. A miss sends onLost and
            // reopens recognition for the next frame.
            int ret = mTracker.trackSingle(data, width, height, mTragetInfo);
            if (ret > 0) {
                for (SingleProcessListener listener : ListenerManager.Instance().getSingleProcessListeners()) {
                    listener.onTracking(mTragetInfo);
                }
                needTrack = true;
            } else {
                for (SingleProcessListener listener : ListenerManager.Instance().getSingleProcessListeners()) {
                    listener.onLost(mTragetInfo);
                }
                hasRecognized = true;
                hasUpdate = false;
                needTrack = false;
            }
        }
    }

    /**
     * Saves the frame last handed to run as a JPEG in the image folder. camData must be set first.
     */
    public void saveCurrentFrame(String filename) {
        YuvImage image = new YuvImage(camData, ImageFormat.NV21, picWidth, picHeight, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(camData.length);
        if (!image.compressToJpeg(new Rect(0, 0, picWidth, picHeight), 100, baos)) {
            return;
        }
        byte[] data = baos.toByteArray();
        Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length);
        String path = FilePath.Instance().getImgPath() + filename + ".jpg";
        BitmapUtil.saveBitmap(src, path);
        src.recycle();
    }
}
