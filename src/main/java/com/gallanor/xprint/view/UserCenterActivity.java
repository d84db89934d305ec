package com.gallanor.xprint.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gallanor.printer.model.ImageItem;
import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.utils.PrintPhotoList;
import com.gallanor.xprint.utils.PrinterRecord;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.MessageDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.SingleDialog;
import com.drasarex.sdk.utils.DiskCacheManager;
import com.drasarex.sdk.utils.FilePath;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends BaseView implements View.OnClickListener {

    private List<ImageItem> mImageInfoList;

    @BindView(R.id.xp_home_user_center_printer_menu_group)
    public RelativeLayout myPrintList;

    @BindView(R.id.xp_home_user_center_printed_photoes_group)
    public RelativeLayout myPrintedPhoto;

    @BindView(R.id.xp_home_user_center_purchase_menu_group)
    public RelativeLayout myShopping;

    @BindView(R.id.xp_home_user_center_help_menu_group)
    public RelativeLayout myHelp;

    @BindView(R.id.relative_version)
    public RelativeLayout myVersion;

    @BindView(R.id.xp_home_user_center_logout_menu_group)
    public LinearLayout myLogout;

    @BindView(R.id.xp_home_album_menu_group_photo_number)
    public TextView mPrintedPhotoNumberTv;

    @BindView(R.id.xp_home_album_menu_group_printer_number)
    public TextView printerCounterTextView;
    @BindView(R.id.xp_home_user_center_share_permission)
    public RelativeLayout xp_home_user_center_share_permission;

    private int mPrintedPhotoNumber = 0;

    private final int PURCHASE_WEBSITE_TARGET_JD = 0x01;
    private final int PURCHASE_WEBSITE_TARGET_XIAOMI = 0x02;
    private final int PURCHASE_WEBSITE_TARGET_TAOBAO = 0x04;
    private PopupWindow mPurchasePopupWindow;
    @BindView(R.id.xp_home_user_center_information)
    public RelativeLayout xp_home_user_center_information;
    @BindView(R.id.tv_unread)
    public TextView tv_unread;
    private CinnamonApplication cinnamonApplication;
    @BindView(R.id.iv_version_circle)
    public ImageView iv_version_circle;
    private PopupWindow mPurchasePopupWindow1;
    @BindView(R.id.xp_home_user_center_version_name)
    public TextView versionNameTextView;
    private final String mLocalVersionName="1.0.1";
    @BindView(R.id.xp_home_user_center_phone_name)
    public TextView xp_home_user_center_phone_name;
    private int unreadNumber=0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        unreadNumber = intent.getIntExtra("unread", 0);
        cinnamonApplication = (CinnamonApplication) getApplication();
        getAppUpdate();
        //显示登录的手机号，11位时按 3-4-4 分段
        SharedPreferences sp = getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE);
        String phone = sp.getString("PHONE_SP","");
        if(phone.length()==11){
            phone = phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7, 11);
        }
        xp_home_user_center_phone_name.setText(phone);
        versionNameTextView.setText("1.1.30");
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        myPrintedPhoto.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTUserCenterVC_printedImage") {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(UserCenterActivity.this,PrintedImageListActivity.class);
                intent.putExtra("From_Album",true);
                startActivity(intent);
            }
        });

        myPrintList.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTUserCenterVC_printerList") {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(UserCenterActivity.this,PrintListActivity.class);
                startActivity(intent);
            }
        });

        myShopping.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTHomeVC_buy") {
            @Override
            public void onNoDoubleClick(View v) {
                buyProduct();
            }
        });

        myHelp.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_FeedBackVC") {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(UserCenterActivity.this,HelpActivity.class);
                startActivity(intent);
            }
        });
        //版本更新
        myVersion.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTUserCenterVC_version") {
            @Override
            public void onNoDoubleClick(View view) {
                requestAllPermission(106,UserCenterActivity.this);

            }

        });
        myLogout.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTUserCenterVC_logout") {
            @Override
            public void onNoDoubleClick(View v) {
                showLogoutDialog();
            }
        });
        //分享权限
        xp_home_user_center_share_permission.setOnClickListener(new NoDoubleClickListener(this, "") {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(UserCenterActivity.this,SharePermissionActivity.class);
                startActivity(intent);
            }
        });
        //用户中心消息
        xp_home_user_center_information.setOnClickListener(new NoDoubleClickListener(this, "") {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(UserCenterActivity.this,InformationActivity.class);
                startActivity(intent);
            }
        });
        if (unreadNumber > 0) {
            tv_unread.setVisibility(View.VISIBLE);
            tv_unread.setText(unreadNumber + "");
            if(unreadNumber > 9 && unreadNumber <= 99) {
                tv_unread.setBackgroundResource(R.drawable.information_icon_number);
            } else if(unreadNumber > 99) {
                tv_unread.setBackgroundResource(R.drawable.information_icon_number);
                tv_unread.setText("99+");
            } else {
                tv_unread.setBackgroundResource(R.drawable.information_icon);
            }
        } else {
            tv_unread.setVisibility(View.GONE);
        }
    }

    // 退出登录：注销推送，清除本地登录信息和缓存后回到登录页
    private void showLogoutDialog() {

        final MessageDialog messageDialog = new MessageDialog(UserCenterActivity.this);
        messageDialog.setTitle("提示");
        messageDialog.setMessage("是否确认退出当前账号");
        messageDialog.setNegativeOnclickListener("暂不退出", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                if (!isFinishing()) {
                    messageDialog.dismiss();
                }
            }
        });

        messageDialog.setPositiveOnclickListener("退出登录", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {

                if (!isFinishing()) {
                    messageDialog.dismiss();
                }
                SharedPreferences hiar_sp = getSharedPreferences("HISCENE_SP",MODE_PRIVATE);
                SharedPreferences default_sp = getSharedPreferences("Gallanor", MODE_PRIVATE);
                SharedPreferences phone_sp = getSharedPreferences("GALLANOR_TU", MODE_PRIVATE);
                String regid = hiar_sp.getString("GET_PUSH_REGID","");
                String udid = hiar_sp.getString("GALLANOR_SP_UDID","");
                JSONObject body = new JSONObject();
                try {
                    body.put("app", "xprint");
                    body.put("app_version", "1.1.30");
                    body.put("identifier", udid);
                    body.put("platform", "android");
                    body.put("reg_id",regid);
                    GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "POST", body.toString(), "/v1/bd/push/unregister/", new GallanorApiFacade.GallanorRequestCallBack() {
                        @Override
                        public void onFinish(int code, String responseString) {
                            LogUtil.LogD("finish code:" + code);

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                default_sp.edit().remove("GET_PUSH_REGID").commit();
                phone_sp.edit().remove("PHONE_SP").commit();
                hiar_sp.edit().remove("SELCTED_COLLECTION_ID").commit();
                default_sp.edit().remove("GALLANOR_TOKEN").commit();
                default_sp.edit().remove("GALLANOR_ID").commit();
                default_sp.edit().remove("UNION_ID").commit();
                default_sp.edit().remove("GALLANOR_TOKEN").commit();
                PrinterRecord.clearPrinter();
                PrintPhotoList.clearRecord();
                removeALLActivity();
                cinnamonApplication.setDown_load(0);
                cinnamonApplication.setUpload_status(0);
                cinnamonApplication.setAppUpdtefinish(0);
                DiskCacheManager.Instance().clearCache(getApplicationContext());
                File file = new File(FilePath.Instance().getKeyPath());
                if (file != null && file.exists()) {
                    file.delete();
                }
                String tempPath = FilePath.Instance().getTempPath();
                if (!TextUtils.isEmpty(tempPath)) {
                    file = new File(tempPath);
                    if (file != null && file.exists()) {
                        LogUtil.LogD("remove hiar local cache:" + tempPath);
                        file.delete();
                    }
                }

                Intent intent = new Intent(UserCenterActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        if (!isFinishing()) {
            messageDialog.show();
        }
    }

    private void buyProduct(int type) {
        String urlString = null;
        if (PURCHASE_WEBSITE_TARGET_JD == type) {
            urlString = "http://www.jd.com";
        } else if (PURCHASE_WEBSITE_TARGET_XIAOMI == type) {
            urlString = "http://www.xiaomi.com";
        } else if (PURCHASE_WEBSITE_TARGET_TAOBAO == type) {
            urlString = "http://www.taobao.com";
        }

        if (!TextUtils.isEmpty(urlString)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlString));
            startActivity(intent);
        }
    }

    private void showChoosePopupWindow() {
        mPurchasePopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);

        View layout = getLayoutInflater().
                inflate(R.layout.popup_window_purchase, null, false);

        layout.findViewById(R.id.relative_background).setOnClickListener(new NoDoubleClickListener(this,"") {
            @Override
            public void onNoDoubleClick(View v) {
                mPurchasePopupWindow.dismiss();
            }
        });
        layout.findViewById(R.id.btn_close).setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_UserCenterVCBuy_Cancle") {
            @Override
            public void onNoDoubleClick(View v) {
                mPurchasePopupWindow.dismiss();
            }
        });
        layout.findViewById(R.id.popup_window_buy_at_jd).setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_UserCenterVCBuy_JD") {
            @Override
            public void onNoDoubleClick(View v) {
                mPurchasePopupWindow.dismiss();
                buyProduct(PURCHASE_WEBSITE_TARGET_JD);
            }
        });

        layout.findViewById(R.id.popup_window_buy_at_xiaomi).setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_UserCenterVCBuy_MI") {
            @Override
            public void onNoDoubleClick(View v) {
                mPurchasePopupWindow.dismiss();
                buyProduct(PURCHASE_WEBSITE_TARGET_XIAOMI);
            }
        });

        layout.findViewById(R.id.popup_window_buy_at_taobao).setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_UserCenterVCBuy_TB") {
            @Override
            public void onNoDoubleClick(View v) {
                mPurchasePopupWindow.dismiss();
                buyProduct(PURCHASE_WEBSITE_TARGET_TAOBAO);
            }
        });


        mPurchasePopupWindow.setContentView(layout);
        mPurchasePopupWindow.showAtLocation(getWindow().
                        getDecorView(),
                Gravity.BOTTOM,
                0,
                0);

    }

    private void buyProduct() {
        if (!isNetworkAvailable()){
            showToast("请检查网络连接后重试", 2);return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(UserCenterActivity.this);
        loadingDialog.setMessage("加载中");
        if (!isFinishing()) {
            loadingDialog.show();
        }
        GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(),"GET",new JSONObject().toString(),"/v1/res/shop/buy_link/ca/", new GallanorApiFacade.GallanorRequestCallBack() {
            @Override
            public void onFinish(int code, String responseString) {
                if (loadingDialog != null && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                if (code != 0) {
                    final SingleDialog singleDialog = new SingleDialog(UserCenterActivity.this);
                    singleDialog.setTitle("提示");
                    singleDialog.setMessage("加载出错，请重试");
                    singleDialog.setPositiveOnclickListener("好的", new SingleDialog.onPositiveOnclickListener() {
                        @Override
                        public void onPositiveClick() {
                            if (singleDialog != null && !isFinishing()) {
                                singleDialog.dismiss();
                            }
                        }
                    });
                    if (!isFinishing()) {
                        singleDialog.show();
                    }

                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        String url = jsonObject.getString("url");
                        Log.e("this is url",url);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("加载出错，请重试", 2);
                    }


                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(PrinterRecord.getBoundPrinterRecords().size()>0) {
            printerCounterTextView.setText(String.format("%d 台", PrinterRecord.getBoundPrinterRecords().size()));
        } else {
            printerCounterTextView.setText(String.format("%d 台", 0));
        }
        PrintPhotoList.loadAllPrintedPhoto(this);
        mPrintedPhotoNumberTv.setText(String.format("%d 张",PrintPhotoList.getPrintedPhotoRecords()!= null
                ? PrintPhotoList.getPrintedPhotoRecords().size(): 0));
        GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(),"GET","{}","/v1/bd/user_messages/stat/", new GallanorApiFacade.GallanorRequestCallBack() {
            @Override
            public void onFinish(int code, String responseString) {
                if (code == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        Integer anInt = jsonObject.getInt("unread");
                        if(anInt == 0) {
                            tv_unread.setVisibility(View.GONE);
                        } else {
                            tv_unread.setVisibility(View.VISIBLE);
                            tv_unread.setText(anInt + "");
                            if(anInt > 9 && anInt <= 99) {
                                tv_unread.setBackgroundResource(R.drawable.information_icon_number);
                            } else if(anInt > 99) {
                                tv_unread.setBackgroundResource(R.drawable.information_icon_number);
                                tv_unread.setText("99+");
                            } else {
                                tv_unread.setBackgroundResource(R.drawable.information_icon);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void popupWindows() {

        mPurchasePopupWindow1 = new PopupWindow(-1, -1);

        View layout = getLayoutInflater().inflate(R.layout.activity_bluetooth, null, false);
        layout.findViewById(R.id.relative_top).setOnClickListener(this);
        layout.findViewById(R.id.relative_buttom).setOnClickListener(this);
        layout.findViewById(R.id.tv_close).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.tv_queding).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.tv_close).setOnClickListener(this);
        layout.findViewById(R.id.tv_queding).setOnClickListener(this);
        TextView tv_name = (TextView) layout.findViewById(R.id.tv_name);
        TextView tv_down_load = (TextView) layout.findViewById(R.id.tv_down_load);
        tv_name.setText("APP更新");
        ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        TextView tv_num = (TextView) layout.findViewById(R.id.tv_num);
        tv_num.setVisibility(View.GONE);

        mPurchasePopupWindow.setContentView(layout);
        mPurchasePopupWindow.showAtLocation(getWindow().
                        getDecorView(),
                Gravity.BOTTOM,
                0,
                0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relative_top:
                mPurchasePopupWindow.dismiss();
                break;
            case R.id.tv_close:
                mPurchasePopupWindow.dismiss();
                break;
            case R.id.relative_buttom:
                mPurchasePopupWindow.dismiss();
                break;
        }
    }

    /**
     * 得到版本号
     */
    public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return String.valueOf(info.versionName);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 判断是否有新的版本
     */
    private void getAppUpdate() {
        if (isNetworkConnected(UserCenterActivity.this)) {
            JSONObject body = new JSONObject();
            try {
                body.put("version", getVersion());
                GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "GET", body.toString(), "/v1/res/xprint/app/upgrade/", new GallanorApiFacade.GallanorRequestCallBack() {

                    @Override
                    public void onFinish(int code, String responseString) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            boolean version = jsonObject.getBoolean("upgrade");
                            if (version) {
                                iv_version_circle.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showToast("当前网络不能用，请检查网络", 2);
        }
    }

    //检测手机网络
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

}
