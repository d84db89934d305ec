/*
 * Background worker that takes one camera frame at a time from onNewFrame, checks that it has
 * enough image features, sends a small JPEG of it to the cloud recognizer, and downloads and
 * unpacks key files for matched targets that are not yet on disk. onNewFrame and run pass frames
 * through the hasUpload/hasUpdate pair: a frame is accepted only while hasUpload is true, and run
 * sets it back to true when it is done with the frame, whatever the outcome. Newly available
 * target ids go to the CloudRecoListener. start must be called before any frame is accepted,
 * because status only becomes RUNNING there.
 */
package com.drasarex.sdk.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.data.Instance;
import com.drasarex.sdk.data.Resource;
import com.drasarex.sdk.listener.CloudRecoListener;
import com.drasarex.sdk.net.HiRequest;
import com.drasarex.sdk.utils.FilePath;
import com.drasarex.sdk.utils.FileUtil;
import com.drasarex.sdk.utils.JsonParseUtil;
import com.drasarex.sdk.utils.LogUtil;
import com.drasarex.sdk.utils.SharedPreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloudRecogThread extends Thread {
    /**
     * Frames whose Global.getImageFeatureCount result is below 3 are never uploaded; for example,
     * a count of 2 releases the frame and pauses one second.
     */
    private final static int featureThreshold = 3;

    private final int STOP = -1;
    private final int SUSPEND = 0;
    private final int RUNNING = 1;
    /**
     * Starts at -2, which matches no state, so onNewFrame drops frames and run does no work until
     * start sets RUNNING. It is volatile because the camera thread, the controlling thread and run
     * all read or write it.
     */
    private volatile int status = -2;

    /**
     * Holds the frame that run will process. picWidth and picHeight are overwritten on every
     * onNewFrame call, including calls whose frame is rejected.
     */
    byte[] camData;
    int picWidth;
    int picHeight;

    private CloudRecoListener cloudRecoListener;

    /**
     * targetIds holds the ids from the current response whose key .db file is missing and is
     * cleared for each parsed response. downLoadIds is the part of it whose .db exists after
     * unzipping; it is what cloudSuccess receives.
     */
    List<String> targetIds = new ArrayList<>();
    List<String> downLoadIds = new ArrayList<>();

    /**
     * hasUpdate means camData holds a frame waiting for run. hasUpload means run has finished, so
     * onNewFrame may store the next frame. Starting hasUpload at true lets the first frame in.
     */
    boolean hasUpdate = false;
    boolean hasUpload = true;

    public CloudRecogThread() {
        super("hiar cloud thread");
    }

    @Override
    public synchronized void start() {
        super.start();
        status = RUNNING;
    }

    public void setCloudRecoListener(CloudRecoListener cloudRecoListener) {
        this.cloudRecoListener = cloudRecoListener;
    }

    /**
     * notify needs the monitor, which run releases only inside wait (Thread.sleep keeps it). The
     * early return avoids blocking when the thread is already running.
     */
    public synchronized void myResume() {
        if (status == RUNNING) {
            return;
        }
        status = RUNNING;
        notify();
    }

    public void mySuspend() {
        // Only sets the flag. run finishes any frame in progress and parks in wait on its next
        // pass.
        status = SUSPEND;
    }

    /**
     * Wakes the thread from wait() or sleep() without taking the monitor that run() holds.
     */
    public void myStop() {
        status = STOP;
        // Status is set before the interrupt. The interrupted sleep or wait then throws into the
        // catch, and the while condition ends the loop.
        interrupt();
    }

    @Override
    public synchronized void run() {
        while (status != STOP) {
            try {
                // Parks until myResume notifies or myStop interrupts; an interrupt lands in the
                // catch.
                if (status == SUSPEND) {
                    LogUtil.Logi("cloud thread suspend");
                    wait();
                } else {
                    if (hasUpdate) {
                        int count = Global.getImageFeatureCount(camData, picWidth, picHeight);
                        LogUtil.Logi("featureCount: " + count);
                        // Too few features: the frame is released first, so onNewFrame can already
                        // store the next one during the one-second pause.
                        if (count < featureThreshold) {
                            hasUpload = true;
                            hasUpdate = false;
                            Thread.sleep(1000);
                            continue;
                        }

                        String result = HiRequest.recognize(1, getCloudData(camData, picWidth, picHeight));
                        // A null or empty reply is handled like a low feature count.
                        if (result == null || result.equals("")) {
                            hasUpload = true;
                            hasUpdate = false;
                            Thread.sleep(1000);
                            continue;
                        }

                        // Cleared for each response so that ids from an earlier frame are not
                        // downloaded again.
                        targetIds.clear();
                        LogUtil.Logi(result);
                        JSONObject jsonObject = JSON.parseObject(result);
                        // Only a retCode of 0 with a positive count is acted on, and only the
                        // first entry of items is used. Any other reply falls through to release
                        // the frame.
                        if (jsonObject.getIntValue("retCode") == 0) {
                            if (jsonObject.getIntValue("count") > 0) {
                                String cloudRecord = jsonObject.getJSONArray("items")
                                        .getJSONObject(0).toString();
                                Instance ins = JsonParseUtil.parseInstance(cloudRecord);
                                if (ins.getResources().length > 0) {
                                    String target_id = ins.getTarget_id();
                                    for (Resource r : ins.getResources()) {
                                        // Resources of any type other than 12 or 3 are ignored.
                                        if (r.getSourceType() == 12 || r.getSourceType() == 3) {
                                            String md5FromServer = r.getSourceMd5();
                                            String md5FromDisk = SharedPreferencesUtil.Instance().getMd5(target_id);
                                            // 如果本地没有记录或者MD5不同说明需要下载识别图、跟随模式具体配置
                                            File keyFilePath = new File(FilePath.Instance().getKeyPath() + target_id +
                                                    ".db");
                                            File jsonFilePath = new File(FilePath.Instance().getJsonPath() +
                                                    target_id + ".json");
                                            // Both paths are resolved canonically, so a target_id
                                            // containing segments such as .. cannot place files
                                            // outside the key or json folder; such a resource is
                                            // skipped.
                                            if (!isInsideFolder(FilePath.Instance().getKeyPath(), keyFilePath)
                                                    || !isInsideFolder(FilePath.Instance().getJsonPath(), jsonFilePath)) {
                                                continue;
                                            }
                                            // 新的识别图、跟随模式具体配置下载、解压
                                            if (!md5FromDisk.equals(md5FromServer) || !keyFilePath.exists()) {
                                                // 将cloudRecord保存到json文件
                                                FileUtil.saveStringToSDCard(FilePath.Instance().getJsonPath() +
                                                        target_id + ".json", cloudRecord);
                                                // 将MD5存到SharedPreferences
                                                SharedPreferencesUtil.Instance().put(target_id,
                                                        md5FromServer + ins.getIsTracing());
                                                // Only targets whose key file is absent are
                                                // downloaded. A changed MD5 with an existing key
                                                // file only rewrites the json and the stored value.
                                                if (!keyFilePath.exists()) {
                                                    targetIds.add(target_id);
                                                }
                                            }
                                        }
                                    }
                                }
                                // All missing keys arrive in one key.zip inside the key folder,
                                // which is unpacked there and then deleted.
                                if (targetIds.size() > 0) {
                                    String keyPath = FilePath.Instance().getKeyPath() + "key.zip";
                                    HiRequest.getARKeyByTargetID(targetIds.toArray(new String[0]), keyPath);
                                    FileUtil.unZipFile(FilePath.Instance().getKeyPath(), keyPath);
                                    new File(keyPath).delete();

                                    downLoadIds.clear();
                                    // An id is reported only if its .db exists after unzipping, so
                                    // ids the zip did not contain are left out.
                                    for (String id : targetIds) {
                                        File targetPath = new File(FilePath.Instance().getKeyPath() + id + ".db");
                                        if (targetPath.exists()) {
                                            downLoadIds.add(id);
                                        }
                                    }
                                    if (cloudRecoListener != null && downLoadIds.size() > 0) {
                                        cloudRecoListener.cloudSuccess(downLoadIds);
                                    }
                                }
                            }
                        }
                        // The frame is released whether or not anything matched.
                        hasUpload = true;
                        hasUpdate = false;
                    }
                }
                // A two-second pause after every pass limits uploads to at most one frame per
                // pass. The pause keeps the monitor.
                Thread.sleep(2000);
            } catch (Exception e) {
                // A failed frame is released, so the next one is taken. An interrupt from myStop
                // carries no message, which Log.e refuses.
                LogUtil.Loge(e.toString());
                hasUpload = true;
                hasUpdate = false;
            }
        }
        // Drops the listener reference once the thread ends.
        cloudRecoListener = null;
    }

    /**
     * Returns true when the file's canonical path starts with the canonical base plus a separator;
     * a null or empty base means the working directory. For example, with base /a/keys,
     * /a/keys/x.db passes, while /a/keys2/x.db fails because of the separator.
     */
    private static boolean isInsideFolder(String base, File file) throws IOException {
        String basePath = new File(base == null || base.isEmpty() ? "." : base).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Frame sizes are always recorded. The data is kept only while RUNNING and while run has
     * released the last frame, and the caller's array itself is stored, so any other frame is
     * dropped.
     */
    public void onNewFrame(byte[] data, int width, int height) {
        picWidth = width;
        picHeight = height;
        if (status != RUNNING) {
            return;
        }
        if (hasUpload) {
            this.camData = data;
            hasUpdate = true;
            hasUpload = false;
        }
    }

    /**
     * Encodes the NV21 frame as a quality-100 JPEG, decodes it subsampled, scales it to height 240
     * unless a side already measures 240, and re-encodes it at quality 80. Returns null on any
     * failure.
     */
    public byte[] getCloudData(byte[] data, int width, int height) {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
        Bitmap bitmap = null;
        try {
            YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
            byte[] array = stream.toByteArray();
            stream.flush();
            stream.close();
            int maxlength = 240;
            bitmap = getBestBitmap(array, maxlength);
            // The && keeps a bitmap that already has either side at 240. Otherwise the width
            // follows the frame's aspect: 1280x720 gives 240*1280/720 = 426 by 240, using integer
            // division.
            if (bitmap.getWidth() != maxlength && bitmap.getHeight() != maxlength) {
                bitmap = Bitmap.createScaledBitmap(bitmap, maxlength * width / height, maxlength, false);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputstream);
            return outputstream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("cloud", "getCloudData: " + e.toString());
        } finally {
            // Runs on both the success and failure paths. The JPEG bytes are already extracted
            // before the bitmap's pixels are recycled.
            if (bitmap != null) {
                bitmap.recycle();
            }
            try {
                outputstream.flush();
                outputstream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Decodes twice: first bounds only, then with inSampleSize equal to the shorter side divided
     * by maxLength. For example, a shorter side of 720 with maxLength 240 gives 3. The decoder
     * rounds this down to a power of two, so the shorter side stays at or above maxLength. A
     * shorter side under maxLength gives 0, which decodes at full size.
     */
    public static Bitmap getBestBitmap(byte[] data, int maxLength) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        int size = opts.outHeight > opts.outWidth ? opts.outWidth : opts.outHeight;
        opts.inSampleSize = size / maxLength;
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }
}
