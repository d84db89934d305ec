/*
 * Multi-target recognition and tracking driver, capped at maxTargets active targets. The camera
 * thread calls onNewFrame, which forwards every frame to the renderer, hands one frame at a time
 * to run through the hasRecognized/hasUpdate pair, and tracks on each frame while any target is
 * active. run recognizes only while a slot is free and reports results through ProcessListener
 * callbacks. The three result lists are shared by both threads and guarded by lock. Suspend,
 * immediate suspend and stop park or end run, and each change is reported through the
 * RunnableSateCallback.
 */
package com.drasarex.sdk.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.drasarex.sdk.camera.RendererController;
import com.drasarex.sdk.core.Gallery;
import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.core.Recognizer;
import com.drasarex.sdk.core.TargetInfo;
import com.drasarex.sdk.core.Tracker;
import com.drasarex.sdk.data.Instance;
import com.drasarex.sdk.data.Item;
import com.drasarex.sdk.data.Resource;
import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.ProcessListener;
import com.drasarex.sdk.utils.BitmapUtil;
import com.drasarex.sdk.utils.FilePath;
import com.drasarex.sdk.utils.JsonParseUtil;
import com.drasarex.sdk.utils.LogUtil;
import com.drasarex.sdk.utils.SharedPreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class ProcessThread extends Thread {
    private final int STOP = -1;
    private final int SUSPEND = 0;
    private final int RUNNING = 1;
    private final int SUSPENDIMMDIATELY = 2;
    /**
     * Starts at RUNNING, so frames are accepted even before the thread is started.
     */
    private volatile int status = RUNNING;

    byte[] camData;
    int picWidth;
    int picHeight;

    /**
     * Guards the three result lists, which run and the frame thread both rewrite.
     */
    ReentrantLock lock = new ReentrantLock();

    /**
     * recognizerList holds the latest recognitions. The next tracking pass empties it and sorts
     * the tracked slots into trackerList (state 2) or lostList.
     */
    ArrayList<TargetInfo> recognizerList;
    ArrayList<TargetInfo> trackerList;
    ArrayList<TargetInfo> lostList;

    /**
     * With maxTargets at 1, recogTargets and trackTargets each hold one TargetInfo that is reused
     * on every pass.
     */
    static final int maxTargets = 1;

    TargetInfo[] recogTargets;
    TargetInfo[] trackTargets;

    /**
     * Number of recognized plus tracked targets, recomputed on every frame. run reads it so that
     * it stays awake under SUSPEND while something is still tracked.
     */
    volatile int needTracks = 0;

    boolean hasUpdate = false;
    boolean hasRecognized = true;

    Recognizer mRecognizer;
    Tracker mTracker;
    Gallery mGallery;
    RunnableSateCallback callback;

    public ProcessThread(Recognizer recognizer, Tracker tracker, Gallery gallery, RunnableSateCallback callback) {
        super("hiar process thread");

        this.mRecognizer = recognizer;
        this.mTracker = tracker;
        this.mGallery = gallery;
        this.callback = callback;

        recognizerList = new ArrayList<TargetInfo>();
        trackerList = new ArrayList<TargetInfo>();
        lostList = new ArrayList<TargetInfo>();

        recogTargets = new TargetInfo[maxTargets];
        trackTargets = new TargetInfo[maxTargets];
        for (int a = 0; a < maxTargets; a++) {
            recogTargets[a] = new TargetInfo();
            trackTargets[a] = new TargetInfo();
        }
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

    /**
     * If run is already parked, threadFinally runs here so that onRunnableStop comes at once. run
     * then wakes, sees STOP and calls threadFinally again, with callback already null.
     */
    public void myStop() {
        if (status == SUSPEND || status == SUSPENDIMMDIATELY) {
            threadFinally();
        }

        status = STOP;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Rebuilds the lists from the first trackNums tracking slots: state 2 counts as tracking and
     * anything else as lost. Listeners receive clones.
     */
    void generateTrackResult(int trackNums) {
        lock.lock();
        recognizerList.clear();
        trackerList.clear();
        lostList.clear();

        for (int i = 0; i < trackNums; i++) {
            if (trackTargets[i].state == 2) {
                trackerList.add(trackTargets[i]);
            } else {
                lostList.add(trackTargets[i]);
            }
        }

        int trackingCount = trackerList.size();
        int lostCount = lostList.size();

        if (trackingCount > 0) {
            for (ProcessListener listener : ListenerManager.Instance().getProcessListeners()) {
                listener.onTracking((ArrayList<TargetInfo>) trackerList.clone());
            }
        }

        if (lostCount > 0) {
            for (ProcessListener listener : ListenerManager.Instance().getProcessListeners()) {
                listener.onLost((ArrayList<TargetInfo>) lostList.clone());
            }
        }

        lock.unlock();
    }

    /**
     * Keeps the slots in state 1 and attaches the objects of the instance's last type-12 resource.
     * A stored tracing flag of 0 calls mySuspendImmediately, so run clears everything and parks on
     * its next pass. A target with no items gets one red text item naming its modelId.
     */
    void generateRecognizerResult(int recogNums) {
        lock.lock();
        recognizerList.clear();
        for (int i = 0; i < recogNums; i++) {
            if (recogTargets[i].state == 1) {
                Item[] items = null;
                Instance ins = JsonParseUtil.getInstanceById(recogTargets[i].modelId);
                if (ins != null) {
                    for (Resource r : ins.getResources()) {
                        if (r.getSourceType() == 12) {
                            items = r.getData().getObjects();
                        }
                    }
                    recogTargets[i].setIsTracking(SharedPreferencesUtil.Instance().getIsTracing(ins.getTarget_id()));
                    if (recogTargets[i].getIsTracking() == 0) {
                        mySuspendImmediately();
                    }
                }
                if (items == null) { // 资源丢失
                    items = new Item[1];

                    items[0] = new Item();
                    items[0].setType("text");
                    items[0].setContent("resource lost: " + recogTargets[i].modelId);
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
                recogTargets[i].setArItems(items);
                recognizerList.add(recogTargets[i]);
            }
        }

        int recongizerNums = recognizerList.size();
        if (recongizerNums > 0) {
            for (ProcessListener listener : ListenerManager.Instance().getProcessListeners()) {
                listener.onRecognized((ArrayList<TargetInfo>) recognizerList.clone());
            }
        }
        lock.unlock();
    }

    @Override
    public synchronized void run() {
        try {
            while (status != STOP) {
                // Parks only when fewer than maxTargets targets are active; with maxTargets at 1,
                // needTracks must be 0.
                if (status == SUSPEND && needTracks < maxTargets) {
                    if (callback != null) {
                        callback.onRunnableSuspend();
                    }

                    wait();
                } else if (status == SUSPENDIMMDIATELY) {
                    if (callback != null) {
                        callback.onRunnableSuspend();
                    }

                    lock.lock();
                    recognizerList.clear();
                    trackerList.clear();
                    lostList.clear();
                    Global.clearTargets();
                    lock.unlock();

                    wait();
                } else {
                    if (mGallery.getModelCount() > 0) {
                        lock.lock();
                        // recognizeNums counts the free slots: for example, 1 - (0 + 1) = 0 skips
                        // recognition while a target is being tracked.
                        int recognizeNums = maxTargets -
                                (recognizerList.size() + trackerList.size());

                        lock.unlock();
                        if (recognizeNums > 0 && hasUpdate) {
                            int recongizerNumsReal =
                                    mRecognizer.recognize(camData, picWidth, picHeight, recogTargets);

                            generateRecognizerResult(recongizerNumsReal);
                            // Releasing the frame lets onNewFrame store the next one.
                            hasUpdate = false;
                            hasRecognized = true;
                        }
                    }
                }
                // Thread.sleep keeps the monitor, so notify in myResume and myStop gets it only
                // once run parks in wait or leaves the loop.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Any exception ends the loop for good; finally still reports the stop.
            LogUtil.Logi(e.getMessage());
        } finally {
            threadFinally();
        }
    }

    /**
     * onRunnableStop is sent at most once, because callback is cleared afterwards.
     */
    private void threadFinally() {
        lock.lock();
        recognizerList.clear();
        trackerList.clear();
        lostList.clear();
        lock.unlock();

        if (callback != null) {
            callback.onRunnableStop();
        }
        callback = null;
    }

    public void onNewFrame(byte[] data, int width, int height) {
        // The renderer receives every frame, whatever the status.
        RendererController.Instance().onFrame(data, width, height);

        picWidth = width;
        picHeight = height;
        // Frames are accepted under RUNNING and SUSPEND, so tracking goes on until the targets are
        // lost and a suspend can park.
        if (status != RUNNING && status != SUSPEND) {
            return;
        }
        if (hasRecognized) {
            camData = data;
            hasRecognized = false;
            hasUpdate = true;
        }

        lock.lock();
        // Tracking runs on the caller's thread with the current frame, not with the frame that was
        // handed to run.
        needTracks = recognizerList.size() + trackerList.size();
        lock.unlock();
        if (needTracks > 0) {
            int trackingNumsReal = mTracker.track(data, width, height, trackTargets);
            generateTrackResult(trackingNumsReal);
        }
    }

    /**
     * Saves the frame last handed to run as a JPEG in the image folder and returns quietly if
     * encoding fails. A frame must have arrived first, because camData starts null.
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
