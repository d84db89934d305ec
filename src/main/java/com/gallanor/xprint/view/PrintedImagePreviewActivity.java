/*
 * Shows one previously printed photo from the local printed-photo records and lets the user
 * reprint it, delete it or, for AR photos, stream its linked video with a timed progress bar.
 * getPrintedImagePreview binds the views, finds the passed record in a freshly loaded list and
 * wires every button. It runs only once write permission is confirmed, either from onCreate or
 * later from the permission and activity-result callbacks. Deletion reloads the list and moves to
 * a neighbouring record, and isdelete makes both back paths return PRINTED_CODE. Video progress
 * comes from a Timer whose task posts to handler, which updates the views on the main thread.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.gallanor.printer.ar.ARFacade;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.ItemPhotoList;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.utils.PrintPhotoList;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.MessageDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.Permissions;
import com.gallanor.xprint.widget.SingleDialog;
import com.drasarex.sdk.utils.DiskCacheManager;
import com.drasarex.sdk.utils.FilePath;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 打印照片预览页面
 */
public class PrintedImagePreviewActivity extends BaseView {
    /**
     * Prefix for the data URI that points the app-details settings screen at this package.
     */
    private static final String PACKAGE_URL_SCHEME = "package:"; // 方案
    /**
     * Result code sent by Intent() once a deletion has happened during this visit, so the caller
     * knows its list changed.
     */
    public static final int PRINTED_CODE = 2018;//删除照片后返回
    /**
     * Intent extra with the starting index, defaulting to -1; it is kept only when the passed
     * photo's URL is not found in the reloaded records.
     */
    public static final String PRINTIMAGEPOSITION = "printimageposition";//上一页传递的数据，用于识别打印图片的位置
    /**
     * Intent extra holding the serialized ItemPhotoList to show; its photoUrl is read right away,
     * so the extra is required.
     */
    public static final String PRINTIMAGEOBJECT = "printimageobject";//上一页传递的数据，用于识别打印图片的对象
    /**
     * Message code posted by SeekBarTask once per second to refresh playback progress.
     */
    private static final int SEND_MESSAGE = 100;
    /**
     * Result code from the print screen meaning photo processing failed; onActivityResult answers
     * it with the go-home dialog.
     */
    public static final int RESUTL_CODE_PROCESS_PHOTO__ERROR = 200;//处理异常或错误pop返回到这个页面
    /**
     * Result code from the print screen meaning no printer was available; it restarts the
     * Bluetooth permission and connection prompt.
     */
    public static final int RESUTL_CODE_NO_PRINTER = 300;
    public static final int REQUEST_CODE_PRINT_PHOTO = 1024;
    private RelativeLayout relative_delete;
    private RelativeLayout relative_print;
    private int printImagePosition; // 打印图片位置
    private TextView tittleText;
    private ImageView iv_photo;
    /**
     * Record currently shown; deletePhoto replaces it with a neighbouring record, so anything
     * needing the deleted record's ids must read them before that call.
     */
    private ItemPhotoList itemPhotoList;
    /**
     * Snapshot of PrintPhotoList records, cleared and refilled after every load so its indices
     * match the stored order.
     */
    private List<ItemPhotoList> records;
    private VideoView printed_video;
    /**
     * Title date formats: month-day for photos from the current year, the full date otherwise;
     * sdfyear gives the current year for that comparison.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
    private SimpleDateFormat sdfy = new SimpleDateFormat("yyyy年MM月dd日");
    private SimpleDateFormat sdfyear = new SimpleDateFormat("yyyy");
    /**
     * Type of the shown record, normalized by getTitleType to ar, album or id; deletePrintedPhoto
     * branches on it.
     */
    private String type;
    /**
     * Set once the user confirms a deletion, even if the AR removal later fails; both back paths
     * then return PRINTED_CODE instead of a plain finish.
     */
    private boolean isdelete;
    /**
     * Shared spinner for video loading and AR deletion; the prepared and error callbacks null it
     * after dismissing, so the play handler builds a new one when it is null.
     */
    private LoadingDialog loadingDialog;
    private ImageView edit_video_play;
    private ProgressBar seekbar;
    /**
     * Playback position and total length, both in milliseconds as read from the VideoView.
     */
    private int currentPosition;
    private int duration;
    private TextView tv_start_time;
    private TextView tv_end_time;
    /**
     * Drives SeekBarTask; a cancelled Timer cannot be rescheduled, so each playback gets a new
     * one.
     */
    private Timer timer;
    private RelativeLayout relative_progress;
    private RelativeLayout photo_preview_edit_group;
    private String time;

    /**
     * records starts empty and is filled in getPrintedImagePreview.
     */
    public PrintedImagePreviewActivity() {
        isdelete = false;
        records = new LinkedList<ItemPhotoList>();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printedimagepreview);
        // Without write permission the page stays unbuilt until onActivityResult for request 120
        // or onRequestPermissionsResult for request 110 calls getPrintedImagePreview.
        if (Permissions.getWritePermission(this)) {
            getPrintedImagePreview();
        }

    }

    /**
     * Binds views, resolves which record to show and wires the back, delete, print and play
     * listeners; it can run more than once, each time re-reading the intent and reloading records.
     */
    private void getPrintedImagePreview() {
        tittleText = (TextView) findViewById(R.id.tittle_bar_tittle);
        printed_video = (VideoView) findViewById(R.id.printed_video);
        edit_video_play = (ImageView) findViewById(R.id.edit_video_play);
        seekbar = (ProgressBar) findViewById(R.id.seekBar);
        tv_start_time = (TextView) findViewById(R.id.tv_start_time);
        tv_end_time = (TextView) findViewById(R.id.tv_end_time);
        relative_progress = (RelativeLayout) findViewById(R.id.relative_progress);
        photo_preview_edit_group = (RelativeLayout) findViewById(R.id.photo_preview_edit_group);
        // Fallback index, replaced below when a loaded record has the same photoUrl; with the
        // passed URL matching index 3, printImagePosition becomes 3 whatever the extra said.
        printImagePosition = getIntent().getIntExtra(PRINTIMAGEPOSITION, -1);
        itemPhotoList = (ItemPhotoList) getIntent().getSerializableExtra(PRINTIMAGEOBJECT);
        // Reloads from storage so the search and later deletions work on the current list rather
        // than the caller's copy.
        PrintPhotoList.loadAllPrintedPhoto(PrintedImagePreviewActivity.this);
        records.clear();
        records.addAll(PrintPhotoList.getPrintedPhotoRecords());
        if (records.size() != 0) {
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).photoUrl.equals(itemPhotoList.photoUrl)) {
                    printImagePosition = i;
                    break;
                }
            }
        }
        // Must run after tittleText and edit_video_play are bound, since it writes the title and
        // toggles the play button.
        getTitleType();
        loadingDialog = new LoadingDialog(PrintedImagePreviewActivity.this);
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a deletion the caller gets PRINTED_CODE so it can refresh; otherwise the
                // screen just closes.
                if (isdelete) {
                    Intent();
                } else {
                    finish();
                }

            }
        });
        iv_photo = (ImageView) findViewById(R.id.iv_photo);
        Glide.with(PrintedImagePreviewActivity.this).load(itemPhotoList.photoUrl).into(iv_photo);
        relative_print = (RelativeLayout) findViewById(R.id.relative_print);
        relative_delete = (RelativeLayout) findViewById(R.id.relative_delete);
        relative_delete.setOnClickListener(new NoDoubleClickListener(PrintedImagePreviewActivity.this, "TAP_EVENT_RePrintVC_delete") {
            @Override
            public void onNoDoubleClick(View v) {
                deletePrintedPhoto();
            }
        });
        relative_print.setOnClickListener(new NoDoubleClickListener(PrintedImagePreviewActivity.this, "TAP_EVENT_RePrintVC_print") {
            @Override
            public void onNoDoubleClick(View v) {
                // With no known printer the user goes through the Bluetooth permission and
                // settings prompts instead of the print screen.
                if (getPrinters() == null || getPrinters().size() == 0){
                    requestBTRelatedPermission();
                }else {
                    Intent intent = new Intent(PrintedImagePreviewActivity.this, PrintStatusActivity.class);
                    intent.putExtra("PrintFilePath", itemPhotoList.photoUrl);
                    // Prints on the first printer in the list, one copy, with the outcome handled
                    // in onActivityResult under REQUEST_CODE_PRINT_PHOTO.
                    intent.putExtra("PrintDeviceName", getPrinters().get(0).getDeviceName());
                    intent.putExtra("PrintNumber", 1);
                    startActivityForResult(intent,REQUEST_CODE_PRINT_PHOTO);
                }
            }
        });

        edit_video_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video streams from videoUrl, so playback is refused without a network.
                if (!isNetworkAvailable()) {
                    showToast("网络不可用",2);
                } else {
                    // The dialog may have been nulled by an earlier prepared or error callback, in
                    // which case a new one is created.
                    if (loadingDialog != null && !isFinishing()) {
                        loadingDialog.show();
                    } else {
                        loadingDialog = new LoadingDialog(PrintedImagePreviewActivity.this);
                        loadingDialog.show();
                    }
                    // Swaps the still image for the video surface and hides the play button until
                    // playback ends.
                    printed_video.setVisibility(View.VISIBLE);
                    iv_photo.setVisibility(View.GONE);
                    edit_video_play.setVisibility(View.GONE);
                    printed_video.setVideoPath(itemPhotoList.videoUrl);
                    printed_video.start();
                    // Restores the still-image layout when playback ends; the error listener below
                    // returns false, which makes MediaPlayer call this handler after an error too.
                    printed_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // Forces the bar and start label to the full length, since the last
                            // one-second tick can land short of the end; 7500 ms gives progress 7
                            // and label 07.
                            seekbar.setProgress(showIntTime(duration));
                            tv_start_time.setText(ShowTime(duration));
                            relative_progress.setVisibility(View.GONE);
                            photo_preview_edit_group.setVisibility(View.VISIBLE);
                            printed_video.setVisibility(View.GONE);
                            iv_photo.setVisibility(View.VISIBLE);
                            edit_video_play.setVisibility(View.VISIBLE);
                            // Stops further SeekBarTask ticks for this playback.
                            if (timer != null) {
                                timer.cancel();
                            }
                        }
                    });

                    printed_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            Log.e("this is voideo", "video");

                            relative_progress.setVisibility(View.VISIBLE);
                            photo_preview_edit_group.setVisibility(View.GONE);
                            // The length is only known once prepared, so the bar max and end label
                            // are set here; 75000 ms gives max 75 and end label 1:15.
                            duration = printed_video.getDuration();
                            seekbar.setMax(showIntTime(duration));
                            tv_end_time.setText(ShowTime(duration));
                            seekbar.setProgress(0);
                            tv_start_time.setText("0");
                            // A previous playback's timer is cancelled and replaced, because
                            // scheduling on a cancelled Timer throws IllegalStateException; the
                            // first tick fires at once, then every 1000 ms.
                            if (timer != null) {
                                timer.purge();
                                timer.cancel();
                                timer = new Timer();
                                timer.scheduleAtFixedRate(new SeekBarTask(), 0, 1000);
                            } else {
                                timer = new Timer();
                                timer.scheduleAtFixedRate(new SeekBarTask(), 0, 1000);
                            }

                            // Nulling the dialog makes the play handler build a fresh one next
                            // time.
                            if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                        }
                    });

                    printed_video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            Log.e("this is mediaPlayer", "bilegou");
                            // Any other combination shows no toast.
                            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                                showToast("网络服务错误",2);
                            } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                                if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                                    showToast("网络文件错误",2);
                                } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                                    showToast("网络超时",2);
                                }
                            }

                            if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            if (timer != null) {
                                timer.cancel();
                            }
                            // Returning false lets MediaPlayer call the completion listener, which
                            // restores the photo view.
                            return false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Created on the main thread with the no-argument constructor, so it runs on the main looper;
     * SeekBarTask posts here from the Timer thread because views may only be touched on the main
     * thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == SEND_MESSAGE) {
                currentPosition = printed_video.getCurrentPosition();
                // Both values run one second ahead of the real position: 4300 ms gives progress 5
                // and label 05, and 59500 ms gives the label 1:00.
                seekbar.setProgress(showIntTime(currentPosition) + 1);
                tv_start_time.setText(ShowTime(currentPosition + 1000));
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the print request and request code 120 are handled here; other results end after
        // super.
        if (requestCode == REQUEST_CODE_PRINT_PHOTO){
            // Processing failure: a non-cancelable dialog whose only button returns to
            // HomeActivity.
            if (resultCode == RESUTL_CODE_PROCESS_PHOTO__ERROR) {
                final SingleDialog singleDialog = new SingleDialog(PrintedImagePreviewActivity.this);
                singleDialog.setCancelable(false);
                singleDialog.setTitle("提示");
                singleDialog.setMessage("处理图片出错，请选择其他照片打印");
                singleDialog.setPositiveOnclickListener("返回首页", new SingleDialog.onPositiveOnclickListener() {
                    @Override
                    public void onPositiveClick() {
                        if (!isFinishing() && singleDialog != null)
                            singleDialog.dismiss();
                        Intent intent = new Intent(PrintedImagePreviewActivity.this, HomeActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and removes
                        // the activities above it; gotoHome is passed as 1.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("gotoHome", 1);
                        startActivity(intent);
                        finish();
                    }
                });
                singleDialog.show();
            }else if ((resultCode == RESUTL_CODE_NO_PRINTER)){
                // Same prompt as when no printer is known before printing.
                requestBTRelatedPermission();
            }
        }else if (requestCode == 120){
            // On return from request 120 write permission is checked again, and the page is built
            // if it is now granted.
            if (Permissions.getWritePermission(PrintedImagePreviewActivity.this)) {
                getPrintedImagePreview();
            }
        }
    }

    /**
     * Asks for confirmation before deleting; AR photos get a warning that AR scanning will no
     * longer show their effect.
     */
    private void deletePrintedPhoto() {
        final MessageDialog messageDialog = new MessageDialog(PrintedImagePreviewActivity.this);
        messageDialog.setTitle("提示");
        if (type.equals("ar")) {
            messageDialog.setMessage("删除AR照片后，AR扫一扫时将无法展示AR效果，您确定要删除这张AR照片吗？");
        } else {
            messageDialog.setMessage("您确定删除这张照片吗？");
        }
        messageDialog.setNegativeOnclickListener("取消", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                if (messageDialog != null && !isFinishing()) {
                    messageDialog.dismiss();
                }
            }
        });

        messageDialog.setPositiveOnclickListener("删除", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                // Set before the outcome is known, so even a failed or offline AR removal makes
                // the back paths return PRINTED_CODE.
                isdelete = true;
                if (type.equals("ar")) {
                    // The AR photo's record and local file are only removed when the remote call
                    // returns code 0. The video removal runs only then, and its result is not
                    // checked.
                    deleteArPhoto();
                } else {
                    // The record must be removed before deletePhoto reloads the list, or the
                    // deleted photo would reappear in it.
                    PrintPhotoList.removePrintedPhotoRecord(itemPhotoList, PrintedImagePreviewActivity.this);
                    deletePhoto();
                }
                // The dialog closes at once; an AR removal continues behind the loading spinner.
                if (messageDialog != null && !isFinishing()) {
                    messageDialog.dismiss();
                }
            }
        });
        if (!isFinishing())
            messageDialog.show();
    }

    /**
     * Deletes the image file, reloads the records and shows the record now at the same index,
     * stepping back one when the last item was removed.
     */
    private void deletePhoto() {
        File file = new File(itemPhotoList.photoUrl);
        if (file.exists()) {
            file.delete();
        }
        PrintPhotoList.loadAllPrintedPhoto(PrintedImagePreviewActivity.this);
        records.clear();
        records.addAll(PrintPhotoList.getPrintedPhotoRecords());
        // With three records viewed at index 2, two remain afterwards and 2 is not below 2, so
        // index 1 is shown; viewing index 0 instead shows the former index 1, now at index 0.
        if (records.size() > 0) {
            if (records.size() > printImagePosition) {
                itemPhotoList = records.get(printImagePosition);
                getTitleType();
                Glide.with(PrintedImagePreviewActivity.this).load(itemPhotoList.photoUrl).into(iv_photo);
            } else {
                printImagePosition = printImagePosition - 1;
                itemPhotoList = records.get(printImagePosition);
                getTitleType();
                Glide.with(PrintedImagePreviewActivity.this).load(itemPhotoList.photoUrl).into(iv_photo);
            }
        } else {
            // No records left: the caller gets PRINTED_CODE and the screen closes.
            Intent();
        }
    }

    /**
     * Sends PRINTED_CODE with an empty intent and finishes; called from both back paths after a
     * deletion and from deletePhoto when the list is empty.
     */
    private void Intent() {
        Intent intent = new Intent();
        setResult(PRINTED_CODE, intent);
        finish();
    }

    /**
     * Removes the AR photo's cloud resources by photoId and, on code 0, cleans up the local
     * record, files and caches.
     */
    private void deleteArPhoto() {
        if (!isNetworkAvailable()) {
            // Offline, only an alert is shown and the record stays as it is.
            showAlerttimeoutDialog();
        } else {
            if (!isFinishing() && loadingDialog != null)
                loadingDialog.show();
            ARFacade.getInstance(PrintedImagePreviewActivity.this).removeArPhotoResources(itemPhotoList.photoId, new ARFacade.ARRequestCallback() {
                @Override
                public void onFinished(int code, JSONObject data) {
                    // The spinner is dismissed whatever the result code.
                    if (loadingDialog != null && !isFinishing())
                        loadingDialog.dismiss();
                    if (code == 0) {
                        PrintPhotoList.removePrintedPhotoRecord(itemPhotoList, PrintedImagePreviewActivity.this);
                        // Must run before deletePhoto, which replaces itemPhotoList with a
                        // neighbouring record and would change which videoId is sent.
                        deleteArVideo();
                        showToast("已将您的AR照片与对应视频从云端删除",2);
                        // deletePhoto may finish the activity when no records remain; the cache
                        // cleanup below still runs, since finish does not stop this callback.
                        deletePhoto();

                        // Local caches, the key file and the temp path are cleared only after the
                        // cloud removal reported success.
                        DiskCacheManager.Instance().clearCache(PrintedImagePreviewActivity.this.getApplicationContext());
                        // remove local tracker cache
                        File keyFile = new File(FilePath.Instance().getKeyPath());
                        if (keyFile != null && keyFile.exists()) {
                            keyFile.delete();
                        }

                        String localPath = FilePath.Instance().getTempPath();
                        // The temp path is checked for emptiness before a File is built from it.
                        if (!TextUtils.isEmpty(localPath)) {
                            File tempPathFile = new File(localPath);
                            if (tempPathFile != null && tempPathFile.exists()) {
                                LogUtil.LogD("remove hiar local cache:" + localPath);
                                tempPathFile.delete();
                            }
                        }

                    } else {
                        showToast("删除照片出错，请稍后再试",2);
                    }
                }
            });
        }
    }

    /**
     * Shown when an AR deletion is attempted offline; it only informs and dismisses.
     */
    private void showAlerttimeoutDialog() {
        final SingleDialog singleDialog = new SingleDialog(PrintedImagePreviewActivity.this);
        singleDialog.setTitle("提示");
        singleDialog.setMessage("未连接网络，请检查网络后再试");
        singleDialog.setPositiveOnclickListener("好的", new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                if (singleDialog != null && !isFinishing()) {
                    singleDialog.dismiss();
                }
            }
        });
        if (!isFinishing())
            singleDialog.show();
    }

    /**
     * Requests removal of the linked video by videoId without acting on the result; it reads
     * itemPhotoList at call time.
     */
    private void deleteArVideo() {
        ARFacade.getInstance(this).removeArVideoResources(itemPhotoList.videoId, new ARFacade.ARRequestCallback() {
            @Override
            public void onFinished(int code, JSONObject data) {

            }
        });
    }

    /**
     * 请求打印机相关权限
     */
    private void requestBTRelatedPermission() {
        // Location permission is checked only above API 21; on 21 and below the connection prompt
        // appears directly.
        if (Build.VERSION.SDK_INT > 21) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showRestartPermisionAfter();
            }else{
                showConfirmDilago();
            }
        }else{
            showConfirmDilago();
        }
    }

    /**
     * Tells the user no printer is connected and offers the system Bluetooth settings screen.
     */
    private void showConfirmDilago(){
        final MessageDialog messageDialog = new MessageDialog(PrintedImagePreviewActivity.this);
        messageDialog.setTitle("提示");
        messageDialog.setMessage("打印机未连接，请查看连接");
        messageDialog.setPositiveOnclickListener("前往设置", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                messageDialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });
        messageDialog.setNegativeOnclickListener("稍后连接", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                messageDialog.dismiss();
            }
        });
        if (!isFinishing())
            messageDialog.show();
    }


    /**
     * 再次授权提示
     */
    private void showRestartPermisionAfter() {
        // Explains why permissions are needed, then requests location and Bluetooth permissions
        // together under REQUEST_CODE_FOR_BT_PERMISSION; the answer arrives in
        // onRequestPermissionsResult.
        final SingleDialog singleDialog = new SingleDialog(PrintedImagePreviewActivity.this);
        singleDialog.setTitle("重要提示");
        singleDialog.setMessage(getResources().getString(R.string.permission_after));
        singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_ok), new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                ActivityCompat.requestPermissions(PrintedImagePreviewActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_ADMIN
                        }, REQUEST_CODE_FOR_BT_PERMISSION);
                singleDialog.dismiss();
            }
        });
        if (!isFinishing())
            singleDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location, decides the outcome; an empty result array, as
        // when the request is interrupted, does nothing.
        if (requestCode == REQUEST_CODE_FOR_BT_PERMISSION) {
            if (grantResults.length != 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showConfirmDilago();
                } else {
                    // A false rationale after a denial means the user chose not to be asked again,
                    // so only the settings route is left; otherwise the flow restarts with the
                    // explanation dialog.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        showRestartPermision();
                    } else {
                        requestBTRelatedPermission();
                    }
                }
            }
        }else if (requestCode == 110){
            if (grantResults.length != 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPrintedImagePreview();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        Permissions.showRestartPermision(this);
                    } else {
                        if (Permissions.getWritePermission(PrintedImagePreviewActivity.this)) {
                            getPrintedImagePreview();
                        }
                    }
                }
            }
        }
    }

    /**
     * 当用户上次拒绝 并勾选了不再询问时提示用户去设置中手动打开
     */
    private void showRestartPermision() {
        final SingleDialog singleDialog = new SingleDialog(PrintedImagePreviewActivity.this);
        singleDialog.setTitle("请打开定位权限");
        singleDialog.setMessage(getResources().getString(R.string.permission_message));
        singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_move), new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                // Opens this app's details page in system settings, where a permission denied with
                // do-not-ask-again can be re-enabled.
                startSystemSettings();
                singleDialog.dismiss();
            }
        });
        if (!isFinishing())
            singleDialog.show();
    }

    /**
     * 启动应用的设置
     */
    private void startSystemSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI makes the settings screen open for this app rather than a general list.
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
        startActivity(intent);
    }

    /**
     * 获取图片类型
     */
    private void getTitleType() {
        // The current year is compared with the record's yuar field: the same year uses the
        // month-day format, while a photo from an earlier year gets the full date.
        long time = System.currentTimeMillis();
        Date data = new Date(time);
        String year = sdfyear.format(data);
        Date date = new Date(itemPhotoList.time);
        String timetext;
        if (Integer.parseInt(year) == itemPhotoList.yuar) {
            timetext = sdf.format(date);
        } else {
            timetext = sdfy.format(date);
        }
        // Hidden first because the view is reused after deletions, and only AR records show the
        // play button.
        edit_video_play.setVisibility(View.GONE);
        type = itemPhotoList.type;
        if (type.equals("ar")) {
            tittleText.setText(timetext + " AR照片");
            edit_video_play.setVisibility(View.VISIBLE);
        } else if (type.equals("album")) {
            tittleText.setText(timetext + " 相册照片");
        } else if (type.equals("id")) {
            tittleText.setText(timetext + " 证件照");
        } else {
            // Unknown types are treated as album, so later type checks see a known value.
            type = "album";
            tittleText.setText(timetext + " 相册照片");
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back follows the same rule as the title-bar back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isdelete) {
                Intent();
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread and drops queued SEND_MESSAGE updates, so nothing touches the
        // views after destruction.
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Converts milliseconds to zero-padded seconds below a minute, and to minutes and seconds from
     * a minute on, so 75000 ms gives "1:15" and 5000 ms gives "05".
     */
    public String ShowTime(int time) {
        time /= 1000;
        int minute = time / 60;
        int hour = minute / 60;
        int second = time % 60;
        minute %= 60;
        // Minutes are not wrapped into hours, so 3600000 ms gives 60:00.
        return time >= 60 ? String.format("%d:%02d", time / 60, second) : String.format("%02d", second);
    }

    /**
     * Returns the total whole seconds as an int, so 75000 ms gives 75. The seek bar max and
     * progress both use this value.
     */
    public int showIntTime(int time) {
        time /= 1000;
        int minute = time / 60;
        int hour = minute / 60;
        int second = time % 60;
        minute %= 60;
        return time;
    }

    /**
     * Runs on the Timer's background thread and only posts SEND_MESSAGE, leaving every view update
     * to handler.
     */
    class SeekBarTask extends TimerTask {

        @Override
        public void run() {
            if (handler != null) {
                handler.sendEmptyMessage(SEND_MESSAGE);
            }
        }
    }
}
