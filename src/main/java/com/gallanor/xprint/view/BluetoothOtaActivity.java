/*
 * Downloads a firmware file from the URL passed in the launching intent into a folder under the
 * app cache directory, then pushes it to the first connected printer and shows both phases on one
 * progress screen. onCreate reads the extras and builds the target path, then requestPermisstion
 * starts downloadThread once storage permission is held. The thread reports through handler with
 * the DOWNLOADING, DOWNLOAD_FINISH and DOWNLOADINGEXCEPTION messages, and DOWNLOAD_FINISH calls
 * updateFirmware. The device callback's progress statuses drive the percentage, restart a
 * 30-second Timer whose MyTask posts MSG_OVER_TIME, and at 100% lead to updateSuccess, which
 * broadcasts the result and closes the screen. The fields progress, timer, otaError and the two
 * timestamps are shared across the download thread, the timer thread and the handler callbacks.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallanor.printer.device.PrintDevice;
import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.AppErrorRecordFacade;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.utils.PrinterRecord;
import com.calravio.ppvp.P2PService;
import com.calravio.ppvp.PrintController;
import com.calravio.ppvp.PrintJob;
import com.calravio.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothOtaActivity extends BaseView implements View.OnClickListener {
    public static final int BLUETOOTH_FINISH = 1001;
    /**
     * Action of the broadcast sent by updateSuccess, whose "data" extra reports whether the
     * transfer timed out.
     */
    public static final String action = "jason.broadcast.action";
    /**
     * Stays 0 until the result broadcast is sent, then set to 1 so it goes out at most once.
     */
    private int bluetoothItem = 0;
    private TextView tv_chuanshu, tv_num;
    private ProgressBar progressBar;
    private String otaUrl;
    private int REQUEST_READ_EXTERNAL_STORAGE_CODE = 100;
    private int mCheckSum;
    private ImageView iv_image;
    private RelativeLayout relative_top, relative_buttom;
    /**
     * Download fraction from 0 to 1, written by downloadThread and read by handler when it draws
     * DOWNLOADING.
     */
    private float progress ;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        tv_chuanshu = (TextView) findViewById(R.id.tv_chuanshu);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tv_num = (TextView) findViewById(R.id.tv_num);
        relative_top = (RelativeLayout) findViewById(R.id.relative_top);
        relative_buttom = (RelativeLayout) findViewById(R.id.relative_buttom);
        // A missing "checkSum" extra becomes -1, and that value is passed to the device unchanged.
        otaUrl = getIntent().getStringExtra("otaUrl"); // 从页面传过来的url，得到要下载的固件文件
        mCheckSum = getIntent().getIntExtra("checkSum", -1);
        TextView textView = (TextView) findViewById(R.id.tv_down_load);
        textView.setText("正在下载更新");
        dirFilePath = getCacheDir().getAbsolutePath() + File.separator  + "Cinnamon";
        // Local file name is the last path segment of the URL, e.g. "a/b/fw.bin" gives "fw.bin";
        // otaUrl must be non-null here.
        apkUrl = otaUrl.substring(otaUrl.lastIndexOf("/")+1);
        requestPermisstion();
    }



    /**
     * 处理权限请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was cancelled, and the activity then stays open
        // with nothing started. Unlike the already-granted path in requestPermisstion, no network
        // check runs before the download starts.
        if (requestCode == REQUEST_READ_EXTERNAL_STORAGE_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted
                new downloadThread().start();
            } else {
                showToast("固件更新因为没有授权被取消", 2);
                finish();
            }
        }
    }

    /**
     * 检查读取内存权限并弹出权限请求框
     */
    private void requestPermisstion() {
        // When permission is missing, the download waits for onRequestPermissionsResult. When it
        // is already held, a network check runs first, so the thread only starts while a network
        // is reported available.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Show an explanation to the user
                showToast("固件更新需要读写内部存储", 2);
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_EXTERNAL_STORAGE_CODE);
        } else {
            if (!isNetworkAvailable()) {
                showToast("没有可用网络，固件更新过程被取消", 2);
                finish();
                return;
            }
            new downloadThread().start();
        }
    }

    private String dirFilePath = "";
    private String apkUrl = "";
    private boolean cancleUpdate = false;
    private Timer timer;
    /**
     * MSG_TIMEOUT_CALCULATOR, MSG_TRANSFER_HEART_BEAT and MSG_OVER_TIME differ from the download
     * codes 1 to 4, so handler can tell them apart in one switch.
     */
    private final int MSG_TIMEOUT_CALCULATOR = 350;
    private final int MSG_TRANSFER_HEART_BEAT = 450;
    private final int MSG_OVER_TIME = 550;
    private long mTimestampForPreviousCmd = -1;
    private long mCurrentHeartbeatTimestamp = 0;
    /**
     * Longest allowed gap in milliseconds between two heartbeat messages before the transfer is
     * treated as failed.
     */
    private long MAX_TIMEOUT_BEFORE_TRANSER = 35000;

    /**
     * Re-checks every 500 ms. Once 15000 ms have passed since mTimestampForPreviousCmd, it stops
     * its own loop, shows a no-response message and closes the activity 3 seconds later.
     */
    private Handler mTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (System.currentTimeMillis() - mTimestampForPreviousCmd >= 15000) {
                TextView textView1 = (TextView) findViewById(R.id.tv_down_load);
                textView1.setText("打印机长时间未相应，本次固件更新终止");
                mTimeoutHandler.removeMessages(MSG_TIMEOUT_CALCULATOR);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 3000);
            } else {
                mTimeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_CALCULATOR, 500);
            }
        }
    };
    int checkSum = 0;

    /**
     * Runs on the thread that built the activity. It turns messages from the download thread and
     * MyTask into UI changes, because those threads must not touch views.
     */
    Handler handler = new Handler() {
        DecimalFormat df = new DecimalFormat("#.00");

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The heartbeat reposts itself every 35000 ms from updateFirmware onward and stops
                // when the first progress status (code 8) removes it. If a delayed heartbeat finds
                // more than 35000 ms since the last one, the update is failed.
                case MSG_TRANSFER_HEART_BEAT:
                     LogUtil.LogD("received ota heartbeat");
                    long thisHeartbeatTimestamp = System.currentTimeMillis();
                    if ((thisHeartbeatTimestamp - mCurrentHeartbeatTimestamp) > MAX_TIMEOUT_BEFORE_TRANSER) {
                        updateFail("固件升级出错，请重启打印机后再试");
                        return;
                    }
                    mCurrentHeartbeatTimestamp = thisHeartbeatTimestamp;
                    handler.sendEmptyMessageDelayed(MSG_TRANSFER_HEART_BEAT, MAX_TIMEOUT_BEFORE_TRANSER);
                    break;
                case DOWNLOAD_FINISH:
                    // 下载完毕后，开始传输固件
                    tv_chuanshu.setText("传输过程中请不要退出应用");
                    // The path built here matches the apkFile written by downloadThread:
                    // dirFilePath plus the name taken from the URL.
                    updateFirmware(dirFilePath + "/" + apkUrl);
                    break;
                case DOWNLOADING:
                    tv_chuanshu.setText("下载过程中请不要退出应用");
                    // The fraction becomes a whole percent by truncation, e.g. 0.756 shows "75%".
                    tv_num.setText((int) (progress * 100) + "%");
                    progressBar.setProgress((int) (progress * 100));
                    break;
                case DOWNLOADINGEXCEPTION:
                    TextView textView1 = (TextView) findViewById(R.id.tv_down_load);
                    tv_num.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    tv_chuanshu.setVisibility(View.GONE);
                    TextView tv_queding = (TextView) findViewById(R.id.tv_queding);
                    tv_queding.setVisibility(View.VISIBLE);
                    textView1.setText("下载出错，请稍后再试");
                    tv_queding.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    break;
                // Posted by MyTask after 30 s without progress. Setting otaError makes a later
                // success broadcast report an error, and the confirm button is the only way off
                // this screen.
                case MSG_OVER_TIME:
                    TextView tv_down_load = (TextView) findViewById(R.id.tv_down_load);
                    TextView tv_num = (TextView) findViewById(R.id.tv_num);
                    tv_chuanshu.setText("固件升级出错，请重启打印机后再试");
                    tv_chuanshu.setVisibility(View.VISIBLE);
                    tv_down_load.setVisibility(View.GONE);
                    tv_num.setVisibility(View.GONE);
                    otaError = true;
                    TextView tv_queding2 = (TextView) findViewById(R.id.tv_queding);
                    tv_queding2.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    tv_queding2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    break;

            }
        }
    };

    /**
     * Fires once: it cancels itself and posts MSG_OVER_TIME for immediate delivery, since uptime 0
     * is already in the past. The message goes to handler so the UI work leaves the timer thread.
     */
    class MyTask extends TimerTask {
        @Override
        public void run() {
            this.cancel();
            if (handler != null) {
                handler.sendEmptyMessageAtTime(MSG_OVER_TIME, 0);
            }
        }
    }

    private class downloadThread extends Thread {

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                //判断SD卡是否存在
                Log.e("michael", "download start");
                // If external storage is not mounted, nothing is downloaded and no message is
                // posted, so the screen stays on its initial text.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    URL url = new URL(otaUrl);

                    //创建连接
                    conn = (HttpURLConnection) url.openConnection();
                    // Connect and read each time out after 5 seconds. A stalled read throws
                    // SocketTimeoutException, which ends in DOWNLOADINGEXCEPTION.
                    conn.setReadTimeout(5 * 1000);
                    conn.setConnectTimeout(5 * 1000);
                    conn.setUseCaches(false); // 不允许使用缓存
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type",
                            "application/octet-stream");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.connect();
                    int responseCode = conn.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        //获取文件大小
                        int length = conn.getContentLength();
                        //创建输入流
                        is = conn.getInputStream();

                        File file = new File(dirFilePath);
                        //判断文件目录是否存在
                        if (!file.exists()) {
                            // mkdir creates only the last level, which is enough because the cache
                            // directory itself already exists.
                            file.mkdir();
                        }
                        File apkFile = new File(dirFilePath, apkUrl);
                        fos = new FileOutputStream(apkFile);
                        int count = 0;
                        //缓存
                        byte[] buffer = new byte[1024];
                        //写入到文件中
                        Log.e("michael", "downloading");
                        // Copies in 1024-byte chunks and posts a DOWNLOADING update per chunk.
                        // When read reports end of stream (a value of 0 or less), DOWNLOAD_FINISH
                        // is posted and the loop ends. Setting cancleUpdate stops the copy without
                        // posting either message.
                        while (true) {
                            int numread = is.read(buffer);
                            count += numread;
                            progress = (float) count / length;
                            Log.e("michael", "downloading: " + progress * 100 + "%");
                            //更新进度条
                            handler.sendEmptyMessage(DOWNLOADING);
                            if (numread <= 0) {
                                //下载完成
                                handler.sendEmptyMessage(DOWNLOAD_FINISH);
                                break;
                            }
                            fos.write(buffer, 0, numread);
                            if (cancleUpdate) {
                                break;
                            }
                        }

                        is.close();
                        fos.close();
                    } else {
                        Log.e("Response code", responseCode + "");
                        handler.sendEmptyMessage(DOWNLOADINGEXCEPTION);
                    }
                }
            } catch (ConnectException e) {
                Log.e("this is ConnectPtion", e.toString());
                e.printStackTrace();
                handler.sendEmptyMessage(DOWNLOADINGEXCEPTION);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(DOWNLOADINGEXCEPTION);
            } catch (SocketException e) {
                Log.e("this is SocketException", e.toString());
                e.printStackTrace();
                handler.sendEmptyMessage(DOWNLOADINGEXCEPTION);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(DOWNLOADINGEXCEPTION);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(DOWNLOADINGEXCEPTION);
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(DOWNLOADINGEXCEPTION);
            } catch (Exception e) {
                Log.e("this is exception", e.toString());
                e.printStackTrace();
                handler.sendEmptyMessage(DOWNLOADINGEXCEPTION);
            } finally {
                // Runs after the explicit closes too, so both streams are closed again quietly and
                // the connection is released on every path.
                PictureUtils.closeQuietly(is);
                PictureUtils.closeQuietly(fos);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    private static final int CHECK_UPDATE = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int DOWNLOADING = 3;
    private static final int DOWNLOADINGEXCEPTION = 4;

    /**
     * Set only by the MSG_OVER_TIME case and read when updateSuccess picks the broadcast payload.
     */
    private boolean otaError = false;//记录ota过程中是否出错

    /**
     * 升级过程中返回键不触发
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        // Stops a pending MyTask and drops any queued MSG_OVER_TIME so neither touches views after
        // destroy.
        if (timer != null) {
            timer.cancel();
        }
        handler.removeMessages(MSG_OVER_TIME);
        super.onDestroy();
    }


    /**
     * 固件升级方法
     */
    @Override
    protected void updateFirmware(String filePath) {
        // Without a running PrintService the transfer is not attempted, and only a toast and an
        // error log entry result.
        if(PrintService.printService==null) {
            AppErrorRecordFacade.getInstance(this).addInnerErrorLog("firmware update aborted because PrintService is stoped", "Bt");
            showToast("请确认打印机已开启", 2);
            return;
        }
        // Setting the heartbeat timestamp before sending the first heartbeat makes that first
        // check see a gap near zero, which then schedules the next check 35 s later.
        mCurrentHeartbeatTimestamp = System.currentTimeMillis();
        handler.sendEmptyMessage(MSG_TRANSFER_HEART_BEAT);
        TextView textView1 = (TextView) findViewById(R.id.tv_down_load);
        textView1.setText("正在传输更新");
        int checkSum = mCheckSum;
        // Missing printers or an empty path return quietly, leaving the screen on "transferring".
        if (getPrinters() == null || getPrinters().size() == 0) return;

        if(TextUtils.isEmpty(filePath)){
            LogUtil.LogD("update exit,the file path for firmware file is empty");
            return;
        }

        PrintDevice device = null;
        // Only the first printer in the list receives the firmware.
        device = getPrinters().get(0);
        if(device==null){
            LogUtil.LogD("update exit because of limited battery");
            updateFail("未连上照片打印机");
            return;
        }
        mTimestampForPreviousCmd = System.currentTimeMillis();
        tv_num.setText("0%");
        progressBar.setProgress(0);
        device.updateFirmware(checkSum, filePath, new PrintDevice.PrintStatusCallback() {
            @Override
            public void onStatusChanged(String statusDes, String statusCode) {

                Log.e("this is update", statusDes);
                LogUtil.LogD(String.format("update firmware: statusCode=%s statusDes=%s",statusCode,statusDes));
                // Any status counts as a sign of life and refreshes mTimestampForPreviousCmd, the
                // value mTimeoutHandler compares against.
                mTimestampForPreviousCmd = System.currentTimeMillis();
                // Status "8" carries progress. Its first arrival removes the heartbeat chain, and
                // from then on the 30-second Timer is the watchdog.
                if (statusCode.equals("8")) {
                    if(handler.hasMessages(MSG_TRANSFER_HEART_BEAT)){
                        handler.removeMessages(MSG_TRANSFER_HEART_BEAT);
                    }
                    tv_chuanshu.setVisibility(View.VISIBLE);
                    if (statusDes.contains("(")) {
                        // Takes the text between the last "(" and the last "%", e.g. "sending
                        // (42%)" gives 42. Integer.valueOf throws if that text is not a whole
                        // number.
                        String progerss = statusDes.substring(statusDes.lastIndexOf("(") + 1, statusDes.lastIndexOf("%"));
                        int pro = Integer.valueOf(progerss);
                        Log.e("this is progress", pro + "");
                        // Each progress report replaces the timer with a new 30000 ms MyTask. A
                        // cancelled Timer cannot be rescheduled, so a fresh one is created.
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = new Timer();
                            timer.schedule(new MyTask(), 30000);
                        } else {
                            timer = new Timer();
                            timer.schedule(new MyTask(), 30000);
                        }
                        // At 100% the watchdog is cancelled before updateSuccess, so MSG_OVER_TIME
                        // does not follow a finished transfer.
                        if (pro == 100) {
                            timer.cancel();
                            timer.purge();
                        }
                        if (pro <= 100) {
                            tv_num.setText(pro + "%");
                            progressBar.setProgress(pro);
                            progressBar.invalidate();
                        }
                        if (pro == 100) {
                            updateSuccess();
                        }
                    }
                } else if(statusCode.equals("19_1")){

                } else if(statusCode.equals("4_4_41")){
                    updateFail("打印机电量过低，本次固件更新取消，可在充电后下次更新");
                }else if(statusCode.equals("102")){
                    updateFail("固件升级出错，请重启打印机后再试");
                } else if(statusCode.equals("19_*")) {
                    updateFail("固件升级出错，请重启打印机后再试");
                } else if(statusCode.equals("-1")||statusCode.equals("4_1")){

                }else {
                    // Any other code is checked against the current print job. A missing job, or a
                    // job in PPVP_CMD_STATUS with statusParam1 4 or 5, fails the update, and
                    // anything else is ignored.
                    PrintJob currentJob = PrintService.getCurrentJob();
                    if(currentJob==null){
                        updateFail("固件升级出错，请重启打印机后再试");
                    } else if(currentJob.currentStatus== PrintController.PPVP_CMD_STATUS) {
                        if(currentJob.statusParam1==5
                                ||currentJob.statusParam1==4){
                            updateFail("固件升级出错，请重启打印机后再试");
                        }
                    }
                }
            }
        });

    }

    /**
     * 固件更新失败时更新UI
     */
    private void updateFail(String errMessage) {
        // Stops both watchdogs first so a late heartbeat or MyTask cannot replace the error text.
        // It then logs the error, shows the message and closes after 3 seconds.
        handler.removeMessages(MSG_TRANSFER_HEART_BEAT);
        if (timer != null) {
            timer.cancel();
        }
        AppErrorRecordFacade.getInstance(getApplicationContext()).addNetworkErrorLog(errMessage, "Bt");
        TextView tv_num = (TextView) findViewById(R.id.tv_num);
        tv_num.setVisibility(View.INVISIBLE);
        TextView tv_down_load = (TextView) findViewById(R.id.tv_down_load);
        tv_down_load.setText(errMessage);
        // This local Handler shadows the field but is only used for the delayed finish.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
    }

    /**
     * 固件更新成功时更新UI
     */
    private void updateSuccess() {
        // Waits 12 seconds after 100% before showing completion, then another 3 seconds before
        // broadcasting and finishing, so the screen closes about 15 seconds after the last
        // progress report.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Removes any remaining heartbeat so its 35-second check cannot call updateFail
                // during the wait.
                BluetoothOtaActivity.this.handler.removeMessages(MSG_TRANSFER_HEART_BEAT);
                hasUpdateFirmware = true;
                tv_chuanshu.setVisibility(View.GONE);
                TextView textView = (TextView) findViewById(R.id.tv_down_load);
                textView.setText("固件更新完成，请重启打印机");
                PrinterRecord.getBoundPrinterRecords();
                P2PService.getStats();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The broadcast goes out at most once. Its "data" extra is
                        // "bluetoothError" when MSG_OVER_TIME was seen during the transfer and
                        // "bluetoothFinish" otherwise.
                        if (bluetoothItem == 0) {
                            Intent intent = new Intent(action);
                            if (otaError) {
                                intent.putExtra("data", "bluetoothError");
                            } else {
                                intent.putExtra("data", "bluetoothFinish");
                            }
                            sendBroadcast(intent);
                            bluetoothItem = 1;
                        }
                        finish();
                    }
                }, 3000);
            }
        }, 12000);
    }
}
