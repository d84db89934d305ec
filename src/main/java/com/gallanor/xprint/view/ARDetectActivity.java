/*
 * Hosts an ARFragment for AR scanning, configured with cloud collection ids read from two
 * preference files. The fragment is added only once camera permission is granted; otherwise a
 * dialog offers the settings screen or exit. When the network is available, a device identifier is
 * read and logHandler uploads the usage records held by LogMessageList as JSON, removing them on
 * success. onDestroy cancels pending messages and queues a back-tap log record.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.utils.LogMessageList;
import com.gallanor.xprint.utils.NotchScreenUtils;
import com.gallanor.xprint.widget.LogListUsgaes;
import com.gallanor.xprint.widget.MessageDialog;
import com.gallanor.xprint.widget.PhoneimeiId;
import com.drasarex.sdk.ARFragment;

public class ARDetectActivity extends BaseView {

    private ARFragment mARFragment;
    /**
     * The what code for the single log-upload message; handleMessage ignores any other code.
     */
    private static final int MESSAGE_CODE = 0x7e2;
    private static final int READ_PHONE_CODE = 0x7c9;

    //请求相机
    private int REQUEST_CAMERA =100;
    String[] PERMISSIONS_CAMERA =
            {
                    Manifest.permission.CAMERA
            };
    /**
     * Written by getPermission and read by logHandler, which may replace an empty value with the
     * saved identifier.
     */
    private String imeiString ="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ar_detect);
        setTopMaginOfTittleBarOnNotchScreen();

        // After recreation the FragmentManager restores the fragment into the container, so it is
        // reused here instead of creating a second one; startARFragment's isAdded check then skips
        // re-adding it.
        Fragment restored = getFragmentManager().findFragmentById(R.id.ar_detect_content_group);
        mARFragment = restored instanceof ARFragment ? (ARFragment) restored : new ARFragment();
        // Configured before being added, whether the fragment is new or restored.
        mARFragment.showBottomMuenu(false);
        mARFragment.setDefaultVideoLooping(true);
        // This one check decides whether the fragment is added now or only after the permission
        // callback.
        int ad = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        SharedPreferences shared = getSharedPreferences("HISCENE_SP", MODE_PRIVATE);
        String mCollectionId = shared.getString("SELCTED_COLLECTION_ID", null);
        SharedPreferences fontdefault = getSharedPreferences("Gallanor", MODE_PRIVATE);
        String collectionId = fontdefault.getString("SELCTED_COLLECTION_ID_ARRAY", null);
        Log.e("this is mCollectionId", String.valueOf(collectionId));
        // The array key in "Gallanor" takes precedence over the single id in HISCENE_SP. When both
        // are empty, no ids are set.
        if (!TextUtils.isEmpty(collectionId)) {
            mARFragment.setCloudCollectionIds(collectionId);
        } else {
            if (!TextUtils.isEmpty(mCollectionId)) {
                mARFragment.setCloudCollectionIds(mCollectionId);
            }
        }
        if(ad!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(ARDetectActivity.this, PERMISSIONS_CAMERA, REQUEST_CAMERA);
        }else {
            startARFragment();
        }
        // Runs whatever the camera permission outcome, so usage upload does not depend on
        // scanning.
        if (isNetworkAvailable()) {
            getPermission();
        }
    }

    /**
     * 检查读取手机状态权限，获取设备标识后上报日志
     */
    private void getPermission() {
        // Below API 23 the id is read directly. On 23 and above without READ_PHONE_STATE, the id
        // is set to "" so the handler falls back to the saved value. This method never requests
        // that permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                imeiString = "";
                logHandler.sendEmptyMessage(MESSAGE_CODE);
            } else {
                imeiString = PhoneimeiId.getIMEI(this);
                if (logHandler != null) {
                    imeiString = PhoneimeiId.getIMEI(this);
                    logHandler.sendEmptyMessage(MESSAGE_CODE);
                }
            }
        } else {
            imeiString = PhoneimeiId.getIMEI(this);
            if (logHandler != null) {
                imeiString =PhoneimeiId.getIMEI(this);
                logHandler.sendEmptyMessage(MESSAGE_CODE);
            }

        }
    }

    /**
     * Created on the main thread in field init, so it runs there. A non-empty identifier is saved
     * as GALLANOR_SP_UDID. An empty one is replaced by the last saved value, which may itself be "".
     */
    Handler logHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_CODE) {
                // Read and written in "HISCENE_SP" under GALLANOR_SP_UDID, so a later launch
                // without permission can still send the last known id.
                SharedPreferences phone_udid = getSharedPreferences("HISCENE_SP", Context.MODE_PRIVATE);
                if (TextUtils.isEmpty(imeiString)) {
                    imeiString = phone_udid.getString("GALLANOR_SP_UDID", "");
                } else {
                    // commit writes synchronously on the main thread.
                    phone_udid.edit().putString("GALLANOR_SP_UDID", imeiString).commit();
                }
                final LogListUsgaes listUsgaes = new LogListUsgaes();
                listUsgaes.app = "xprint";
                listUsgaes.platform = "android";
                listUsgaes.app_version = "1.1.30";
                listUsgaes.identifier = imeiString;
                listUsgaes.usages = LogMessageList.getBoundPrinterRecords();
                // With no buffered records, nothing is sent.
                if (listUsgaes.usages.size() == 0) {
                    return;
                }
                Gson gson = new Gson();
                String message = gson.toJson(listUsgaes);
                Log.e("thia is message", message);
                // The JSON body goes out as a POST to the bulk usage path, with headers from
                // generateHeadParams.
                GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "POST", message, "/v1/bd/app_usages/bulk/", new GallanorApiFacade.GallanorRequestCallBack() {
                    @Override
                    public void onFinish(int code, String responseStr) {
                        // Only code 0 counts as success. Only the exact list sent is removed, and
                        // the records are then reloaded; any other code removes nothing.
                        if (code == 0) {
                            Log.e("thia is success", "成功");
                            LogMessageList.removeAllLogRecord(listUsgaes.usages, ARDetectActivity.this);
                            LogMessageList.loadAllLogMessages(getApplicationContext());
                        }
                    }
                });
            }
        }
    };
    /**
     * The negative button shows a toast and finishes; the positive button opens this app's system
     * details page and leaves the activity open.
     */
    private void showMissingPermissionDialog() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle("系统权限");
        messageDialog.setMessage("缺少开启摄像机的权限，请点击 \"设置\" - \"权限\" 授予应用权限");
        messageDialog.setNegativeOnclickListener("退出", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                showToast("授权失败，不能进行AR扫描", 0);
                finish();
            }
        });
        messageDialog.setPositiveOnclickListener("设置", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.gallanor.xprint"));
                startActivity(i);
            }
        });
        // Skipped while finishing so the dialog is not shown over a closing window.
        if (!isFinishing()) {
            messageDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==REQUEST_CAMERA){
            // An empty result, as when the request is interrupted, neither starts the fragment nor
            // shows the dialog.
            if(grantResults.length > 0){
                boolean isAgain = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isAgain) {
                    startARFragment();
                }else {
                    showMissingPermissionDialog();
                }
            }
        }
    }

    /**
     * Only on notch screens: pads the container by the status bar height and lays the content out
     * under a black status bar, so it is not drawn beneath the notch.
     */
    private void setTopMaginOfTittleBarOnNotchScreen() {
        if(NotchScreenUtils.hasNotchScreen(this)){
            FrameLayout rl = (FrameLayout) findViewById(R.id.ar_detect_content_group);
            int statusBarHeightId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the resource is missing, and in that case nothing is
            // changed.
            if(statusBarHeightId>0)
            {
                int pxHeight = this.getResources().getDimensionPixelSize(statusBarHeightId);
                rl.setPadding(0, pxHeight, 0, 0);//设置该控件所占位置

                //适配过程中可以将View所在容器高度增加状态栏高度，否则，显示区域就会被刘海遮挡而显示在刘海里面。（这里判断是否获取到了状态栏高度，如果获取到了，说明设备有刘海）
                Window window = getWindow();
                //取消透明状态栏和透明导航栏
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                //布局延伸到状态栏，并且保持内容稳定
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                //Android 5.0以上版本，由窗口绘制系统栏背景
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.BLACK);
            }
        }
    }

    private void startARFragment() {

        // Adding a fragment that is already added throws IllegalStateException; this guard covers
        // a restored fragment or a repeated permission result.
        if (mARFragment.isAdded()) {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.ar_detect_content_group, mARFragment);
        // commit is asynchronous, so the fragment is attached on a later main-loop pass.
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // When handleBack returns true the fragment consumed the press and the activity stays;
        // when it returns false, the activity goes back and finishes.
        if (!mARFragment.handleBack()) {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        final LogMessageList.LogList log = new LogMessageList.LogList();
        log.event_id = "TAP_EVENT_HiARSDKVC_back";
        // Stored in seconds; for example, 1500 ms becomes 1.
        log.create_time = System.currentTimeMillis()/1000;
        if (logHandler !=null){
            // Drops every pending message, including an unprocessed upload, so no upload starts
            // after destroy.
            logHandler.removeCallbacksAndMessages(null);
        }
        logHandler =null;

        // Queued after the handler is cleared, so this instance never uploads the record.
        LogMessageList.addLogMessage(log,ARDetectActivity.this);

    }
}
