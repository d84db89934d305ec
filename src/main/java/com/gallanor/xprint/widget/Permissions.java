package com.gallanor.xprint.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.gallanor.xprint.R;

/**
 * 权限申请：存储权限的请求码是 110，从系统设置返回的请求码是 120，
 * 调用的界面在 onRequestPermissionsResult / onActivityResult 里按这两个码处理。
 * 每组权限的第一项是回调里 permissions[0] / grantResults[0] 所看的那一项。
 */
public class Permissions {

    private static final int REQUEST_WRITE_STORAGE = 110;
    private static final int REQUEST_SYSTEM_SETTINGS = 120;
    private static final String PACKAGE_URL_SCHEME = "package:";

    public static final String[] PERMISSIONS_WRITE_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    // 拨打客服电话
    public static final String[] PERMISSIONS_PHONE_STORAGE = {
            Manifest.permission.CALL_PHONE};

    // AR 扫描
    public static final String[] PERMISSIONS_CAMERA_STORAGE = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] PERMISSION_READ_PHONE = {
            Manifest.permission.READ_PHONE_STATE};

    // 分享权限：先看手机状态，再读通讯录
    public static final String[] PERMISSION_READ_CONTATS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS};

    /**
     * True if the storage permission is granted. Otherwise the request is sent under code 110 and
     * the caller goes on in onRequestPermissionsResult.
     */
    public static boolean getWritePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, PERMISSIONS_WRITE_STORAGE, REQUEST_WRITE_STORAGE);
        return false;
    }

    /**
     * After a "don't ask again" denial: tells the user and opens the app's settings page. The
     * caller checks again when the result comes back under code 120.
     */
    public static void showRestartPermision(final Activity activity) {
        final SingleDialog singleDialog = new SingleDialog(activity);
        singleDialog.setTitle(activity.getResources().getString(R.string.read_title_message));
        singleDialog.setMessage(activity.getResources().getString(R.string.read_restart_permission_message));
        singleDialog.setPositiveOnclickListener(activity.getResources().getString(R.string.permission_move), new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                //启动系统设置的应用管理详情界面
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse(PACKAGE_URL_SCHEME + activity.getPackageName()));
                activity.startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                singleDialog.dismiss();
            }
        });
        if (!activity.isFinishing()) {
            singleDialog.show();
        }
    }
}
