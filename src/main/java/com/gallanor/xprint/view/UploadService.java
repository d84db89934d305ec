/*
 * Downloads an APK through the system DownloadManager into the sdPaths folder, reports progress,
 * and may launch the installer. onStartCommand reads the URL and file name extras, creates the
 * folder and checks that the system downloads provider is enabled; if it is not, it broadcasts an
 * error and stops, otherwise downLoad enqueues the request and registers a content observer and a
 * completion receiver. The observer turns byte counts into the shared progress field and posts to
 * mHandler, which saves a percent in the application object and broadcasts the fraction. On
 * success or failure checkDownloadStatus records the result and stops the service, and on success
 * it may start installation; onDestroy unregisters both listeners.
 */
package com.gallanor.xprint.view;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.gallanor.printer.util.PictureUtils;

import java.io.File;
import java.util.List;

public class UploadService extends Service {
    /**
     * Action of the progress broadcast sent by mHandler, carrying the fraction done as the float
     * extra "data".
     */
    public static final String action = "action.activity";
    /**
     * Action of the broadcast sent when the downloads provider is disabled; its UPLOADHOME extra
     * is set to ERRORUPLOADSTRING.
     */
    public static final String ServiceAction = "action.service";
    public static final String ERRORUPLOADSTRING = "errorUpload";
    public static final String UPLOADHOME = "UploadHome";
    private CinnamonApplication cinnamonApplication;
    private static final int PERMISSIONCODE = 101;
    private static final int DOWNLOAD_FINISH = 2;//下载完成
    private DownloadManager downloadManager;
    private DownloadObserver downloadObserver;
    private long mTaskId;
    /**
     * Fraction done, from 0 to 1, written in DownloadObserver.onChange and read by mHandler; both
     * run on mHandler's thread because the observer is built with that handler.
     */
    private float progress = 0;
    /**
     * Target folder for the APK; created in onStartCommand if missing and joined with apkname in
     * both downLoad and instalApk.
     */
    String sdPaths = PictureUtils.CINNAMON_APK;
    private String apkname;
    private String mSavePath;
    private int maxItem = 0;
    private String uploadappUrl;
    /**
     * Keeps the completion receiver from being registered twice if onStartCommand runs again, and
     * tells onDestroy whether to unregister it.
     */
    private boolean mReceiverTag = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        cinnamonApplication = (CinnamonApplication) getApplication();
        // Both extras are needed: uploadappUrl is parsed as the download URI and apkname becomes
        // the file name inside sdPaths.
        uploadappUrl = intent.getStringExtra("uploadappUrl");
        apkname = intent.getStringExtra("apkname");
        //下载路径
        File file = new File(sdPaths);
        //文件夹是否已经存在
        if (!file.exists()) {
            file.mkdirs();
        }
        // 检查系统的 dm 是否已被禁用，被禁用时下载将无法开展
        PackageManager pckMan = getPackageManager();
        // Any of the three disabled states below means an enqueued request would never run, so the
        // service reports an error instead.
        int state = pckMan.getApplicationEnabledSetting("com.android.providers.downloads");
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            Intent intents = new Intent(UploadService.ServiceAction);
            intents.putExtra(UploadService.UPLOADHOME, UploadService.ERRORUPLOADSTRING);
            sendBroadcast(intents);
            // Nothing was enqueued or registered on this path, so onDestroy finds mReceiverTag
            // false and downloadObserver null.
            stopSelf();
        } else {
            downLoad();
        }
        return 3;
    }

    private void downLoad() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uploadappUrl));
        // From Android 10 on, setDestinationInExternalPublicDir("/gallanor/xprint/CinnamonAPK", ..)
        // throws (not a standard directory); the same file is named directly.
        request.setDestinationUri(Uri.fromFile(new File(sdPaths, apkname)));
        request.setAllowedOverRoaming(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is kept in mTaskId; both the status query and the observer filter on it
        // so only this download is read.
        mTaskId = downloadManager.enqueue(request);
        // observer download change
        downloadObserver = new DownloadObserver(mHandler, this, mTaskId);
        // register broadcast download finish listener
        if (!mReceiverTag) {
            mReceiverTag = true;
            registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        // notifyForDescendants is true, so changes under any child URI of the downloads provider
        // trigger onChange; the observer's id filter narrows the read to this task.
        getContentResolver().registerContentObserver(Uri.parse("content://downloads/"), true, downloadObserver);

    }

    /**
     * 检查下载状态
     */
    private void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mTaskId);//筛选下载任务，传入任务ID，可变参数
        Cursor c = downloadManager.query(query);
        // If no row matches the id, no case runs and the cursor is simply closed below.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    Log.e("this is load","下载暂停");
                    break;
                case DownloadManager.STATUS_PENDING:
                    Log.e("this is load","下载延迟");
                    break;
                case DownloadManager.STATUS_RUNNING:
                    //正在下载，不做任何事情
                    Log.e("this is load","正在下载");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    //完成
                    Log.e("this is load","下载完成");
                    // Success and failure both set the finish flag to 1, but only success stores
                    // apkname, so the flag alone does not show whether the file exists.
                    cinnamonApplication.setUrlString(apkname);
                    cinnamonApplication.setAppUpdtefinish(1);

                    // Installs at once only when the top activity's simple name is one of these
                    // three screens; otherwise the APK stays in sdPaths and the service still
                    // stops.
                    if ((isCurrentActivityVisible().equals(HomeUpdateAppActivity.class.getSimpleName())) || (isCurrentActivityVisible().equals(HomeActivity.class.getSimpleName()))|| (isCurrentActivityVisible().equals(UpdateAppActivity.class.getSimpleName()))) {
                        instalApk();
                    }
                    // Closed before stopSelf; the isClosed check below keeps these paths from
                    // closing it a second time.
                    c.close();
                    stopSelf();
                    break;
                case DownloadManager.STATUS_FAILED:
                    Log.e("this is load","下载失败");
                    cinnamonApplication.setAppUpdtefinish(1);
                    c.close();
                    stopSelf();
                    break;
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
    }

    //得到当前应用程序的顶层activity类的名称
    protected String isCurrentActivityVisible() {

        // Returns the simple class name of the top activity, e.g.
        // "com.gallanor.xprint.view.HomeActivity" becomes "HomeActivity", or an empty string when
        // no task info comes back.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);

        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {

            String cmpNameTemp = (runningTaskInfos.get(0).topActivity).getClassName();
            if (null != cmpNameTemp) {
                // A name with no dot gives lastIndexOf -1, so the substring starts at 0 and the
                // whole name is returned.
                return cmpNameTemp.substring(cmpNameTemp.lastIndexOf(".") + 1);
            } else {
                return "";
            }
        }

        return "";

    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        // One Intent is reused for every progress broadcast, with its "data" extra overwritten
        // each time.
        Intent intent = new Intent(action);

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 100 is the only code handled; DownloadObserver posts it after each progress update.
            if (msg.what == 100) {
                Log.e("this is handle", progress + "");
                // Stores a whole percent: 0.457 times 100 is 45.7, and the int cast truncates it
                // to 45.
                cinnamonApplication.setDown_load((int) (progress * 100));
                intent.putExtra("data", progress);
                sendBroadcast(intent);
            }
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only the completion action, so this runs for any finished download;
            // checkDownloadStatus queries by mTaskId, so only this task's status is acted on.
            checkDownloadStatus();
        }
    };

    class DownloadObserver extends ContentObserver {
        private Handler nHandler;
        private DownloadManager mDownloadManager;
        private Context mContext;
        private DownloadManager.Query query;
        private Cursor cursor;
        /**
         * Cleared once the row shows success; after that onChange only closes its cursor.
         */
        private boolean downloading = true;
        private boolean cursorloading;
        private float progressfloat;

        @SuppressLint("NewApi")
        public DownloadObserver(Handler h, Context context, long mId) {
            super(h);
            nHandler = h;
            mContext = context;
            mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            query = new DownloadManager.Query().setFilterById(mId);

        }

        @SuppressLint("NewApi")
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            cursor = mDownloadManager.query(query);
            if (null == cursor) {
                stopSelf();
                return;
            }
            // No row for the id closes the cursor and stops the service.
            cursorloading = cursor.moveToFirst();
            if (cursorloading) {
                Log.e("this is cursorloading", cursor.getCount() + "---");
                if (downloading) {
                    if (cursor.getCount() > 0) {
                        int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // Skipped while either count is zero, which avoids dividing by zero; e.g.
                        // 2,500,000 of 10,000,000 bytes gives 0.25, and the handler then stores
                        // 25.
                        if (bytes_downloaded != 0 && bytes_total != 0) {
                            progress = (float) bytes_downloaded / (float) bytes_total;
                            mHandler.sendEmptyMessage(100);
                        }
                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            downloading = false;
                        }
                    }
                    cursor.close();
                } else {
                    cursor.close();
                }
            } else {
                cursor.close();
                stopSelf();
            }
        }
    }

    //安装APK
    private void instalApk() {
        Log.e("this is visible", "this is visible2222");
        // Same path the download wrote to; a missing file ends the install with only a log line.
        File file = new File(sdPaths, apkname);
        if (!file.exists()) {
            Log.e("this is visible", "this is visible2222");
            return;
        }
        Log.e("this is visible", "this is visible1111");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android 7 on, a file URI cannot be passed to another app, so the file is shared
        // through this FileProvider authority with read permission granted; the authority must
        // match the provider declared for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces all flags, so NEW_TASK is added after it rather than before.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // started from a service, so a new task is needed
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri apkUri = FileProvider.getUriForFile(UploadService.this, "com.gallanor.xprint.fileProvider", file);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only what downLoad registered, so destroying the service after the
        // disabled-provider path does not call unregister on an unregistered receiver.
        if (mReceiverTag) {
            mReceiverTag = false;
            unregisterReceiver(receiver);
        }
        if (downloadObserver != null) {
            getContentResolver().unregisterContentObserver(downloadObserver);
        }
    }

    /**
     * get network available or not
     *
     * @param context context
     * @return true or false
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network info, as when there is no connection, yields false.
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
}
