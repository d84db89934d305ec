/*
 * Shows a photo's printing progress: it prepares the picked photo, sends a colour-boosted copy to
 * the PrintDevice named in the intent, and turns each status code from the device callback into
 * UI. The photo is converted from PNG if needed, turned to portrait and stretched to 640×1024, and
 * a 180°-rotated copy becomes the print source. onPrintingStatusChange is the hub. Transfer codes
 * drive the white mask and the dot animations, colour-step codes reveal mask layers that
 * mAnimationHandler wipes down in 50 ms ticks, and error codes stop the job and raise a dialog.
 * Handler ticks, PrintThread and the MyTask watchdog share the step, clip-level and tick-counter
 * fields. Success, error and timeout each post a job report, success may also upload usage logs,
 * and onDestroy nulls the handlers and raises mStopReceivePrintMsg so late callbacks and threads
 * stop.
 */
package com.gallanor.xprint.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.gallanor.printer.device.PrintDevice;
import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.api.GallanorHttpWraper;
import com.gallanor.xprint.utils.AppErrorRecordFacade;
import com.gallanor.xprint.utils.LogMessageList;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.widget.LogListUsgaes;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.PhoneimeiId;
import com.gallanor.xprint.widget.SingleDialog;
import com.calravio.ppvp.P2PService;
import com.calravio.ppvp.PrintService;
import com.calravio.ppvp.PrinterStats;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintStatusActivity extends BaseView {

    /**
     * Intent extra keys read in onCreate: the photo path, the name matched against each
     * PrintDevice's getDeviceName(), and the copy count, which defaults to 1.
     */
    public static final String EXTRA_PRINT_FILE_PATH = "PrintFilePath";
    public static final String EXTRA_PRINTER_DEVICE_NAME = "PrintDeviceName";
    public static final String EXTRA_NUMBER_OF_COPY = "PrintNumber";
    /**
     * What logHandler reacts to; posted once the phone identifier has been read or the permission
     * refused.
     */
    private static final int MESSAGE_CODE = 2018;
    /**
     * Counts MSG_CLIP_MASK ticks modulo 10; each wrap back to 0 adds one to printGallanor.
     */
    private int printNum=0;
    /**
     * Volatile because PrintThread polls it from its own thread. At one increment per 10 wipe
     * ticks of 50 ms, it rises about once every 500 ms while a mask is wiping.
     */
    private volatile int printGallanor=0;
    /**
     * Counts every MSG_CLIP_MASK tick since the last reset. PrintThread is started only on the
     * tick where it becomes 1, and only print-more and onDestroy reset it.
     */
    private int printstatus=0;
    private int printWhite=0;
    /**
     * Phone identifier for the usage-log upload; filled by requestPermission or
     * onRequestPermissionsResult, and empty when the permission is refused.
     */
    private String iMei="";
    /**
     * One FrameLayout per colour step. Child 0 of each is an ImageView holding a ClipDrawable and
     * child 1 is the bottom image that trails the clip edge.
     */
    @BindView(R.id.print_status_mask_group)
    public FrameLayout mMaskGroup;
    /**
     * Also the size reference for the wipe: its width sizes each bottom image and its height turns
     * clip levels into pixel margins.
     */
    @BindView(R.id.print_status_mask_cyan)
    public ImageView mCyanMaskView;
    @BindView(R.id.print_status_mask_over_coat)
    public ImageView mOverCoatMaskView;
    @BindView(R.id.print_status_mask_magenta)
    public ImageView mMagentaMaskView;
    @BindView(R.id.print_status_mask_yellow)
    public ImageView mYellowMaskView;
    @BindView(R.id.print_status_mask_white)
    public ImageView mWhiteMaskView;
    @BindView(R.id.print_status_back_btn)
    public  LinearLayout print_status_back_btn;
    @BindView(R.id.print_status_print_more_btn)
    public  LinearLayout print_status_print_more_btn;

    /**
     * ClipDrawable being revealed right now; the status handler sets it, and MSG_CLIP_MASK or
     * MSG_DATA_TRANSFER ticks raise its level.
     */
    private ClipDrawable mCurrentMaskDrawable;
    /**
     * Bottom image of the layer in progress; its top margin follows the clip edge and it is hidden
     * once the layer is fully shown.
     */
    private ImageView mCurrentMaskBottomImgView;
    @BindView(R.id.print_status_bottom_group)
    public LinearLayout mBottomGroup;
    @BindView(R.id.print_status_menu_success_group)
    public LinearLayout mSuccessGroup;
    @BindView(R.id.print_status_resume_group)
    public LinearLayout mResumeGroup;
    @BindView(R.id.print_status_indicator_group)
    public LinearLayout mInidictatorGroup;
    @BindView(R.id.print_status_indicator_text)
    public TextView mIndicatorText;

    @BindView(R.id.print_page_photo)
    public ImageView mTargetPhoto;
    private Bitmap mYellowMaskBitmap;
    private Bitmap mMegantaMaskBitmap;

    /**
     * Filled by initStatusInfo. onPrintingStatusChange reads all three lists without null checks,
     * so initStatusInfo must run before the first callback.
     */
    @Nullable
    private List<String> mPrintStatusList;
    @Nullable
    private List<String> mPrintErrorsList;
    @Nullable
    private List<String> mDataTransferStatusList;

    /**
     * Photo after rotation to portrait and stretching to 640×1024; source for every preview mask.
     */
    @Nullable
    private Bitmap mAdjustedBitmap;
    /**
     * 180°-rotated copy of mAdjustedBitmap, compressed to the file that is later printed.
     */
    @Nullable
    private Bitmap mAdjustedBitmapMatrix;
    /**
     * Last handled status code, used to drop repeats.
     */
    private String mLatestStatusCode=null;
    /**
     * Index of the indicator dot hidden on the current MSG_HIDDEN_DOTS tick; it cycles over the
     * indicator children.
     */
    private int mIndexOfDotToBeInvisible = 0;
    /**
     * MSG_HIDDEN_DOTS and MSG_ADJUST_PAPER loop inside aminiateDots, MSG_CLIP_MASK is handled in
     * both aminiateDots and handleMessage, and MSG_DATA_TRANSFER and MSG_SHOW_RESUME_GROUP only in
     * handleMessage.
     */
    private final int  MSG_DATA_TRANSFER = 100;
    private final int MSG_ADJUST_PAPER = 150;
    private final int MSG_CLIP_MASK = 188;
    private final int MSG_HIDDEN_DOTS = 250;
    private final int MSG_SHOW_RESUME_GROUP = 300;
    private final int MSG_TIMEOUT_CALCULATOR = 350;

    @Nullable
    private String mTargetPhotoFilePath;
    private  String printedPhotoUrl;
    private  String savePrintedPhotoUrl;
    private  String savePhotoFilePath;
    @Nullable
    private String mDeviceName;
    @Nullable
    private PrinterStats mPrinterStatus;
    /**
     * Epoch milliseconds, sent in the report divided by 1000 as seconds; mTimeRendering is a
     * duration and is sent in ms.
     */
    private long mTimeFinishPrint;
    private long mTimeSendPrintJob, mTimeRendering;
    /**
     * Last percentage parsed from a transfer-progress description; MSG_DATA_TRANSFER multiplies it
     * by 100 to get a ClipDrawable level, e.g. 45 → 4500.
     */
    private int mDataTransferPercentange;
    private long mTimeBeginTransfer, mTimeFinishTransfer;
    private boolean mPrintJobFinishedNormal;
    /**
     * Print file size in KB from integer division of the byte length by 1024, e.g. 153,700 bytes →
     * 150.
     */
    private float mFileSize;
    /**
     * Level of the ClipDrawable being wiped, from 0 (nothing shown) to 10000 (fully shown).
     */
    private int mClipLevelForMask = 0;
    private final int mDurationForEachPrintColorStep = 6;
    /**
     * Position in mPrintStatusList of the latest colour-step code; homeHandle also uses it to pick
     * which dot to slide.
     */
    private int mCurrentPrintColorStep = 0;

    //动画计数
    private int mCurrent = 0;
    //错误代码
    private String mPrintErrorCodes = "";
    private SharedPreferences  sp;
    /**
     * Set when the photo can't be decoded and in onDestroy. It makes onPrintingStatusChange drop
     * every callback and ends PrintThread's loop, hence volatile.
     */
    private volatile boolean mStopReceivePrintMsg = false;
    private DisplayMetrics display;
    /**
     * Tick counts for the two dot loops. 30 blinking ticks or 180 paper ticks at 500 ms each
     * (about 15 s and 90 s) bring up the timeout dialog.
     */
    int dots = 0;
    int dotsLine = 0;
    /**
     * Request code that links requestPermissions to onRequestPermissionsResult.
     */
    private int REQUEST_CALL_PHONE = 2019;
    /**
     * Set by every MSG_CLIP_MASK tick; PrintWhiteThread leaves its loop when it sees it and clears
     * it again.
     */
    private boolean stopanimation = false;
    /**
     * Both timeout codes open the same timeout dialog with the same text.
     */
    private final int MSG_OVER_TIME = 550;
    private final int SEND_OVER_TIME = 560;

    /**
     * mAnimationHandler calls this for every message before its own branch, so these counters,
     * loops and watchdog resets run for each code. Codes without a branch here pass through
     * untouched.
     */
    private void aminiateDots(int what) {
        // Blinking dots during transfer: one dot at a time is INVISIBLE, and the loop re-posts
        // itself every 500 ms until a later status removes it. With 4 dots the hidden index runs
        // 0,1,2,3,0,…, and the first tick forces 0 whatever a previous run left.
        if(MSG_HIDDEN_DOTS == what) {
            clearPreviosAnimation();
            dots++;
            mIndexOfDotToBeInvisible = (mIndexOfDotToBeInvisible + 1) % mInidictatorGroup.getChildCount();
            if(dots == 1){
                mIndexOfDotToBeInvisible = 0;
            }
            for(int i = 0; i < mInidictatorGroup.getChildCount(); i++) {
                RelativeLayout relativeLayout = (RelativeLayout) mInidictatorGroup.getChildAt(i);
                relativeLayout.setVisibility(mIndexOfDotToBeInvisible==i ? View.INVISIBLE : View.VISIBLE);
            }
            mInidictatorGroup.invalidate();
            mAnimationHandler.sendEmptyMessageDelayed(MSG_HIDDEN_DOTS, 500);

            // After 30 ticks (about 15 s) with no transfer-end code, the timeout is queued at
            // uptime 0, which is already past, so it is handled ahead of messages due later.
            if(dots == 30){
                mAnimationHandler.sendEmptyMessageAtTime(SEND_OVER_TIME, 0);
            }
        } else if(MSG_CLIP_MASK == what){
            stopanimation = true;
            // Every tenth tick raises printGallanor, e.g. 390 ticks give 39, the value that ends
            // PrintThread.
            printNum++;
            printstatus++;
            if(printNum==10){
                printNum=0;
                printGallanor++;
            }
            // Because printstatus is reset only by print-more and onDestroy, PrintThread starts
            // once per print and not once per colour layer.
            if(printstatus==1){
                new PrintThread().start();
            }
            // Each tick restarts the 15 s watchdog, so MSG_OVER_TIME fires only after 15 s without
            // a wipe tick. dotsLine is cleared so the paper count restarts for the next phase.
            dotsLine = 0;
            setTimeoutSize(15);
        } else if(MSG_ADJUST_PAPER == what){
            clearPreviosAnimation();
            mCurrent++;
            dotsLine++;
            mCurrent = mCurrent % mInidictatorGroup.getChildCount();
            // The first tick of a run starts at dot 0 instead of wherever mCurrent was left.
            if(dotsLine == 1){
                mCurrent = 0;
            }
            Animation translate = AnimationUtils.loadAnimation(this, R.anim.print_scale_anim);
            RelativeLayout relativeLayout = (RelativeLayout) mInidictatorGroup.getChildAt(mCurrent);
            relativeLayout.getChildAt(0).startAnimation(translate);
            mAnimationHandler.sendEmptyMessageDelayed(MSG_ADJUST_PAPER, 500);

            // 180 ticks at 500 ms is about 90 s of paper feed before the timeout dialog is queued.
            if(dotsLine == 180){
                mAnimationHandler.sendEmptyMessageAtTime(MSG_OVER_TIME, 0);
            }
        } else if(MSG_OVER_TIME == what){
            showTimeOutDialog("打印状态异常");
        } else if(SEND_OVER_TIME == what){
            showTimeOutDialog("打印状态异常");
        }
    }

    /**
     * A cancelled java.util.Timer can't schedule again, so a new Timer is made after cancelling
     * the old one. size is in seconds: 15 → 15000 ms before MyTask posts MSG_OVER_TIME.
     */
    private void setTimeoutSize(final int size){
        if(timer != null){
            timer.cancel();
            timer.purge();
            timer = new Timer();
            timer.schedule(new MyTask(), size*1000);
        }else{
            timer = new Timer();
            timer.schedule(new MyTask(), size*1000);
        }
    }

    /**
     * Stops any animation still running on each dot's first child, so the next tick's animation
     * starts clean.
     */
    private void clearPreviosAnimation() {
        for(int i = 0; i < mInidictatorGroup.getChildCount(); i++) {
            RelativeLayout relativeLayout = (RelativeLayout) mInidictatorGroup.getChildAt(i);
            relativeLayout.getChildAt(0).clearAnimation();
        }
    }

    /**
     * Device callback forwarded to onPrintingStatusChange; nulled in onDestroy.
     */
    private PrintDevice.PrintStatusCallback printStatusCallback = new PrintDevice.PrintStatusCallback() {
        @Override
        public void onStatusChanged(String statusDescription, String statusCode) {
            onPrintingStatusChange(statusDescription, statusCode);
        }
    };

    /**
     * Chooses a path by which list holds statusCode. List.contains compares with equals, so
     * entries like 4_3_* match only that exact text. Repeats of the last handled code are dropped
     * on most paths. The progress code (transfer index 1) has no repeat check, so each new
     * percentage still moves the white mask.
     */
    private void onPrintingStatusChange(String statusDescription, String statusCode) {
        if(mStopReceivePrintMsg) {
            return;
        }

        LogUtil.LogD("statusCode=" + statusCode + " and statusDes:" + statusDescription + " on activity:" + this);

        // A new colour step ends the paper-feed loop and starts a wipe for that step.
        if(mPrintStatusList.contains(statusCode)) {
            if(statusCode.equals(mLatestStatusCode)) {
                return;
            }
            mAnimationHandler.removeMessages(MSG_ADJUST_PAPER);

            // The step is the code's position in mPrintStatusList, e.g. 4_3_2 → 2.
            mCurrentPrintColorStep = mPrintStatusList.indexOf(statusCode);

            // Layers up to the current step are made visible and none are hidden here, so finished
            // colours stay stacked under the one in progress.
            for(int i = 0, size = mMaskGroup.getChildCount(); i < size; i++) {
                FrameLayout childAt = (FrameLayout) mMaskGroup.getChildAt(i);
                if(i <= mCurrentPrintColorStep) {
                    childAt.setVisibility(View.VISIBLE);
                }
            }
            LogUtil.LogD("mCurrentPrintColorStep:" + mCurrentPrintColorStep);

            // A step at or past the dot count means the job is done. With four dots, 4_6 (index 4)
            // completes, while 4_3_3 (index 3) still wipes the last layer. mLatestStatusCode is
            // set here because the early return skips the assignment at the end.
            if(mCurrentPrintColorStep >= mInidictatorGroup.getChildCount()) {
                mLatestStatusCode = statusCode;
                mAnimationHandler.removeMessages(MSG_CLIP_MASK);
                mTimeFinishPrint = System.currentTimeMillis();
                mPrintJobFinishedNormal = true;
                // On completion the device is stopped and success is reported. The watchdog is
                // then cancelled so no timeout dialog follows, and the success group is shown.
                stopPrinterTask();
                reportPrintInfoToServer("打印完成");
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                clearViewStatus();
                // The usage-log upload runs only with a network, and goes through the phone-state
                // permission to get the identifier.
                if(isNetworkAvailable()){
                    requestPermission();
                }
                return;
            }

            // reset the status
            final FrameLayout childAt = (FrameLayout) mMaskGroup.getChildAt(mCurrentPrintColorStep);
            // The bottom image restarts at the top of the layer with the cyan view's width;
            // handleMessage then moves it down with the clip edge.
            mCurrentMaskBottomImgView = (ImageView) childAt.getChildAt(1);
            mCurrentMaskBottomImgView.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCurrentMaskBottomImgView.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.width = mCyanMaskView.getWidth();
            mCurrentMaskBottomImgView.setLayoutParams(layoutParams);

            ImageView bottomClipImg = (ImageView) childAt.getChildAt(0);
            // Later MSG_CLIP_MASK ticks raise this drawable's level, revealing the layer from the
            // top down.
            mCurrentMaskDrawable = (ClipDrawable) bottomClipImg.getDrawable();

            // Known codes show a fixed caption; any other code shows the device's own description.
            if(printingDesMessage.containsKey(statusCode)){
                mIndicatorText.setText(printingDesMessage.get(statusCode));
            } else{
                mIndicatorText.setText(statusDescription);
            }

            // Starting from level 0 and sending MSG_CLIP_MASK begins a new wipe of about 97 ticks
            // (see handleMessage).
            mClipLevelForMask = 0;
            mAnimationHandler.sendEmptyMessage(MSG_CLIP_MASK);
        } else if(mPrintErrorsList.contains(statusCode)){
            if(statusCode.equals(mLatestStatusCode)) {
                return;
            }
            if(TextUtils.isEmpty(mPrintErrorCodes)) {
                mPrintErrorCodes = statusCode;
            } else {
                mPrintErrorCodes = String.format("%s,%s", mPrintErrorCodes, statusCode);
            }

            // Every animation loop is cancelled first so nothing keeps posting behind the dialog.
            mAnimationHandler.removeMessages(MSG_DATA_TRANSFER);
            mAnimationHandler.removeMessages(MSG_HIDDEN_DOTS);
            mAnimationHandler.removeMessages(MSG_CLIP_MASK);
            mAnimationHandler.removeMessages(MSG_ADJUST_PAPER);

            showAlertDialog(statusCode);
        } else if(mDataTransferStatusList.contains(statusCode)) {
            // Every transfer code first shows this caption; the branches below may replace it.
            mIndicatorText.setText("正在取纸1/5");
            int index = mDataTransferStatusList.indexOf(statusCode);
            // Index 1 is a progress update whose description carries the percentage between ( and
            // %, e.g. …(45%) → 45. A description without ( keeps the previous percentage and shows
            // no number.
            if(index == 1) {
                // Rendering time is the span from the transfer-start code to this progress update,
                // in ms.
                mTimeRendering = System.currentTimeMillis() - mTimeBeginTransfer;

                String percentage = null;

                if(statusDescription.contains("(")) {
                    percentage = statusDescription.substring(statusDescription.indexOf("(") + 1, statusDescription.indexOf("%"));
                    mDataTransferPercentange = Integer.valueOf(percentage);
                }

                mWhiteMaskView.setVisibility(View.VISIBLE);

                ClipDrawable clipDrawable = (ClipDrawable) mWhiteMaskView.getDrawable();
                mCurrentMaskDrawable = clipDrawable;

                mIndicatorText.setText("正在传输照片:" + (!TextUtils.isEmpty(percentage) ? (percentage+"%") : ""));
                mAnimationHandler.sendEmptyMessage(MSG_DATA_TRANSFER);
            } else if (index == 0) {
                mTimeBeginTransfer = System.currentTimeMillis();

                if(statusCode.equals(mLatestStatusCode)) {
                    return;
                }

                // The white mask restarts from level 0 and the blinking-dot loop begins.
                mWhiteMaskView.setVisibility(View.VISIBLE);
                mCurrentMaskDrawable = (ClipDrawable) mWhiteMaskView.getDrawable();
                mCurrentMaskDrawable.setLevel(0);
                mClipLevelForMask = 0;
                mAnimationHandler.sendEmptyMessage(MSG_HIDDEN_DOTS);
            } else {
                mAnimationHandler.removeMessages(MSG_DATA_TRANSFER);
                mAnimationHandler.removeMessages(MSG_HIDDEN_DOTS);

                // Set before the repeat check, so even a repeated code leaves the step at 0.
                mCurrentPrintColorStep = 0;
                if(statusCode.equals(mLatestStatusCode)) {
                    return;
                }

                mTimeFinishTransfer = System.currentTimeMillis();
                LogUtil.LogD(String.format("file %s size:%d kb, transfer data takes %d ms", mTargetPhotoFilePath, (int)mFileSize, (int)(mTimeFinishTransfer - mTimeBeginTransfer)));

                for (int i = 0; i < mInidictatorGroup.getChildCount(); i++) {
                    View view = mInidictatorGroup.getChildAt(i);
                    view.setVisibility(View.VISIBLE);
                }
                mInidictatorGroup.invalidate();
                mAnimationHandler.sendEmptyMessage(MSG_ADJUST_PAPER);
            }
        }

        // Recorded on every path that didn't return early, so the same code arriving next is
        // ignored.
        mLatestStatusCode = statusCode;
    }

    /**
     * Fills the three status lists and both caption maps. Error codes without an entry in
     * printingErrorMessage fall back to a fixed default text in showAlertDialog.
     */
    private void initStatusInfo() {
        // Only contains is used on this list, so the order of its entries has no effect.
        mPrintErrorsList = Arrays.asList(new String[]{"50", "19_1", "19_*", "4_4_1", "4_4_3", "4_4_20", "4_4_28",
                "4_4_21", "4_4_22", "4_4_23", "4_4_41", "4_4_42", "4_4_*", "4_4_*", "4_4_5", "4_4_40_*", "4_4_4",
                "4_4_27", "4_5", "4_10", "4_9", "4_11", "101", "102"});
        // Order matters: a code's position is the colour-step index and selects the mask layer and
        // dot.
        mPrintStatusList = Arrays.asList(new String[]{"4_3_0", "4_3_1", "4_3_2", "4_3_3", "4_6"});
        // Order matters: index 0 starts the transfer, 1 reports progress, 2 ends it.
        mDataTransferStatusList = Arrays.asList(new String[]{"4_1", "8", "4_3_*"});

        printingDesMessage.put("4_1","开始打印");
        printingDesMessage.put("4_3_0","正在打印黄色2/5");
        printingDesMessage.put("4_3_1","正在打印红色3/5");
        printingDesMessage.put("4_3_2","正在打印蓝色4/5");
        printingDesMessage.put("4_3_3","正在覆保护膜5/5");
        printingDesMessage.put("4_1","开始打印");
        printingDesMessage.put("8","正在传输数据");
        printingDesMessage.put("4_3_*","正在取纸1/5");


        printingErrorMessage.put("50","打印机过热，请待打印机冷却后继续打印");
        printingErrorMessage.put("4_4_22","请插入一体式纸盒");
        printingErrorMessage.put("4_4_20","请更换一体式纸盒");
        printingErrorMessage.put("102","打印机连接超时,需要重连打印机");
        printingErrorMessage.put("4_4_41","打印机电量过低，请充电后继续打印");
        printingErrorMessage.put("101","打印机连接断开，请连接打印机后再试");
        printingErrorMessage.put("50","打印机过热");
        printingErrorMessage.put("4_4_40_*","有已打好的照片未取出，请取出后继续打印");
    }

    /**
     * Status-code captions for the indicator text and error-code texts for the alert dialog, both
     * filled by initStatusInfo.
     */
    private Map<String,String> printingDesMessage = new HashMap<>();
    private Map<String,String> printingErrorMessage = new HashMap<>();

    /**
     * Colour-adjusted print bitmap from generatePrintBitmap; recycled in onDestroy.
     */
    @Nullable
    private Bitmap mPrintBitmap;

    /**
     * Builds an opaque copy where red and green are forced to 255 and only blue comes from the
     * source, e.g. (10,120,200) → (255,255,200). Pixels go through one row-major int array of
     * width×height entries, 655,360 for a 640×1024 photo.
     */
    private void generateYellowMaskBitmap(Bitmap bitmap) {
        int picw = bitmap.getWidth();
        int pich = bitmap.getHeight();
        mYellowMaskBitmap = Bitmap.createBitmap(picw, pich, Bitmap.Config.ARGB_8888);

        int[] pix = new int[picw * pich];
        LogUtil.LogD("yellow width:" + picw + " height" + pich);
        bitmap.getPixels(pix, 0, picw, 0, 0, picw, pich);

        for (int y = 0; y < pich; y++) {
            for (int x = 0; x < picw; x++) {
                int index = y * picw + x;
                int sb= Color.blue(pix[index]);
                int dr= 255;
                int dg= 255;
                int db= sb;
                int dst= Color.argb(255, dr, dg, db);
                pix[index] = dst;
            }
        }

        mYellowMaskBitmap.setPixels(pix, 0, picw, 0, 0, picw, pich);
    }

    /**
     * Like the yellow mask but keeps green and blue and forces only red to 255, e.g. (10,120,200)
     * → (255,120,200).
     */
    private void generateMagentaMaskBitmap(Bitmap bitmap) {
        int picw = bitmap.getWidth();
        int pich = bitmap.getHeight();
        mMegantaMaskBitmap = Bitmap.createBitmap(picw, pich, Bitmap.Config.ARGB_8888);

        int[] pix = new int[picw * pich];
        LogUtil.LogD("magenta width:" + picw + " height" + pich);
        bitmap.getPixels(pix, 0, picw, 0, 0, picw, pich);

        for (int y = 0; y < pich; y++) {
            for (int x = 0; x < picw; x++) {
                int index = y * picw + x;
                int sg= Color.green(pix[index]);
                int sb= Color.blue(pix[index]);
                int dr= 255;
                int dg= sg;
                int db= sb;
                int dst= Color.argb(255, dr, dg, db);
                pix[index] = dst;
            }
        }

        mMegantaMaskBitmap.setPixels(pix, 0, picw, 0, 0, picw, pich);
    }

    /**
     * Sizes each mask view to the print photo dimensions and gives it a top-anchored, vertically
     * clipping ClipDrawable, so a rising level reveals the image downward. White, yellow and
     * magenta are set in posted runnables that run later on the view's queue; cyan and overcoat
     * are set at once. Yellow and magenta show derived bitmaps, the other three the photo itself.
     */
    private void initMaskBitmaps(final Bitmap targetBitmap) {
        mWhiteMaskView.post(new Runnable() {
            @Override
            public void run() {
                // ButterKnife's unbind in onDestroy nulls bound views, so a runnable that runs
                // late returns early.
                if (mWhiteMaskView == null)
                    return;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mWhiteMaskView.getLayoutParams();
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.print_width_photo);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.print_height_photo);
                mWhiteMaskView.setLayoutParams(layoutParams);

                mWhiteMaskView.setImageDrawable(new ClipDrawable(new BitmapDrawable(getResources(), targetBitmap), Gravity.TOP | Gravity.START, ClipDrawable.VERTICAL));
            }
        });

        mYellowMaskView.post(new Runnable() {
            @Override
            public void run() {
                // Skipped if the source was recycled (onDestroy recycles mAdjustedBitmap) or the
                // view was unbound.
                if (targetBitmap == null || targetBitmap.isRecycled() || mYellowMaskView == null) {
                    return;
                }
                generateYellowMaskBitmap(targetBitmap);

                // resize bitmap
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mYellowMaskView.getLayoutParams();
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.print_width_photo);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.print_height_photo);
                mYellowMaskView.setLayoutParams(layoutParams);

                mYellowMaskView.setImageDrawable(new ClipDrawable(new BitmapDrawable(getResources(), mYellowMaskBitmap), Gravity.TOP | Gravity.START, ClipDrawable.VERTICAL));
            }
        });

        mMagentaMaskView.post(new Runnable() {
            @Override
            public void run() {
                if (targetBitmap == null || targetBitmap.isRecycled() || mMagentaMaskView == null) {
                    return;
                }
                generateMagentaMaskBitmap(targetBitmap);

                // resize bitmap
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mMagentaMaskView.getLayoutParams();
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.print_width_photo);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.print_height_photo);
                mMagentaMaskView.setLayoutParams(layoutParams);

                mMagentaMaskView.setImageDrawable(new ClipDrawable(new BitmapDrawable(getResources(), mMegantaMaskBitmap), Gravity.TOP | Gravity.START, ClipDrawable.VERTICAL));
            }
        });

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCyanMaskView.getLayoutParams();
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.print_width_photo);
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.print_height_photo);
        mCyanMaskView.setLayoutParams(layoutParams);

        mCyanMaskView.setImageDrawable(new ClipDrawable(new BitmapDrawable(getResources(), targetBitmap), Gravity.TOP | Gravity.START, ClipDrawable.VERTICAL));

        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) mOverCoatMaskView.getLayoutParams();
        layoutParams2.width = getResources().getDimensionPixelSize(R.dimen.print_width_photo);
        layoutParams2.height = getResources().getDimensionPixelSize(R.dimen.print_height_photo);
        mOverCoatMaskView.setLayoutParams(layoutParams2);
        mOverCoatMaskView.setImageDrawable(new ClipDrawable(new BitmapDrawable(getResources(), targetBitmap), Gravity.TOP | Gravity.START, ClipDrawable.VERTICAL));

    }

    /**
     * Decodes the PNG and writes it as JPEG at quality 100; the bitmap is recycled only when
     * compress reports success. An IOException is logged and the caller still switches to the
     * output path.
     */
    public void convertToJpg(String pngFileName, String outputFileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outHeight = 1024;
        options.outWidth = 640;
        Bitmap origBitmap = BitmapFactory.decodeFile(pngFileName,options);
        try(BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(outputFileName))) {
            if (origBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
                bos.flush();
                origBitmap.recycle();
            }
        }catch(IOException e) {
            LogUtil.LogD("fail to convert png file into jpg");
            e.printStackTrace();
        }
    }

    /**
     * On a null bitmap it logs an inner error, blocks further status handling, sets
     * RESUTL_CODE_PROCESS_PHOTO__ERROR and finishes. Callers must return at once when it gives
     * false.
     */
    private boolean assertBitmap(Bitmap bitmap) {
        if(bitmap == null) {
            AppErrorRecordFacade.getInstance(this).addInnerErrorLog("打印界面解析图片文件出错:", "Inner_Error");
            mStopReceivePrintMsg = true;
            setResult(PhotoPreviewActivity.RESUTL_CODE_PROCESS_PHOTO__ERROR, new Intent());
            finish();
            return false;
        }

        return true;
    }

    /**
     * Turns the picked file into the print source. PNG becomes JPEG, landscape is turned to
     * portrait, the result is stretched to 640×1024, and a 180°-rotated copy is compressed into
     * the thumbnail dir; that path replaces mTargetPhotoFilePath. The unrotated 640×1024 bitmap
     * feeds the preview masks. onCreate checks mStopReceivePrintMsg afterwards to catch a decode
     * failure.
     */
    private void prePhotoProcess() {
// convert png file to jpg file

        String fileExtensionString = mTargetPhotoFilePath.substring(mTargetPhotoFilePath.lastIndexOf(".") + 1);
        // The extension is the text after the last dot, compared case-insensitively, so photo.PNG
        // converts too.
        if(fileExtensionString.equalsIgnoreCase("png")) {
            LogUtil.LogD("convert png file to jpg");
            String jpgFileName = PictureUtils.getPrintedPhotoDir(this) + File.separator + System.currentTimeMillis() +".jpg";
            convertToJpg(mTargetPhotoFilePath, jpgFileName);
            mTargetPhotoFilePath = jpgFileName;
        }

        mAdjustedBitmap = BitmapFactory.decodeFile(mTargetPhotoFilePath);
        if(!assertBitmap(mAdjustedBitmap)) {
            return;
        }

        // 1 模拟打印时的调整
        if (mAdjustedBitmap.getWidth() > mAdjustedBitmap.getHeight()) {
            // Landscape input is turned 90° about its centre; createBitmap recomputes the bounds,
            // so 1280×800 becomes 800×1280.
            Matrix matrix = new Matrix();
            matrix.postRotate(90f, mAdjustedBitmap.getWidth() / 2f, mAdjustedBitmap.getHeight() / 2f);
            mAdjustedBitmap = Bitmap.createBitmap(mAdjustedBitmap, 0, 0, mAdjustedBitmap.getWidth(), mAdjustedBitmap.getHeight(), matrix, true);
            if(!assertBitmap(mAdjustedBitmap)) {
                return;
            }
        }

        // 2 调整比例
        final int height = 1024;
        final int width = 640;

        // Separate x and y factors stretch to exactly 640×1024 without keeping the aspect ratio,
        // e.g. 800×1280 → 0.8 and 0.8, but 1000×1500 → 0.64 and about 0.683.
        float sy = height * 1.f / mAdjustedBitmap.getHeight();
        float sx = width * 1.f / mAdjustedBitmap.getWidth();

        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy, mAdjustedBitmap.getWidth() / 2, mAdjustedBitmap.getHeight() / 2);

        mAdjustedBitmap = Bitmap.createBitmap(mAdjustedBitmap, 0, 0, mAdjustedBitmap.getWidth(), mAdjustedBitmap.getHeight(), matrix, true);
        if(!assertBitmap(mAdjustedBitmap)) {
            return;
        }

        // 3 生成缩略图

        try {
            String savePath = PictureUtils.getSaveEditThumbnailDir(this) + "/" + String.format("%d.jpg", System.currentTimeMillis());
            // For the 640×1024 result the width is below the height, so this branch writes the
            // 180°-rotated copy; the else path writes the bitmap unrotated.
            if(mAdjustedBitmap.getWidth() < mAdjustedBitmap.getHeight()) {
                Matrix matrix2 = new Matrix();
                matrix2.postRotate(180f, mAdjustedBitmap.getWidth() / 2f, mAdjustedBitmap.getHeight() / 2f);
                mAdjustedBitmapMatrix = Bitmap.createBitmap(mAdjustedBitmap, 0, 0, mAdjustedBitmap.getWidth(), mAdjustedBitmap.getHeight(), matrix2, true);
                if(!assertBitmap(mAdjustedBitmap)) {
                    return;
                }

                // From here on mTargetPhotoFilePath names the compressed file that
                // startPrintProcess prints and the report's file_type reads. An IOException skips
                // the assignment and keeps the earlier path.
                mTargetPhotoFilePath = PictureUtils.compressAndGenImage(mAdjustedBitmapMatrix, savePath, 200);
            } else {
                mTargetPhotoFilePath = PictureUtils.compressAndGenImage(mAdjustedBitmap, savePath, 200);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The target photo view gets the same size as the masks and a white background under them.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTargetPhoto.getLayoutParams();
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.print_width_photo);
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.print_height_photo);

        mTargetPhoto.setLayoutParams(layoutParams);
        mTargetPhoto.setBackgroundResource(android.R.color.white);

        // 4 为各mask赋初值, 采用元素的预览图, 白色，Cyan，品红，黄色

        initMaskBitmaps(mAdjustedBitmap);
    }

    /**
     * [if device is not connected, the ui layer will not start up]
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a running PrintService the result is set to RESUTL_CODE_NO_PRINTER and finishing
        // starts.
        if (null == PrintService.printService) {
            setResult(PhotoPreviewActivity.RESUTL_CODE_NO_PRINTER, new Intent());
            finish();
        }
        // Snapshot of printer stats that reportPrintInfoToServer falls back on when
        // P2PService.getStats later returns null.
        mPrinterStatus = P2PService.getStats();
        // Keeps the screen on for as long as this activity's window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_print_status);
        mUnbinder = ButterKnife.bind(this);
        sp = getSharedPreferences("Gallanor", Context.MODE_PRIVATE);
        display = getResources().getDisplayMetrics();
        mTargetPhotoFilePath = getIntent().getStringExtra(EXTRA_PRINT_FILE_PATH);
        // The original path is kept aside because prePhotoProcess replaces mTargetPhotoFilePath.
        savePhotoFilePath = mTargetPhotoFilePath;
        Log.e("this is filePath",mTargetPhotoFilePath);
        mDeviceName = getIntent().getStringExtra(EXTRA_PRINTER_DEVICE_NAME);
        // Local copy count that shadows the printNum field, which is a tick counter; defaults to
        // 1.
        int printNum = getIntent().getIntExtra(EXTRA_NUMBER_OF_COPY,1);

        // Must come before printing starts, since status callbacks read the lists it fills.
        initStatusInfo();

        if (!TextUtils.isEmpty(mTargetPhotoFilePath)) {
            prePhotoProcess();
        }

        // prePhotoProcess sets this when decoding failed and the activity is already finishing.
        if(mStopReceivePrintMsg) {
            return;
        }

        // Printing starts only when both a photo path and a device name are present.
        if (!TextUtils.isEmpty(mTargetPhotoFilePath) && !TextUtils.isEmpty(mDeviceName)) {
            startPrintProcess(mTargetPhotoFilePath, printNum);
            mTimeSendPrintJob = System.currentTimeMillis();
        }

        // Print-more resets the tick counters so the dot limits and PrintThread start afresh. It
        // then restores the progress UI and masks and prints one copy of the prepared file again.
        print_status_print_more_btn.setOnClickListener(new NoDoubleClickListener(PrintStatusActivity.this,"TAP_EVENT_HTPrintingVC_printAgain") {
            @Override
            public void onNoDoubleClick(View v) {
                dots = 0;
                dotsLine = 0;
                printGallanor = 0;
                printstatus = 0;
                mBottomGroup.setVisibility(View.VISIBLE);
                mResumeGroup.setVisibility(View.GONE);
                resetMaskStatus();
                startPrintProcess(mTargetPhotoFilePath, 1);
            }
        });
        // Back-to-home passes the thumbnail dir to clearIntermediaFiles, brings HomeActivity to
        // the top with the gotoHome extra, and closes this screen.
        print_status_back_btn.setOnClickListener(new NoDoubleClickListener(PrintStatusActivity.this,"TAP_EVENT_HTPrintingVC_backToHome") {
            @Override
            public void onNoDoubleClick(View v) {
                clearIntermediaFiles();
                Intent intent = new Intent(PrintStatusActivity.this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("gotoHome", 1);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Resumes the job on the first PrintDevice whose name equals mDeviceName; does nothing when
     * none matches.
     */
    private  void resumePrintTask() {
        List<PrintDevice> devices = getPrinters();
        PrintDevice device = null;

        for (PrintDevice printer : devices) {
            if (printer.getDeviceName().equals(mDeviceName)) {
                device = printer;
                break;
            }
        }

        if(device != null) {
            device.resumePrintJob();
        }
    }
    /**
     * Stops the job on the first PrintDevice whose name equals mDeviceName; does nothing when none
     * matches.
     */
    private   void stopPrinterTask() {
        List<PrintDevice> devices = getPrinters();
        PrintDevice device = null;

        for (PrintDevice printer : devices) {
            if (printer.getDeviceName().equals(mDeviceName)) {
                device = printer;
                break;
            }
        }

        if(device != null) {
            device.stopPrintProcess();
        }
    }
    /**
     * Posts one job record built from the saved session values and the current printer stats. It
     * falls back to the snapshot from onCreate, and logs and gives up when both are null. Times go
     * out as whole seconds, e.g. 123456 ms → 123.
     */
    private void reportPrintInfoToServer(String statusMsg) {
        SharedPreferences sp = getSharedPreferences("Gallanor", Context.MODE_PRIVATE);
        String token = sp.getString("GALLANOR_TOKEN", null);
        String gallanorId = sp.getString("GALLANOR_ID", null);
        String unionId = sp.getString("UNION_ID", null);
        // Headers come from the id, union id and token saved in the shared preferences file; a
        // missing key yields null.
        Map<String, String> headers = new GallanorHttpWraper(null).generateRequestHeaderParams(gallanorId, unionId, token);

        JSONObject jsonObject = new JSONObject();
        try {

            PrinterStats printStats = P2PService.getStats();
            if (null == printStats) {
                LogUtil.LogD("report print status used the previous status");
                if (null != mPrinterStatus) {
                    printStats = mPrinterStatus;
                } else {
                    LogUtil.LogD(" P2PService.getStats returns null.");
                    return;
                }
            }

            // Uses serialString when it has text, otherwise serialNumber.
            if (!TextUtils.isEmpty(printStats.serialString)) {
                if (printStats.serialString.length()>0){
                    jsonObject.put("sn", printStats.serialString);
                }else {
                    jsonObject.put("sn", printStats.serialNumber);
                }
            } else {
                jsonObject.put("sn", printStats.serialNumber);
            }
            jsonObject.put("sending_time", mTimeSendPrintJob/1000);
            jsonObject.put("starting_time", mTimeBeginTransfer/1000);
            jsonObject.put("completing_time", mTimeFinishPrint/1000);
            jsonObject.put("platform", "android");
            String statusString = printStats.toString();
            if (!TextUtils.isEmpty(statusString)) {
                int begin = statusString.indexOf("pagesRemaining:") + 1;
                int end = statusString.indexOf("batteryChargeCount:");
                String pages = statusString.substring(begin, end);
                pages = pages.trim();
            }
            jsonObject.put("total_printed", printStats.pagesPrinted);
            jsonObject.put("finish_status", statusMsg);
            jsonObject.put("error_codes", mPrintErrorCodes);
            // Extension of the current target path, which prePhotoProcess may have replaced.
            String fileExtensionString = mTargetPhotoFilePath.substring(mTargetPhotoFilePath.lastIndexOf(".") + 1);
            jsonObject.put("file_type", fileExtensionString);
            jsonObject.put("file_size", mFileSize);
            jsonObject.put("function_used", sp.getString("FUNCTION_MODULE", null));
            jsonObject.put("rendering_time", mTimeRendering);
            // The response is only logged and a failed report is not retried.
            GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(headers, "POST", jsonObject.toString(),
                    "/v1/device/printer/report/job/", new GallanorApiFacade.GallanorRequestCallBack() {
                        @Override
                        public void onFinish(int code, String json) {
                            LogUtil.LogD("code: " + code);
                            LogUtil.LogD("json: " + json);
                            Log.e("this is code",code+"---"+json);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Needs a device whose name matches and a running PrintService; otherwise it finishes with
     * RESUTL_CODE_NO_PRINTER. The colour-boosted file from generatePrintBitmap is copied into the
     * thumbnail dir under a timestamp name with filePath's extension, and that copy is sent.
     * Status comes back through printStatusCallback.
     */
    private void startPrintProcess(String filePath, int printNum) {
        List<PrintDevice> devices = getPrinters();
        PrintDevice device = null;

        for (PrintDevice printer : devices) {
            if (printer.getDeviceName().equals(mDeviceName)) {
                device = printer;
                break;
            }
        }
        if (device != null && null != PrintService.printService) {
            // generate image for printing
            String printFile = generatePrintBitmap(filePath);

            File sourcePrinImage = new File(printFile);

            // copy the print image into the thumbnail dir
            String fileExtensionString = filePath.substring(filePath.lastIndexOf(".") + 1);
            String tempLogFile = String.format("%s/%d.%s",PictureUtils.getSaveEditThumbnailDir(this), System.currentTimeMillis(), fileExtensionString);
            // Size is taken from the boosted file before it is copied.
            mFileSize = sourcePrinImage.length()/1024;
            PictureUtils.copyfile(new File(printFile), new File(tempLogFile), false);

            mTimeSendPrintJob = System.currentTimeMillis();

            device.prepare();
            device.printFile(printNum, tempLogFile, printStatusCallback);
        } else {
            setResult(PhotoPreviewActivity.RESUTL_CODE_NO_PRINTER, new Intent());
            finish();
        }
    }

    private SingleDialog singleDialog;
    private SingleDialog.onPositiveOnclickListener mPositionClickListener;
    /**
     * Ends a timed-out job. The wipe, transfer and paper loops stop, desStr is reported as the
     * finish status, the device is stopped and all jobs purged. A non-cancelable dialog follows,
     * whose button finishes with RESUTL_CODE_PRINTER_ERROR.
     */
    private void showTimeOutDialog(String desStr){
        mAnimationHandler.removeMessages(MSG_DATA_TRANSFER);
        mAnimationHandler.removeMessages(MSG_CLIP_MASK);
        mAnimationHandler.removeMessages(MSG_ADJUST_PAPER);

        mDisconnectedAsJobCleared = true;

        reportPrintInfoToServer(desStr);
        stopPrinterTask();
        PrintService.purgeAllJobs();

        LogUtil.LogD("activity to show alert dialog:" + toString());
        singleDialog = new SingleDialog(PrintStatusActivity.this);
        singleDialog.setCancelable(false);
        singleDialog.setTitle("提示");
        singleDialog.setMessage(desStr);
        mPositionClickListener = new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                singleDialog.dismiss();
                singleDialog = null;
                Intent intent = new Intent();
                setResult(PhotoPreviewActivity.RESUTL_CODE_PRINTER_ERROR, intent);
                finish();
            }
        };
        singleDialog.setPositiveOnclickListener("返回首页", mPositionClickListener);
        // Showing a dialog on a finishing activity can fail, so it is shown only while the
        // activity is still alive.
        if (!isFinishing()) {
            singleDialog.show();
        }
    }
    /**
     * Error path: the watchdog is cancelled first so no timeout follows. The mapped text for
     * statusCode, or a fixed default, is reported; the device is stopped, jobs purged, and a
     * non-cancelable dialog shown.
     */
    private void showAlertDialog(String statusCode) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        String desStr="";
        mDisconnectedAsJobCleared = true;

        if(printingErrorMessage.containsKey(statusCode)){
            desStr = printingErrorMessage.get(statusCode);
        } else{
            desStr = "错误";
        }

        reportPrintInfoToServer(desStr);
        stopPrinterTask();
        PrintService.purgeAllJobs();

        LogUtil.LogD("activity to show alert dialog:" + toString());
        singleDialog = new SingleDialog(PrintStatusActivity.this);
        singleDialog.setCancelable(false);
        singleDialog.setTitle("提示");
        singleDialog.setMessage(desStr);
        mPositionClickListener = new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                singleDialog.dismiss();
                singleDialog = null;
                Intent intent = new Intent();
                setResult(PhotoPreviewActivity.RESUTL_CODE_PRINTER_ERROR, intent);
                finish();
            }
        };
        singleDialog.setPositiveOnclickListener("好的", mPositionClickListener);
        if (!isFinishing()) {
            singleDialog.show();
        }
    }

    /**
     * Created on the UI thread, so every loop and view change runs there; aminiateDots sees each
     * message first, then this handler runs the wipe, the resume-group swap and transfer levels.
     */
    private Handler mAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            aminiateDots(msg.what);

            // clip view
            if (msg.what == MSG_CLIP_MASK) {
                // Each 50 ms tick adds 104. After 96 ticks the level is 9984, 16 short of 10000,
                // so tick 97 (10088) snaps it to 10000 and hides the bottom image; one wipe takes
                // about 4.9 s.
                if (mClipLevelForMask < 10000) {
                    mClipLevelForMask += 104;
                    mCurrentMaskDrawable.setLevel(mClipLevelForMask);

                    // Within 12 of full counts as done and is clamped to the ClipDrawable maximum.
                    if (10000 - mClipLevelForMask < 12 ) {
                        mClipLevelForMask = 10000;
                        mCurrentMaskDrawable.setLevel(mClipLevelForMask);
                        mCurrentMaskBottomImgView.setVisibility(View.GONE);
                    } else {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCurrentMaskBottomImgView.getLayoutParams();
                        // The bottom image trails the clip edge by 60 px on 720-px-wide displays
                        // and 80 px otherwise, e.g. level 5000 on a 1000-px-high mask gives 500 −
                        // 60 = 440.
                        if(display.widthPixels==720){

                            layoutParams.topMargin = mClipLevelForMask * mCyanMaskView.getHeight() / 10000 - 60;
                        }else{
                            layoutParams.topMargin = mClipLevelForMask * mCyanMaskView.getHeight() / 10000 - 80;
                        }

                        // Near the bottom its height is cut to what remains of the photo so it
                        // stays inside it.
                        if (layoutParams.topMargin + mCurrentMaskBottomImgView.getHeight() >= mCyanMaskView.getHeight()) {
                            layoutParams.height = mTargetPhoto.getHeight() - layoutParams.topMargin;
                        }

                        mCurrentMaskBottomImgView.setLayoutParams(layoutParams);
                    }

                    // Re-posted even after clamping; the next tick sees 10000, removes pending
                    // wipe messages and ends the loop.
                    mAnimationHandler.sendEmptyMessageDelayed(msg.what, 50);
                } else {
                    mAnimationHandler.removeMessages(msg.what);
                }
            } else if (msg.what == MSG_SHOW_RESUME_GROUP) {
                // Two seconds after success (see clearViewStatus) the success group gives way to
                // the resume group.
                mSuccessGroup.setVisibility(View.GONE);
                mResumeGroup.setVisibility(View.VISIBLE);
            } else if (msg.what == MSG_DATA_TRANSFER) {
                // Transfer progress maps percent to level, e.g. 45% → 4500.
                mClipLevelForMask = mDataTransferPercentange * 100;
                mCurrentMaskDrawable.setLevel(mClipLevelForMask);
            }
        }
    } ;

    /**
     * Receives ticks from the background threads. 1 slides the current step's dot up 60 px over
     * 500 ms (steps below 4 only), 2 slides the first dot, and 3 stops the first dot's animation.
     */
    private Handler homeHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -60);
            translate.setDuration(500);
            translate.setInterpolator(new LinearInterpolator());
            translate.setFillBefore(true);

            switch (msg.what) {
                case 1:
                    if (mCurrentPrintColorStep < 4) {
                        RelativeLayout relativeLayout = (RelativeLayout) mInidictatorGroup.getChildAt(mCurrentPrintColorStep);
                        relativeLayout.getChildAt(0).startAnimation(translate);
                    }
                    break;
                case 2:
                    RelativeLayout relativeLayout = (RelativeLayout) mInidictatorGroup.getChildAt(0);
                    relativeLayout.getChildAt(0).startAnimation(translate);
                    break;
                case 3:
                    relativeLayout = (RelativeLayout) mInidictatorGroup.getChildAt(0);
                    relativeLayout.getChildAt(0).clearAnimation();
                    break;
            }
        }
    };

    /**
     * Posts 1 every 500 ms until printGallanor reaches 39 or status handling stops. homeHandle is checked because onDestroy
     * clears it.
     */
    class PrintThread extends  Thread{
        @Override
        public void run() {
            while (!mStopReceivePrintMsg) {
                try {
                    Thread.sleep(500);
                    //向主线程发出
                    if(null!=homeHandle) homeHandle.sendEmptyMessage(1);
                    // Exact match; 39 is reached after 390 wipe ticks, four layers of about 97
                    // ticks each.
                    if (printGallanor==39) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of 1001 for request 1001 stops the device job and closes this screen.
        if (requestCode == 1001 && resultCode == 1001) {
            stopPrinterTask();
            finish();
        }
    }

    /**
     * Opens the album list with From_Album set, clearing screens above it, and closes this one.
     */
    @OnClick(R.id.print_page_button_second_photo)
    public void printAnotherPhoto() {
        Intent intent = new Intent(PrintStatusActivity.this, AlbumListActivity.class);
        intent.putExtra("From_Album",true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Tears down so stray callbacks and threads can exit. Counters are reset, bitmaps recycled,
     * the callback nulled and mStopReceivePrintMsg raised for PrintThread and the status path.
     * Each handler is cleared and nulled so background posts hit their null checks, views are
     * unbound and the watchdog cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.LogD("destroy activity:" + this);
        printGallanor = 0;
        printstatus = 0;
        if (null != mYellowMaskBitmap && !mYellowMaskBitmap.isRecycled()) {
            mYellowMaskBitmap.recycle();
        }
        if (null != mMegantaMaskBitmap && !mMegantaMaskBitmap.isRecycled()) {
            mMegantaMaskBitmap.recycle();
        }
        if (null != mAdjustedBitmap && !mAdjustedBitmap.isRecycled()) {
            mAdjustedBitmap.recycle();
        }
        if (null != mPrintBitmap && !mPrintBitmap.isRecycled()) {
            mPrintBitmap.recycle();
        }
        printStatusCallback = null;
        mStopReceivePrintMsg = true;
        if(homeHandle != null){
            homeHandle.removeCallbacksAndMessages(null);
        }
        homeHandle = null;
        if(mAnimationHandler != null){
            mAnimationHandler.removeCallbacksAndMessages(null);
        }
        mAnimationHandler = null;
        if(logHandler != null){
            logHandler.removeCallbacksAndMessages(null);
        }
        logHandler = null;
        mPositionClickListener = null;
        if(null != mUnbinder) {
            mUnbinder.unbind();
        }
        mUnbinder = null;
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    private void clearIntermediaFiles() {
        // Hands the edit-thumbnail dir, where this screen writes its print copies and thumbnails,
        // to PictureUtils.deleteThumbFile.
        PictureUtils.deleteThumbFile(PictureUtils.getSaveEditThumbnailDir(this),null);
    }

    /**
     * Returns every layer to level 0 with its bottom image hidden and moved back to the top, and
     * hides the white mask, ready for print-more. mCurrentMaskDrawable and
     * mCurrentMaskBottomImgView are left on the last layer until the next step code sets them.
     */
    private void resetMaskStatus() {
        mWhiteMaskView.setVisibility(View.INVISIBLE);

        for(int i = 0, size = mMaskGroup.getChildCount(); i < size; i++) {
            final FrameLayout childAt = (FrameLayout) mMaskGroup.getChildAt(i);
            mCurrentMaskBottomImgView = (ImageView) childAt.getChildAt(1);
            mCurrentMaskBottomImgView.setVisibility(View.INVISIBLE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCurrentMaskBottomImgView.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.width = mCyanMaskView.getWidth();
            mCurrentMaskBottomImgView.setLayoutParams(layoutParams);

            ImageView bottomClipImg = (ImageView) childAt.getChildAt(0);
            mCurrentMaskDrawable = (ClipDrawable) bottomClipImg.getDrawable();
            mCurrentMaskDrawable.setLevel(0);
        }
    }

    /**
     * Success UI: hides the progress area, shows the success group and schedules
     * MSG_SHOW_RESUME_GROUP in 2 s.
     */
    void clearViewStatus(){
        mDisconnectedAsJobCleared = true;
        mBottomGroup.setVisibility(View.GONE);

        mSuccessGroup.setVisibility(View.VISIBLE);

        mAnimationHandler.sendEmptyMessageDelayed(MSG_SHOW_RESUME_GROUP, 2000);
    }

    @Override
    public void onBackPressed() {
        LogUtil.LogD("back pressed");
        // Back only dismisses an open dialog; super is never called, so back can't leave this
        // screen.
        if (null != singleDialog && singleDialog.isShowing()) {
            singleDialog.dismiss();
            singleDialog = null;
        } else {
        // do nothing for press back button
        }
    }

    /**
     * Gets the phone identifier before the usage upload. On API 23+ a missing READ_PHONE_STATE
     * grant is requested and handled in onRequestPermissionsResult; older versions read it
     * directly. Granting and refusing both end in MESSAGE_CODE.
     */
    private void requestPermission() {
        //版本号大于等于23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //检查权限
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                //电话权限已申请
                iMei = PhoneimeiId.getIMEI(this);
                logHandler.sendEmptyMessage(MESSAGE_CODE);
            } else {
                //申请电话权限
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST_CALL_PHONE);
            }
        } else {
            iMei = PhoneimeiId.getIMEI(this);;
            logHandler.sendEmptyMessage(MESSAGE_CODE);
        }
    }
    /**
     * Uploads usage records. An empty identifier falls back to the one saved before, and a fresh
     * one is saved for next time. Nothing is sent without records; on response code 0 the sent
     * records are removed and the list reloaded.
     */
    Handler logHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MESSAGE_CODE){

                SharedPreferences  sp = getSharedPreferences("HISCENE_SP", Context.MODE_PRIVATE);
                if(TextUtils.isEmpty(iMei)){
                    iMei = sp.getString("GALLANOR_SP_UDID","");
                }else{
                    // commit writes synchronously, on the thread running this handler.
                    sp.edit().putString("GALLANOR_SP_UDID",iMei).commit();
                }

                final LogListUsgaes listUsgaes = new LogListUsgaes();
                listUsgaes.app = "xprint";
                listUsgaes.platform = "android";
                listUsgaes.app_version = "1.1.30";
                listUsgaes.identifier = iMei;
                listUsgaes.usages = LogMessageList.getBoundPrinterRecords();
                  Gson gson = new Gson();
                  if(listUsgaes.usages.size() != 0) {
                      String message = gson.toJson(listUsgaes);
                      Log.e("thia is message", message);
                      GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "POST", message
                              , "/v1/bd/app_usages/bulk/", new GallanorApiFacade.GallanorRequestCallBack() {
                                  @Override
                                  public void onFinish(int code, String json) {

                                      if (code == 0) {
                                          Log.e("thia is success", "成功");
                                          LogMessageList.removeAllLogRecord(listUsgaes.usages, PrintStatusActivity.this);
                                          LogMessageList.loadAllLogMessages(getApplicationContext());
                                      }
                                  }
                              });
                  }

            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as on a cancelled request, posts nothing. A denial still uploads,
        // with iMei cleared so logHandler falls back to the saved identifier.
        if (requestCode == REQUEST_CALL_PHONE && grantResults.length > 0){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //用户允许获取
                iMei = PhoneimeiId.getIMEI(this);
                logHandler.sendEmptyMessage(MESSAGE_CODE);

            }else {
                iMei="";
                logHandler.sendEmptyMessage(MESSAGE_CODE);
                //用户禁止
            }
        }
    }

    /**
     * Posts 2 every 500 ms to slide the first dot until it sees stopanimation set by a wipe tick.
     * It then clears the flag and posts 3 to stop that dot's animation.
     */
    class PrintWhiteThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(500);
                    //向主线程发出
                    if (null != homeHandle) homeHandle.sendEmptyMessage(2);
                    if (stopanimation == true) {
                        stopanimation = false;
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (null != homeHandle) homeHandle.sendEmptyMessage(3);
        }
    }

    /**
     * Decodes the file, adds 5 to red, 20 to green and 15 to blue, capped at 255, forces full
     * alpha, and saves the result to the thumbnail dir, returning its path. E.g. (250,240,100) →
     * (255,255,115).
     */
    private  String generatePrintBitmap(String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        int picw = bitmap.getWidth();
        int pich = bitmap.getHeight();
        mPrintBitmap = Bitmap.createBitmap(picw, pich, Bitmap.Config.ARGB_8888);

        int[] pix = new int[picw * pich];
        LogUtil.LogD("magenta width:" + picw + " height" + pich);
        bitmap.getPixels(pix, 0, picw, 0, 0, picw, pich);

        for (int y = 0; y < pich; y++) {
            for (int x = 0; x < picw; x++) {
                int index = y * picw + x;
                int sr= Color.red(pix[index]);
                int sg= Color.green(pix[index]);
                int sb= Color.blue(pix[index]);
                int dr= Math.min(sr + 5, 255);
                int dg= Math.min(sg + 20, 255);
                int db= Math.min(sb + 15, 255);
                int dst= Color.argb(255, dr, dg, db);
                pix[index] = dst;
            }
        }

        mPrintBitmap.setPixels(pix, 0, picw, 0, 0, picw, pich);
        return PictureUtils.saveImageToSD(mPrintBitmap, PictureUtils.getSaveEditThumbnailDir(this));
    }

    /**
     * Watchdog run on the Timer thread: it cancels itself and, if the handler still exists, queues
     * MSG_OVER_TIME at uptime 0 so the timeout dialog opens on the UI thread.
     */
    class MyTask extends TimerTask{
        @Override
        public void run() {
            cancel();
            if(mAnimationHandler != null){
                mAnimationHandler.sendEmptyMessageAtTime(MSG_OVER_TIME, 0);
            }
        }
    }

    /**
     * Watchdog timer; replaced on each setTimeoutSize and cancelled on success, error and destroy.
     */
    private Timer timer ;
    /**
     * ButterKnife binding, released in onDestroy.
     */
    private Unbinder mUnbinder;
}
