/*
 * Shows the contacts the server reports as shared, lets the user stop sharing with one, and gates
 * the step to ShareGroupPermissionActivity behind READ_CONTACTS. onCreate binds
 * SharePermissionAdapter to shareDatas through getData. On each return to the screen, including
 * from ShareGroupPermissionActivity, onResume clears the lists and getSharePhone reloads them.
 * Stopping a share runs from the adapter switch through itemCancelOnClickListener and
 * cancel_share_phone to a confirm dialog, a PUT request and a reload. The permission path loops
 * through getPermission, an explanation dialog, the system request and onRequestPermissionsResult,
 * falling back to app settings, whose return calls getPermission again.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.utils.ShareData;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.MessageDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.Permissions;
import com.gallanor.xprint.widget.SingleDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the contacts the scan share is given to, and switching one off asks to stop sharing.
 * Tapping share_permission checks READ_CONTACTS, then opens ShareGroupPermissionActivity.
 */
public class SharePermissionActivity extends BaseView implements SharePermissionAdapter.ItemOnClickListener {

    private RelativeLayout share_permission;
    private TextView tv_user;
    private ListView user_list;
    /**
     * The adapter's own list, holding only entries with shared true. getSharePhone appends to it,
     * so it must be cleared before each reload.
     */
    private List<ShareData> shareDatas = new ArrayList<>();
    /**
     * Every entry the server returned, shared or not; this is the list handed to
     * ShareGroupPermissionActivity.
     */
    private List<ShareData> sharefalseDatas = new ArrayList<>();
    private SharePermissionAdapter shareAdapter;

    private static final int PERMISSION_REQUEST_CODE = 220;//系统权限管理页面的参数
    private static final String PACKAGE_URL_SCHEME = "package:";
    public static final int READ_CONTACTS_PERMISSION_CODE = 210;

    /**
     * Request code for the READ_CONTACTS request; onRequestPermissionsResult ignores any other
     * code.
     */
    private static final int READ_PHONE_CODE = 102;

    private LoadingDialog loadingDialog;

    protected @Override
    void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_permission);
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadingDialog = new LoadingDialog(SharePermissionActivity.this);
        share_permission = (RelativeLayout) findViewById(R.id.share_permission);
        tv_user = (TextView) findViewById(R.id.tv_user);
        user_list = (ListView) findViewById(R.id.user_list);
        // getData must run before any getSharePhone call, since the response handler calls
        // shareAdapter.notifyDataSetChanged.
        getData();
        share_permission.setOnClickListener(new NoDoubleClickListener(this,"") {
            @Override
            protected void onNoDoubleClick(View v) {
                getPermission();
            }
        });
    }

    /**
     * Request code for ShareGroupPermissionActivity; onActivityResult does not handle it, and
     * onResume refreshes the list instead.
     */
    private static final int START_INTENT_REQUESTCODE = 230;

    private void getSharePhone(){
        // Shows the loading dialog only while the activity is alive and the dialog is not already
        // up, because showing a dialog on a finishing activity fails.
        if(loadingDialog != null && !loadingDialog.isShowing() && !isDestroyed() && !isFinishing() ) {
            loadingDialog.setMessage("正在加载");
            loadingDialog.show();
        }
        GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "GET", "{}", "/v1/user/hiscene/collection/share/phone/",
                new GallanorApiFacade.GallanorRequestCallBack() {
                    @Override
                    public void onFinish(int code, String result) {
                        if (loadingDialog !=null && loadingDialog.isShowing()  && !isDestroyed() && !isFinishing()){
                            loadingDialog.dismiss();
                        }
                        // Code 0 is success; any other code only shows a network error toast and
                        // leaves both lists as they were.
                        if (code == 0) {
                            try {
                                Log.e("this is json",result);
                                JSONArray jsonArray = new JSONArray(result);
                                // An empty array hides the list and shows the no-contacts text. A
                                // non-empty array whose entries all have shared false keeps the
                                // list visible but empty, and shows that text too.
                                if (jsonArray.length() == 0){
                                    tv_user.setText("暂无有权限的联系人");
                                    user_list.setVisibility(View.GONE);
                                }else {
                                    tv_user.setText("有权限的联系人");
                                    user_list.setVisibility(View.VISIBLE);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        ShareData shareData = new ShareData();
                                        shareData.phone = object.getString("phone");
                                        shareData.nick_name = object.getString("nick_name");
                                        shareData.shared = object.getBoolean("shared");
                                        // Each entry goes into sharefalseDatas, and only shared
                                        // ones also go into shareDatas. Entries A (shared) and B
                                        // (not shared) give shareDatas [A] and sharefalseDatas [A,
                                        // B].
                                        if ( object.getBoolean("shared")){
                                            shareDatas.add(shareData);
                                        }
                                        sharefalseDatas.add(shareData);
                                    }
                                    if (shareDatas == null || shareDatas.size() == 0  ){
                                        tv_user.setText("暂无有权限的联系人");
                                    }
                                    shareAdapter.notifyDataSetChanged();
                                }

                            } catch (JSONException e) {
                                // A malformed response, or an entry missing phone, nick_name or
                                // shared, ends the loop here; entries already added stay and no
                                // redraw happens.
                                e.printStackTrace();
                            }
                        } else {
                            showToast("网络异常，请稍后再试", 2);
                        }
                    }
                });
    }

    private void getPermission(){
        // Below API 23 permissions are granted at install time, so the next screen opens without a
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                showWritePermisionAfter();
            }else {
                IntentShare(true);
            }
        }else {
            IntentShare(true);
        }
    }

    private void showWritePermisionAfter(){
        final SingleDialog singleDialog = new SingleDialog(SharePermissionActivity.this);
        singleDialog.setTitle("提示");
        singleDialog.setMessage(getResources().getString(R.string.share_read_phone_permission_message));
        singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_ok), new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                // The answer comes back to onRequestPermissionsResult under READ_PHONE_CODE.
                ActivityCompat.requestPermissions(SharePermissionActivity.this, Permissions.PERMISSION_READ_CONTATS, READ_PHONE_CODE);
                singleDialog.dismiss();
            }
        });
        if (!isFinishing()){
            singleDialog.show();
        }
    }

    /**
     * Every call path here passes true as the status extra. The list is cast to Serializable so it
     * can travel in the intent.
     */
    private void IntentShare(boolean readPhonreStatus){
        Intent intent = new Intent(this , ShareGroupPermissionActivity.class);
        intent.putExtra("status",readPhonreStatus);
        intent.putExtra("sharefalseDatas",(Serializable) sharefalseDatas);
        startActivityForResult(intent,START_INTENT_REQUESTCODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == READ_PHONE_CODE) {
            // Empty arrays, as when the request is interrupted, leave the screen as it is. The
            // granted state is then read again from the system rather than from grantResults.
            if (permissions.length > 0 && grantResults.length > 0) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    IntentShare(true);
                } else {
                    // After a denial, a false rationale flag means the system will not ask again,
                    // so only the settings page can grant it; otherwise getPermission shows the
                    // explanation and asks again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(SharePermissionActivity.this, permissions[0])) {
                        showRestartPermision();
                    } else {
                        getPermission();
                    }
                }
            }
        }
    }

    private void showRestartPermision(){
        final SingleDialog singleDialog = new SingleDialog(SharePermissionActivity.this);
        singleDialog.setTitle(getResources().getString(R.string.share_read_phone_title_message));
        singleDialog.setMessage(getResources().getString(R.string.share_read_phone_restart_permission_message));
        singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_move), new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                startSystemSettings();
                singleDialog.dismiss();
            }
        });
        if (!isFinishing()){
            singleDialog.show();
        }
    }
    private void startSystemSettings() {
        // Opens this app's details page in system settings; coming back lands in onActivityResult
        // under PERMISSION_REQUEST_CODE.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse(PACKAGE_URL_SCHEME + getPackageName());
        intent.setData(uri);
        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
    }

    private void getData() {
        // The adapter shares the shareDatas instance, so rows change by clearing or filling that
        // list and then calling notifyDataSetChanged.
        shareAdapter = new SharePermissionAdapter(SharePermissionActivity.this,shareDatas);
        user_list.setAdapter(shareAdapter);
        shareAdapter.setmItemOnClickListener(this);
    }

    @Override
    public void itemOnClickListener(View view, int position) {

    }

    @Override
    public void itemCancelOnClickListener(View view, int position) {
        // position comes from the adapter and indexes shareDatas, the list it displays; the size
        // check stops a lookup on an empty list.
        if (shareDatas.size() != 0) {
            cancel_share_phone(shareDatas.get(position), position);
        }
    }

    private void cancel_share_phone(final ShareData shareData, final int position ){
        try {
            // The request body names the contact by phone and nick_name.
            final JSONObject obj = new JSONObject();
            obj.put("phone", shareData.phone);
            obj.put("nick_name", shareData.nick_name);
            final MessageDialog messageDialog = new MessageDialog(SharePermissionActivity.this);
            messageDialog.setTitle("提示");
            messageDialog.setMessage("确定停止分享给此联系人扫描权限吗？");
            messageDialog.setPositiveOnclickListener("停止分享", new MessageDialog.onPositiveOnclickListener() {
                @Override
                public void onPositiveClick() {
                    GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "PUT", obj.toString(), "/v1/user/hiscene/collection/cancel_share/phone/", new GallanorApiFacade.GallanorRequestCallBack() {
                        @Override
                        public void onFinish(int code, String result) {
                            if (code == 0) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // Only status success triggers the reload, and both lists are
                                    // cleared first because getSharePhone appends to them. A
                                    // missing status key throws and is caught below.
                                    if (jsonObject.getString("status").equals("success")) {
                                        shareDatas.clear();
                                        sharefalseDatas.clear();
                                        getSharePhone();
                                        showSuccessToast("取消成功", 2);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                showToast("网络异常，请稍后再试", 2);
                            }
                        }
                    });
                    // The dialog closes right after the request is sent, without waiting for its
                    // result.
                    if (null != messageDialog) {
                        messageDialog.dismiss();
                    }
                }
            });
            messageDialog.setNegativeOnclickListener("取消", new MessageDialog.onNegativeOnclickListener() {
                @Override
                public void onNegativeClick() {
                    if (null != messageDialog) {
                        // Cancelling sets shared back to true and redraws, which turns the switch
                        // on again, since the adapter leaves it off after a toggle.
                        shareDatas.get(position).shared = true;
                        shareAdapter.notifyDataSetChanged();
                        messageDialog.dismiss();
                    }
                }
            });
            // Shown only while the activity is alive, as with the loading dialog.
            if (messageDialog != null && !isFinishing() && !isDestroyed()) {
                messageDialog.show();
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("this is resultCode",resultCode+"jinleile");
        // Coming back from app settings re-runs the whole permission check, which opens the next
        // screen if READ_CONTACTS is now granted.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            getPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start too. Both lists are emptied and the adapter redrawn before the
        // reload, so getSharePhone's appends do not duplicate rows.
        shareDatas.clear();
        shareAdapter.notifyDataSetChanged();
        sharefalseDatas.clear();
        getSharePhone();
    }

}
