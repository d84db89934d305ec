/*
 * Shows an app-update prompt built from intent extras (APK URL, size, version code, release notes)
 * and acts on the user's choice. The optional path either dismisses the prompt or calls updateApp,
 * which sets flags on CinnamonApplication and returns the APK URL to the caller as the
 * BREAK_UPDATE_APP result. In the mandatory path the back key is blocked. There the user starts
 * UploadService, and two receivers are registered: one for progress broadcasts, whose value is
 * stored in data and applied to the UI through broadHandler, and one for connectivity changes.
 * When progress reaches 100% the install button appears, and instalApk launches the system
 * installer only for a same-package APK whose signatures match. onDestroy unregisters whichever
 * receivers were registered.
 */
package com.gallanor.xprint.view;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;

import java.io.File;
import java.util.Arrays;

public class HomeUpdateAppActivity extends BaseView implements View.OnClickListener {
    private static final String UPDATE_APP_APK = "APP_APK_URL";
    private static final String UPDATE_APP_SIZE = "UPDATE_APP_SIZE";
    private static final String UPDATE_APP_CODE = "APP_APK_CODE";
    private static final String UPDATE_APP_CONTENT = "UPDATE_APP_CONTENT";
    private static final String APP_CODE_MUST = "APP_CODE_MUST";
    private static final String APP_UPLOAD_FINISH_STATUS = "APP_UPLOAD_FINISH_STATUS";
    private TextView tv_name, tv_down_load, tv_num, tv_content, tv_clear_update, tv_update, tv_must_update, tv_uoload_size, tv_installation;
    private View view, view_progress;
    private ProgressBar progressBar;
    private String update_app_apk, update_app_code, update_app_size, update_app_content, apkName;
    /**
     * True when the update is mandatory. It switches the button set in onCreate, changes what both
     * optional buttons do in onClick, and blocks the back key.
     */
    private boolean app_code_must = false;
    /**
     * When the caller reports the download as already finished, the install button is shown right
     * away instead of the download button.
     */
    private boolean app_upload_finish_status = false;
    /**
     * Result code that updateApp returns to the calling activity together with the APK URL.
     */
    private static final int BREAK_UPDATE_APP = 1024;
    private CinnamonApplication cinnamonApplication;
    private String mSavePath;
    private static final int DOWNLOADING = 3;
    /**
     * Latest download progress as a fraction, where 1 means complete. For example, 0.995 becomes
     * (int) 99.5 = 99, so the install button appears only once the value reaches 1.0.
     */
    private float data = 0;
    /**
     * Set while broadcastReceiver is registered, so getUploadData registers it only once and
     * onDestroy unregisters it only if it was registered.
     */
    private boolean mReceiverTag = false;
    /**
     * Same guard for mReceiver: getNetWorkStatus registers it only once and onDestroy unregisters
     * it only if it was registered.
     */
    private boolean mReceiverFlag = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_app_update);
        // Downloads are looked for where UploadService puts them. instalApk combines it with apkName.
        mSavePath = PictureUtils.CINNAMON_APK;
        cinnamonApplication = (CinnamonApplication) this.getApplication();
        tv_name = (TextView) this.findViewById(R.id.tv_name);
        tv_down_load = (TextView) this.findViewById(R.id.tv_down_load);
        tv_num = (TextView) this.findViewById(R.id.tv_num);
        tv_content = (TextView) this.findViewById(R.id.tv_content);
        tv_clear_update = (TextView) this.findViewById(R.id.tv_clear_update);
        tv_update = (TextView) this.findViewById(R.id.tv_update);
        tv_must_update = (TextView) this.findViewById(R.id.tv_must_update);
        view = this.findViewById(R.id.view_line);
        view_progress = this.findViewById(R.id.view_progress);
        tv_uoload_size = (TextView) this.findViewById(R.id.tv_uoload_size);
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        tv_installation = (TextView) this.findViewById(R.id.tv_installation);
        update_app_apk = getIntent().getStringExtra(UPDATE_APP_APK);
        update_app_size = getIntent().getStringExtra(UPDATE_APP_SIZE);
        update_app_code = getIntent().getStringExtra(UPDATE_APP_CODE);
        update_app_content = getIntent().getStringExtra(UPDATE_APP_CONTENT);
        app_code_must = getIntent().getBooleanExtra(APP_CODE_MUST, false);
        app_upload_finish_status = getIntent().getBooleanExtra(APP_UPLOAD_FINISH_STATUS, false);
        // The file name is the text after the last slash, so ".../x/app.apk" gives "app.apk". A
        // URL with no slash gives lastIndexOf -1, plus 1 is 0, which yields the whole string. The
        // APP_APK_URL extra must be present.
        apkName = update_app_apk.substring(update_app_apk.lastIndexOf("/") + 1);
        String app_version = null;
        if (!TextUtils.isEmpty(update_app_code)) {
            tv_down_load.setText(update_app_code);
            app_version = "软件更新 V" + update_app_code;
            tv_name.setText(app_version);
        }
        if (!TextUtils.isEmpty(update_app_size)) {
            tv_num.setText(update_app_size + "MB");
        }
        if (!TextUtils.isEmpty(update_app_content)) {
            tv_content.setText(update_app_content);
        } else {
            tv_content.setText("性能优化");
        }
        Log.e("this is app_code_must", "" + app_code_must);
        // Mandatory mode shows only the single download button. Optional mode shows the "later"
        // and "update" pair with the divider between them.
        if (app_code_must) {
            tv_must_update.setVisibility(View.VISIBLE);
            tv_clear_update.setVisibility(View.GONE);
            tv_update.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
        } else {
            tv_must_update.setVisibility(View.GONE);
            tv_clear_update.setVisibility(View.VISIBLE);
            tv_update.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
        }

        if (app_upload_finish_status) {
            tv_must_update.setVisibility(View.GONE);
            tv_installation.setVisibility(View.VISIBLE);
        }

        tv_clear_update.setOnClickListener(this);
        tv_update.setOnClickListener(this);
        tv_must_update.setOnClickListener(this);
        tv_installation.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In mandatory mode this button is visible only after the connectivity receiver has
            // revealed and relabelled it, and it then ends the whole process.
            case R.id.tv_clear_update://remind next time
                if (app_code_must) {
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    ActivityManager activityMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    activityMgr.killBackgroundProcesses(getPackageName());
                } else {
                    // Optional dismissal records flag 1 on the application and closes the prompt.
                    cinnamonApplication.setAppUpdtefinish(1);
                    finish();
                }
                break;
            case R.id.tv_update://upgrade download
                // In mandatory mode this button appears only after loss of connectivity,
                // relabelled to ask the user to check the network, so it opens the system
                // settings.
                if (app_code_must) {
                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                } else {
                    updateApp();
                }
                break;
            case R.id.tv_must_update:
                // Swaps the download button for the progress views, starts the service with the
                // APK URL and file name, and then registers both receivers.
                progressBar.setVisibility(View.VISIBLE);
                tv_uoload_size.setVisibility(View.VISIBLE);
                tv_must_update.setVisibility(View.GONE);
                view_progress.setVisibility(View.VISIBLE);
                Intent intent = new Intent(this, UploadService.class);
                intent.putExtra("uploadappUrl", update_app_apk);
                intent.putExtra("apkname", apkName);
                startService(intent);
                getUploadData();
                getNetWorkStatus();
                break;
            case R.id.tv_installation:
                instalApk(mSavePath, apkName);
                break;
            default:
                break;
        }
    }

    /**
     * Listens for connectivity changes so the mandatory download screen can react when the network
     * drops.
     */
    private void getNetWorkStatus() {
        if (!mReceiverFlag) {
            mReceiverFlag = true;
            IntentFilter networkFilter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mReceiver, networkFilter);
        }
    }

    /**
     * With no connectivity, hides the progress views and shows the exit and check-network buttons.
     * Once connectivity returns it restores the progress views, and it shows the install button
     * again if data had already reached completion.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                progressBar.setVisibility(View.GONE);
                tv_uoload_size.setVisibility(View.GONE);
                tv_must_update.setVisibility(View.GONE);
                view_progress.setVisibility(View.GONE);
                tv_clear_update.setVisibility(View.VISIBLE);
                tv_update.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
                tv_installation.setVisibility(View.GONE);
                tv_clear_update.setText("退出应用");
                tv_update.setText("检查网络连接");
            } else {
                progressBar.setVisibility(View.VISIBLE);
                tv_uoload_size.setVisibility(View.VISIBLE);
                tv_must_update.setVisibility(View.GONE);
                view_progress.setVisibility(View.GONE);
                tv_clear_update.setVisibility(View.GONE);
                tv_update.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                if (((int) (data * 100)) >= 100) {
                    tv_installation.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Marks the download as requested on the application (down_load 1, update-finish 0, download
     * true) and hands the APK URL back to the caller instead of downloading here.
     */
    private void updateApp() {
        cinnamonApplication.setDown_load(1);
        cinnamonApplication.setAppUpdtefinish(0);
        cinnamonApplication.setDownload(true);
        Intent intent = new Intent();
        intent.putExtra(UPDATE_APP_APK, update_app_apk);
        setResult(BREAK_UPDATE_APP, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key in mandatory mode stops the user from leaving the prompt that
        // way.
        if (app_code_must && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Registers the progress receiver for both UploadService actions, at most once per activity
     * instance.
     */
    private void getUploadData() {
        if (!mReceiverTag) {
            mReceiverTag = true;
            IntentFilter filter = new IntentFilter("demo.broadcast.action_uploadapp");
            filter.addAction("action.activity");
            registerReceiver(broadcastReceiver, filter);
        }
    }

    /**
     * Stores the broadcast's "data" fraction, then sends a DOWNLOADING message carrying the action
     * to broadHandler from a short-lived thread.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            data = intent.getFloatExtra("data", 0);
            new Thread() {
                @Override
                public void run() {
                    Message msg = broadHandler.obtainMessage(DOWNLOADING);
                    msg.obj = action;
                    broadHandler.sendMessage(msg);
                }
            }.start();
            Log.e("this is data", (int) (data * 100) + "");
        }
    };

    /**
     * The handler is created with the activity on the main thread, so its view updates run on the
     * UI thread. It reads progress from the shared data field rather than from the message.
     */
    Handler broadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DOWNLOADING:
                    final String action = (String) msg.obj;
                    progressBar.setProgress((int) (data * 100));
                    tv_uoload_size.setText((int) (data * 100) + "%");
                    // At 100% or more it hides the progress container and reveals the install
                    // button.
                    if (((int) (data * 100)) >= 100) {
                        view_progress.setVisibility(View.GONE);
                        tv_installation.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * stop the receivers
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver is unregistered only when its flag shows it was registered, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        if (mReceiverTag) {
            mReceiverTag = false;
            unregisterReceiver(broadcastReceiver);
        }
        if (mReceiverFlag) {
            mReceiverFlag = false;
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Returns silently when the path or name is empty, the file is missing, or hasSameSignature
     * rejects the file. Otherwise it opens the file with the system package installer.
     */
    public void instalApk(String fileSavePath, String fileName) {
        Log.e("this is dianjile", fileSavePath + "--" + fileName);
        if (TextUtils.isEmpty(fileSavePath) || TextUtils.isEmpty(fileName)) {
            return;
        }
        File file = new File(fileSavePath, fileName);
        if (!file.exists()) {
            return;
        }
        if (!hasSameSignature(file)) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {//7.0
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(this, "com.gallanor.xprint.fileProvider", file);
            i.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {//other version
            i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(i);
    }

    /**
     * Accepts the archive only if it parses, has at least one signature, and declares this app's
     * package name.
     */
    private boolean hasSameSignature(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // The archive's signatures must match the installed app's signatures exactly, in the
            // same order, for Arrays.equals to return true.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
