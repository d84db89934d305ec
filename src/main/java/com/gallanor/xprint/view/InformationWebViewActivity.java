/*
 * Shows one message passed in as a serialized InformationData. Messages of type "note", or without
 * a URL, appear as plain title, time and text; others load their URL in a WebView and get a share
 * button. Opening the screen also sends a request for that message by id. On Android 6.0 and above
 * the share button goes through getPermission, which requires READ_PHONE_STATE and may show an
 * explanation dialog, request the permission or send the user to system settings before getPopup
 * opens the share sheet. A receiver registered in onCreate and removed in onDestroy shows a
 * success toast when a "weixin_action" broadcast arrives.
 */
package com.gallanor.xprint.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.utils.InformationData;
import com.gallanor.xprint.utils.WeiXinShareType;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.Permissions;
import com.gallanor.xprint.widget.SingleDialog;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InformationWebViewActivity extends BaseView{
    private WebView information_webview;
    private ImageView xp_information_back,xp_imformation_share;
    /**
     * Extra key under which the caller puts the whole serialized InformationData, not only its
     * URL.
     */
    public static final String INFORMATION_URL="information_model";
    private InformationData informationData;
    private IWXAPI api;
    private PopupWindow popupShare;
    private RelativeLayout relative_message;
    private TextView tv_time,tv_message_title,tv_content;
    SimpleDateFormat simpleDateFormat=new SimpleDateFormat("MM月dd日  HH:mm");
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_webview);
        // The IWXAPI instance is created and registered with the same app id before any share, and
        // every share action in getPopup uses it.
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
        api.registerApp("WX_APP_ID_PLACEHOLDER");
        information_webview=(WebView)findViewById(R.id.information_webview);
        xp_information_back=(ImageView)findViewById(R.id.xp_information_back);
        xp_imformation_share=(ImageView)findViewById(R.id.xp_imformation_share);
        relative_message=(RelativeLayout)findViewById(R.id.relative_message);
        tv_time=(TextView) findViewById(R.id.tv_time);
        tv_message_title=(TextView) findViewById(R.id.tv_message_title);
        tv_content=(TextView) findViewById(R.id.tv_content);
        // Reads the whole message the list screen put under INFORMATION_URL; the code below
        // assumes it is present.
        informationData=(InformationData) getIntent().getSerializableExtra(INFORMATION_URL);

        // A note never shows the WebView or share button, even if it has a URL; for other types an
        // empty url falls back to the same text panel.
        if (informationData.type.equals("note")){
            xp_imformation_share.setVisibility(View.GONE);
            information_webview.setVisibility(View.GONE);
            relative_message.setVisibility(View.VISIBLE);
        }else{
            if (TextUtils.isEmpty(informationData.url)){
                xp_imformation_share.setVisibility(View.GONE);
                information_webview.setVisibility(View.GONE);
                relative_message.setVisibility(View.VISIBLE);
            }else{
                xp_imformation_share.setVisibility(View.VISIBLE);
                information_webview.setVisibility(View.VISIBLE);
                relative_message.setVisibility(View.GONE);
            }
        }
        // time is in seconds, and null or 0 leaves the layout's default text; e.g. 1500000000 s
        // becomes 1500000000000 ms before formatting.
        if (informationData.time!=null&&informationData.time!=0){
            Date date = new Date(informationData.time * 1000);
            tv_time.setText(simpleDateFormat.format(date));
        }
        // An empty title or content leaves that TextView as the layout defines it.
        if (!TextUtils.isEmpty(informationData.title)){
            tv_message_title.setText(informationData.title);
        }
        if (!TextUtils.isEmpty(informationData.content)){
            tv_content.setText(informationData.content);
        }
        xp_information_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        xp_imformation_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPermission();
            }
        });
        // A wide viewport with overview mode shows wide pages zoomed out to fit, and zoom is
        // enabled so the user can enlarge them.
        information_webview.getSettings().setJavaScriptEnabled(true);
        information_webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        information_webview.getSettings().setLoadWithOverviewMode(true);
        information_webview.getSettings().setSupportZoom(true);
        information_webview.getSettings().setUseWideViewPort(true);
        information_webview.getSettings().setBuiltInZoomControls(true);
        information_webview.loadUrl(informationData.url);
        information_webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // The response is only logged; nothing on screen depends on it. Opening marks it read.
        GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "GET", "{}", "/v1/bd/user_messages/"+informationData.id+"/", new GallanorApiFacade.GallanorRequestCallBack() {
            @Override
            public void onFinish(int responseCode, String content) {
                Log.e("this is code",responseCode+"---"+content.toString());
            }
        });

        // broadcastStatus records whether the receiver is registered, so onDestroy unregisters
        // only what was registered; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (!broadcastStatus){
            broadcastStatus=true;
            IntentFilter intentFilter=new IntentFilter();
            intentFilter.addAction("weixin_action");
            registerReceiver(broadcastReceiver,intentFilter);
        }

    }
    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    private void setBackgroundAlpha(float bgAlpha) {
        // Changing the window's alpha dims the whole activity behind the popup; getPopup sets 0.3
        // on show and its dismiss listener restores 1.0.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }
    /**
     * true from registerReceiver in onCreate until unregisterReceiver in onDestroy.
     */
    private boolean broadcastStatus=false;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastStatus){
            broadcastStatus=false;
            unregisterReceiver(broadcastReceiver);
        }
    }
    /**
     * Builds a new view and popup on every call, so each tap on share inflates the sheet afresh;
     * the constructor's last argument makes the popup focusable.
     */
    private void getPopup(){
        View share_dialog = LayoutInflater.from(this).inflate(R.layout.layout_infomation_share_type, null);
        popupShare = new PopupWindow(share_dialog, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
        ImageView iv_weixin=(ImageView)share_dialog.findViewById(R.id.iv_weixin);
        ImageView friends=(ImageView)share_dialog.findViewById(R.id.friends);
        RelativeLayout relativeLayout=(RelativeLayout)share_dialog.findViewById(R.id.relative_cencel);
        ImageView iv_copy=(ImageView) share_dialog.findViewById(R.id.iv_copy);
        iv_weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button shares only if the popup was still showing when tapped; the friends
                // button below shares even if it was not.
                if (popupShare != null && !isDestroyed() && popupShare.isShowing()) {
                    popupShare.dismiss();
                    if (api.isWXAppInstalled()){
                        // The two share buttons differ only in the boolean passed to
                        // weixinShareUrl: false here, true for the friends button.
                        WeiXinShareType.weixinShareUrl(InformationWebViewActivity.this,api,false,informationData);
                    }else {
                        showToast("未安装微信",2);
                    }
                }
            }
        });
        friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupShare != null && !isDestroyed() && popupShare.isShowing()) {
                    popupShare.dismiss();
                }
                if (api.isWXAppInstalled()){
                    WeiXinShareType.weixinShareUrl(InformationWebViewActivity.this,api,true,informationData);
                }else {
                    showToast("未安装微信",2);
                }
            }
        });
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupShare != null && !isDestroyed() && popupShare.isShowing()) {
                    popupShare.dismiss();
                }
            }
        });
        iv_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies informationData.url, the same link the WebView loaded.
                cmb.setText(informationData.url);
                showToast("已成功复制到剪切板",2);
                if (popupShare != null && !isDestroyed() && popupShare.isShowing()) {
                    popupShare.dismiss();
                }
            }
        });
        // Dims before showing; the dismiss listener set below restores full opacity whichever
        // button's dismiss call closes the popup.
        setBackgroundAlpha(0.3f);
        popupShare.setFocusable(true);
        popupShare.setTouchable(true);
        popupShare.setOutsideTouchable(false);
        popupShare.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
                setBackgroundAlpha(1.0f);
            }
        });
        popupShare.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Anchored to the decor view at the bottom edge, spanning the full width given by
        // MATCH_PARENT.
        popupShare.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Runtime permission checks exist only from Android 6.0 (API 23); below that, READ_PHONE_STATE
     * is granted at install, so the popup opens directly.
     */
    private void getPermission(){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if (checkSelfPermission("android.permission.READ_PHONE_STATE")!=PackageManager.PERMISSION_GRANTED){
                // Without the permission, the user sees an explanation first and the request is
                // made from that dialog's button.
                showWritePermisionAfter();
            }else{
                getPopup();
            }
        }else{
            getPopup();
        }
    }
    private void showWritePermisionAfter() {
        final SingleDialog singleDialog = new SingleDialog(this);
        singleDialog.setTitle("提示");
        singleDialog.setMessage(getResources().getString(R.string.share_read_phone_permission_message));
        singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_ok), new SingleDialog.onPositiveOnclickListener() {
                    @Override
                    public void onPositiveClick() {
                        // The result arrives in onRequestPermissionsResult with READ_PHONE_CODE.
                        ActivityCompat.requestPermissions(InformationWebViewActivity.this, Permissions.PERMISSION_READ_PHONE, READ_PHONE_CODE);
                        singleDialog.dismiss();
                    }
                });
        if (!isFinishing()) {
            singleDialog.show();
        }
    }
    /**
     * Distinct request codes let onRequestPermissionsResult and onActivityResult tell the
     * permission request apart from the return from settings.
     */
    private static final int READ_PHONE_CODE=102;
    private static final int PERMISSION_REQUEST_CODE=103;
    private static final String PACKAGE_URL_SCHEME = "package:";

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first permission and result are checked; empty result arrays, as when the
        // request is interrupted, do nothing.
        if (requestCode==READ_PHONE_CODE&&permissions.length>0&&grantResults.length>0){
            if (permissions[0].equals("android.permission.READ_PHONE_STATE")&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                getPopup();
            }else{
                // shouldShowRequestPermissionRationale returns false after a denial with "don't
                // ask again", leaving system settings as the only route; otherwise getPermission
                // shows the explanation dialog again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){
                    showRestartPermision();
                }else{
                    getPermission();
                }
            }
        }
    }
    private void showRestartPermision(){
        final SingleDialog singleDialog=new SingleDialog(this);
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
        Intent mIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // "package:" plus this app's package name opens this app's own details page in settings.
        Uri mUri = Uri.parse(PACKAGE_URL_SCHEME + getPackageName());
        mIntent.setData(mUri);
        startActivityForResult(mIntent, PERMISSION_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from settings re-checks the permission: if the user granted it there the share
        // popup opens, and if not the explanation dialog appears again.
        if (requestCode==PERMISSION_REQUEST_CODE){
            getPermission();
        }
    }

    // Notified when a WeChat share has finished
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Any broadcast with action weixin_action reaches this while the receiver is registered;
        // the intent's extras are not read, so every such broadcast shows the same success toast.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("this is jinlaile","this is jinlaile");
            showSuccessToast("分享成功", 2);
        }
    };
}
