/*
 * Drives the home screen: a ViewPager holds one card per bound printer followed by an add-printer
 * card and a purchase card, with a row of dots that tracks the selected page, and menu entries for
 * album, ID-photo and AR printing that pass a camera-permission check before opening their screen.
 * onCreate builds the pager, creates the detection handler, then checks location permission, which
 * leads to the app-upgrade query and printer detection, and registers three broadcast receivers
 * that onDestroy unregisters. Connection changes arrive through mDevicdeDetectHandler, which
 * updates the connected name and sku, rebuilds or refreshes pages and may start a firmware check.
 * TimeThread and HomeThread count seconds toward a 20-second limit and report back through
 * timeHandler and homeHandle, while upgrades pass from updateApp through getFilename and
 * getVersionIntent to HomeUpdateAppActivity, whose result starts UploadService.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gallanor.printer.ar.ARFacade;
import com.gallanor.printer.device.DeviceDetector;
import com.gallanor.printer.device.PrintDevice;
import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.utils.InformationData;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.utils.NotchScreenUtils;
import com.gallanor.xprint.utils.PrinterRecord;
import com.gallanor.xprint.utils.SavePrintPhoto;
import com.gallanor.xprint.widget.GetFileCode;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.MessageDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.SingleDialog;
import com.drasarex.sdk.utils.DiskCacheManager;
import com.drasarex.sdk.utils.FilePath;
import com.calravio.ppvp.P2PService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomeActivity extends BaseView {

    /**
     * Request codes for the app-details settings screen opened by startSystemSettings; a result
     * under ADDRESS_CODE_CAMERA reruns requestPermisstion in onActivityResult, and getCid also
     * hands this code to requestAllPermission.
     */
    private static final int ADDRESS_CODE = 109;
    private static final int ADDRESS_CODE_CAMERA = 110;
    /**
     * Action of the broadcast sent by sendConnectPrint each time the detect handler reports a new
     * connection, a switch to another bound printer or a disconnect.
     */
    public static final String PRINTLIST_ACTION = "jason.broadcast.action_printlist";
    /**
     * Request codes matched in onRequestPermissionsResult; requestPermisstion asks for the camera
     * under REQUEST_CAMERA_PERMISSION.
     */
    private final int REQUEST_WRITE_EXTERNAL_STORAGE_CODE = 1;
    private final int REQUEST_CAMERA_PERMISSION = 2;
    /**
     * The only message code the detect handler acts on; onDestroy passes the same code to
     * removeHandler to detach that handler from the application.
     */
    private final int UPDATE_DEVICE_CONNECTION_INFO = 200;
    /**
     * Posted 2000 ms after the first back press; when mUpdateHandler receives it, isExit resets,
     * so only a second press within that window finishes the app.
     */
    private final int APP_EXIT_CODE = 9527;
    /**
     * Request codes for the Bluetooth settings screen: JUMP_BLUETOOTH when opened from the connect
     * dialog leads to getLoading, JUMP_POPOP_BLUETOOTH when opened from the add-printer popup
     * leads to bigLoading.
     */
    private final int JUMP_BLUETOOTH = 1993;
    private final int JUMP_POPOP_BLUETOOTH = 2017;
    public static final String action = "jason.broadcast.action_uploadapp";
    /**
     * When the permission under this code is granted, onRequestPermissionsResult opens
     * ARDetectActivity.
     */
    private final int REQUEST_CALL_PHONE = 2012;
    /**
     * Directory that getFilename lists and compares by MD5 to detect an installer already on disk.
     */
    private String apkurlname = PictureUtils.CINNAMON_APK;// 版本文件名称

    @BindView(R.id.xp_home_indicator_group)
    public LinearLayout mIndicatorGroup;
    @BindView(R.id.xp_home_pager)
    public ViewPager mViewPager;
    @BindView(R.id.iv_version_circle)
    public ImageView iv_version_circle;
    @BindView(R.id.xp_home_menu_group)
    public LinearLayout xp_home_menu_group;
    /**
     * Last level read from the connected device by the detect handler; both firmware-check paths
     * stop while it is below 709, and since it starts at 0 onResume cannot start that check before
     * the handler has read a level.
     */
    private int batteryLevel = 0;
    /**
     * Set to true by getFilename when a local file's MD5 appears in the server's md5 string, and
     * passed to the update screen as APP_UPLOAD_FINISH_STATUS.
     */
    private boolean home_updateApp = false;//系统查询是否安装
    private TextView mPairedPrinterBtn;
    private PopupWindow mPairePrinterPopupWindow;
    private CinnamonApplication cinnamonApplication;
    private XPHomeAdapter mAdapter;
    private SharedPreferences sp;
    private LoadingDialog loadingDialog;
    /**
     * Unread message count from the stat request in onResume, handed to UserCenterActivity by the
     * avatar tap.
     */
    private int unreadNumber = 0;
    /**
     * Pages backing XPHomeAdapter in display order: bound-printer cards first, then the
     * add-printer and purchase cards in the order getData chooses.
     */
    private List<View> mPagerChildViews = new LinkedList<>();
    /**
     * Names seen so far; the detect handler treats a connected name missing from this list as a
     * newly bound printer and rebuilds the pages.
     */
    private List<String> mBoundDeviceNames = new LinkedList<>();
    private final int PURCHASE_WEBSITE_TARGET_JD = 1;
    private final int PURCHASE_WEBSITE_TARGET_XIAOMI = 2;
    private final int PURCHASE_WEBSITE_TARGET_TAOBAO = 4;
    private final int PURCHASE_PRODUCT_TYPE_PRINTER = 5;
    private int mProductToBuy;
    private boolean mIsInSettingBTStatus = false;
    /**
     * Remembers which menu group was tapped, because the camera permission result arrives later in
     * a separate callback and gotoPermittedPage routes on this id.
     */
    private int mResourceIdForRequestPermission;
    /**
     * Armed by the first back press and cleared by APP_EXIT_CODE; exit reads it to decide between
     * warning and finishing.
     */
    boolean isExit = false;
    private CinnamonApplication.DetectHandler mDevicdeDetectHandler;
    /**
     * Name shown as connected on the cards; starts empty, becomes null after a disconnect, and
     * instantiateItem compares each card's device name against it.
     */
    private String mConnectedDeviceName = "";
    private String mConnectedDeviceSku = "";
    /**
     * Set true on every connect event and false on disconnect; the sku sync step in the detect
     * handler runs only while it is true.
     */
    private boolean connectedstatus = false;
    private InformationData informationData;
    /**
     * mIsCheckingUpatingApp and mIsUpdatingFirmware both block a new firmware check;
     * mHasAvailableUpdatingApp defers installing a finished download until onResume.
     */
    private boolean mIsCheckingUpatingApp = false;
    private boolean mHasAvailableUpdatingApp = false;
    private boolean mIsUpdatingFirmware = false;
    /**
     * Marks that the shared timeThread has been started, so getLoading does not call start on it a
     * second time while it is still alive.
     */
    boolean isBluetooth = false;

    private ImageView iv_background;

    private RelativeLayout relative_bottom;
    private RelativeLayout relative_background;

    private NfcAdapter adapter;

    private View decorView;

    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * While true every printer card shows a spinning progress image and connecting text instead of
     * the Bluetooth icon; cleared by connections and by timeHandler.
     */
    boolean isProgress = false;
    /**
     * True when detection reports the name that is already connected; a tap on a disconnected card
     * then shows a toast instead of asking to connect.
     */
    boolean isBluetoothstate = false;
    /**
     * Snapshot of bound names taken in onCreate; updateApp shows the add-printer popup only when
     * it is empty.
     */
    private List<String> deviceNames;

    private String apkname;
    float size;
    private String apkurl;
    private String mSavePath;
    /**
     * Set to 1 by bigLoading; when it is 1, a connection event or a timeout also dismisses the
     * loading dialog that bigLoading opened.
     */
    private int deviceSize = 0;
    /**
     * Set on each connection; TimeThread consumes it, when homeSize is 1, to end polling before
     * the 20-second limit.
     */
    private boolean homestatus = false;

    /**
     * Seconds counter shared by TimeThread and HomeThread; callers reset it to 0 before starting a
     * thread, and each thread stops once it reaches 20.
     */
    int timeNumber = 0;
    /**
     * A Java Thread can be started only once, so getLoading starts a fresh TimeThread after this
     * one has terminated.
     */
    private TimeThread timeThread = new TimeThread();
    int homeSize = 0;
    /**
     * Set to 1 when the popup sends the user to Bluetooth settings; a running TimeThread consumes
     * it and posts message 3 to end the spinner.
     */
    private int homeItem = 0;

    /**
     * Guards so each receiver is registered once in onCreate and unregistered only if it was
     * registered.
     */
    private boolean mReceiverTag = false;
    private boolean mReceiverTagnfc = false;
    private boolean mReceiverTagservice = false;
    /**
     * Code passed with a null handler as the first of the two detection calls; the second call
     * carries the real handler.
     */
    protected final int MSG_DEVICE_FOUND = 100;
    /**
     * Set when an upgrade is available so a zero unread count does not hide the version dot that
     * signals the upgrade.
     */
    private boolean isDownload = false;
    /**
     * Limits the firmware-finished dialog to the first bluetoothFinish broadcast.
     */
    private int showloading = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.LogD("home activity created");
        setContentView(R.layout.activity_xp_home);
        // Binding must come before any use of mIndicatorGroup, mViewPager or xp_home_menu_group
        // below.
        ButterKnife.bind(this);

        //迁移旧版本已打印的图片
        movePhoto();
        sp = getSharedPreferences("Gallanor", Context.MODE_PRIVATE);
        cinnamonApplication = (CinnamonApplication) getApplication();

        decorView = getWindow().getDecorView();

        NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        // Stays null on devices without NFC; showPopup and getPrintJump pick the no-NFC help
        // images from that null.
        adapter = nfcManager.getDefaultAdapter();
        findViewById(R.id.xp_home_idcard_menu_group).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTHomeVC_IDPhotoPrint") {
            @Override
            public void onNoDoubleClick(View view) {
                mResourceIdForRequestPermission = R.id.xp_home_idcard_menu_group;
                requestPermisstion();
            }
        });

        findViewById(R.id.xp_home_ar_menu_group).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTHomeVC_ARPrint") {
            // Logs in for AR only when no token is stored or it has expired. Example: saved
            // 100,000 ms ago with TOKEN_EXPIRE 60 gives past = 100 seconds, 100 > 60, so a new
            // login runs; a missing TOKEN_SAVED_TIMESTAMP reads as -1 and makes past huge.
            @Override
            public void onNoDoubleClick(View view) {
                SharedPreferences hisSP = getSharedPreferences("HISCENE_SP", MODE_PRIVATE);
                boolean needLogin = (TextUtils.isEmpty(hisSP.getString("TOKEN", null)));
                if (!needLogin) {
                    long expire = hisSP.getLong("TOKEN_EXPIRE", -1);
                    long savedTimestamp = hisSP.getLong("TOKEN_SAVED_TIMESTAMP", -1);
                    long timenow = System.currentTimeMillis();
                    long past = (timenow - savedTimestamp) / 1000;
                    needLogin = past > expire;
                }
                // Without a network the login cannot run, so an error dialog is shown and the AR
                // flow stops here.
                if (needLogin) {
                    LogUtil.LogD("token expires,need to login hiar");
                    if (!isNetworkAvailable()) {
                        LogUtil.LogD("need to login hiar,but has not network");
                        SingleDialog singleDialog = new SingleDialog(HomeActivity.this);
                        singleDialog.setTitle("出错");
                        singleDialog.setMessage("请检查网络连接后重试");
                        singleDialog.setPositiveOnclickListener("好的", new SingleDialog.onPositiveOnclickListener() {

                            @Override
                            public void onPositiveClick() {
                                singleDialog.dismiss();
                            }
                        });
                        if (!isFinishing()) {
                            singleDialog.show();
                        }
                        return;
                    }

                    LogUtil.LogD("login hiar aborted as there is no network");
                    loadingDialog = new LoadingDialog(HomeActivity.this);
                    if (!isFinishing() && loadingDialog != null) {
                        loadingDialog.show();
                    }
                    // On success the token, the save time in milliseconds and the expiry in
                    // seconds are stored for the check above; success or failure alike then
                    // continue to the camera permission step, but a JSONException skips it.
                    ARFacade.getInstance(HomeActivity.this).login(new ARFacade.ARRequestCallback() {
                        @Override
                        public void onFinished(int result, JSONObject data) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            Log.d("Cinnamon", "hiar login response:" + result);
                            try {
                                if (result == 0) {
                                    SharedPreferences.Editor editor = hisSP.edit();
                                    editor.putString("TOKEN", data.getString("token"));
                                    // log expire timestamp
                                    editor.putLong("TOKEN_SAVED_TIMESTAMP", System.currentTimeMillis());
                                    editor.putLong("TOKEN_EXPIRE", data.getLong("expire"));
                                    editor.commit();
                                } else {
                                    Log.d("Cinnamon", "login fail" + data.getString("comment"));
                                }
                                mResourceIdForRequestPermission = R.id.xp_home_ar_menu_group;
                                requestPermisstion();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    LogUtil.LogD("no need to login hiar");
                    mResourceIdForRequestPermission = R.id.xp_home_ar_menu_group;
                    requestPermisstion();
                }
            }
        });
        findViewById(R.id.xp_home_album_menu_group).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTHomeVC_AlbumPrint") {
            @Override
            public void onNoDoubleClick(View view) {
                mResourceIdForRequestPermission = R.id.xp_home_album_menu_group;
                requestPermisstion();
            }
        });
        findViewById(R.id.xp_home_user_avatar).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTHomeVC_userCenter") {
            @Override
            public void onNoDoubleClick(View view) {
                Intent intent = new Intent(HomeActivity.this, UserCenterActivity.class);
                intent.putExtra("unread", unreadNumber);
                startActivity(intent);
            }
        });
        // AR scanning needs the network because getCid first fetches the collection ids from the
        // server.
        findViewById(R.id.xp_home_ar_scanner).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTHomeVC_ARScan") {
            @Override
            protected void onNoDoubleClick(View v) {
                if (!isNetworkAvailable()) {
                    showToast("AR扫描需要网络连接!", 2);
                    return;
                }
                getCid();
            }
        });

        // The lists and the dot row start empty so that initPager produces exactly one page and
        // one dot per entry.
        if (mPagerChildViews != null) {
            mPagerChildViews.clear();
        }
        if (mBoundDeviceNames.size() != 0) {
            mBoundDeviceNames.clear();
        }
        if (mIndicatorGroup.getChildCount() != 0) {
            mIndicatorGroup.removeAllViews();
        }
        // Order matters: the pager and its adapter exist before detection results arrive, and
        // instanceHandler creates mDevicdeDetectHandler before requestBTRelatedPermission hands it
        // to the detection call.
        setTopMaginOfTittleBarOnNotchScreen();
        initPager();
        instanceHandler();
        requestBTRelatedPermission(0);
        // Listens for the firmware-finished broadcast handled by broadcastReceiver.
        if (!mReceiverTag) {
            mReceiverTag = true;
            IntentFilter filter = new IntentFilter("jason.broadcast.action");
            registerReceiver(broadcastReceiver, filter);
        }
        deviceNames = PrinterRecord.getAllBoundDeviceNames();

        // gotoHome 2 with bound printers and Bluetooth on starts the connecting spinner and the
        // 20-second timer; with Bluetooth off only homeSize is set, so a later timer run stops
        // early on a connection.
        int b = getIntent().getIntExtra("gotoHome", -1);
        if (deviceNames.size() != 0) {
            if (bluetoothAdapter.isEnabled()) {
                if (b == 2) {
                    timeNumber = 0;
                    isProgress = true;
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    timeThread.start();
                    homeSize = 1;
                    isBluetooth = true;
                }
            } else {
                homeSize = 1;
                isBluetooth = false;
            }
        }

        //特定屏幕高度下调整底部菜单边距
        int mScreenHeightPixels = this.getResources().getDisplayMetrics().heightPixels;
        // Only a screen exactly 2030 pixels high gets a 120-pixel bottom margin on the menu group.
        if (mScreenHeightPixels == 2030) {
            int pxpoint = 120;
            RelativeLayout.LayoutParams para;
            para = (RelativeLayout.LayoutParams) xp_home_menu_group.getLayoutParams();
            para.bottomMargin = pxpoint;
            xp_home_menu_group.setLayoutParams(para);
        }

        // Registers for the NFC helper broadcast that nfc_broadcastReceiver turns into a printer
        // selection.
        if (!mReceiverTagnfc) {
            mReceiverTagnfc = true;
            IntentFilter filter_nfc_broadcastReceiver = new IntentFilter("nfcHelper.action.activity");
            registerReceiver(nfc_broadcastReceiver, filter_nfc_broadcastReceiver);
        }

        // Registers for UploadService results; an errorUpload result offers the browser download.
        if (!mReceiverTagservice) {
            mReceiverTagservice = true;
            IntentFilter filter_uploadService = new IntentFilter("action.service");
            registerReceiver(uploadService, filter_uploadService);
        }

        // A push message with a non-empty id opens its detail page on top of the home screen.
        informationData = (InformationData) getIntent().getSerializableExtra("PushMessage");
        if (informationData != null && !TextUtils.isEmpty(informationData.id)) {
            Intent mintent = new Intent(HomeActivity.this, InformationWebViewActivity.class);
            mintent.putExtra("information_model", informationData);
            startActivity(mintent);
        }

    }

    /**
     * On notch screens moves the title bar down by the system status_bar_height dimension; if the
     * platform has no such resource (id 0) the layout is left as is.
     */
    private void setTopMaginOfTittleBarOnNotchScreen() {
        if (NotchScreenUtils.hasNotchScreen(this)) {
            RelativeLayout tittlebar = (RelativeLayout) findViewById(R.id.xp_home_tittle_bar);
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) tittlebar.getLayoutParams();
                relativeParams.topMargin = statusBarHeight;
                tittlebar.setLayoutParams(relativeParams);
            }
        }
    }

    /**
     * Fetches the user's AR collections and joins their cid values with commas, e.g.
     * [{"cid":"a"},{"cid":"b"}] gives "a,b". If the saved string is longer than the new one, the
     * disk cache, key file and temp file are cleared first: saved "a,b,c" (5 chars) vs new "a,b"
     * (3) clears them. Both success and request failure end in the camera permission request; a
     * JSON error skips it.
     */
    private void getCid() {
        GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "GET", "{}", "/v1/user/hiscene/collection/all/", new GallanorApiFacade.GallanorRequestCallBack() {
            @Override
            public void onFinish(int result, String data) {
                if (result == 0) {
                    SharedPreferences.Editor editor = sp.edit();
                    try {
                        StringBuilder cidStr = new StringBuilder("");
                        JSONArray list = new JSONArray(data);
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject jsonObject = list.getJSONObject(i);
                            String id = jsonObject.getString("cid");
                            cidStr.append(id);
                            if (i != list.length() - 1) {
                                cidStr.append(",");
                            }
                        }
                        String savedIds = sp.getString("SELCTED_COLLECTION_ID_ARRAY", "");
                        String newIds = cidStr.toString();
                        if (!TextUtils.isEmpty(savedIds) && savedIds.length() > newIds.length()) {
                            DiskCacheManager.Instance().clearCache(getApplicationContext());
                            File file = new File(FilePath.Instance().getKeyPath());
                            if (file != null && file.exists()) {
                                file.delete();
                            }

                            String tmpPath = FilePath.Instance().getTempPath();
                            if (!TextUtils.isEmpty(tmpPath)) {
                                File tmpFile = new File(tmpPath);
                                if (tmpFile != null && tmpFile.exists()) {
                                    LogUtil.LogD("remove hiar local cache:" + tmpPath);
                                    tmpFile.delete();
                                }
                            }
                        }
                        // Saved after the length comparison so the next call compares against this
                        // result.
                        editor.putString("SELCTED_COLLECTION_ID_ARRAY", cidStr.toString()).commit();

                        requestAllPermission(ADDRESS_CODE_CAMERA, HomeActivity.this);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    requestAllPermission(ADDRESS_CODE_CAMERA, HomeActivity.this);
                }
            }
        });

    }

    /**
     * Shown when UploadService reports errorUpload; the positive button opens apkurl in a browser
     * when it is set and closes the dialog either way.
     */
    private void intentBrowser() {
        final MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle("提示");
        messageDialog.setMessage("您已禁用系统下载，请前往浏览器下载更新");
        messageDialog.setPositiveOnclickListener("立即下载", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                if (apkurl != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(apkurl));
                    startActivity(intent);
                }
                if (messageDialog != null) {
                    messageDialog.dismiss();
                }
            }
        });
        messageDialog.setNegativeOnclickListener("暂不更新", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                if (messageDialog != null) {
                    messageDialog.dismiss();
                }
            }
        });
        if (!isFinishing()) {
            messageDialog.show();
        }

    }

    /**
     * Message codes for mUpdateHandler and request codes for the install-permission flow that ends
     * in intentService.
     */
    private static final int DOWNLOAD_FINISH = 2;
    private static final int DOWNLOADING = 3;

    private static final int INSTALL_PACKAGES_REQUESTCODE = 2018;
    private static final int GET_UNKNOWN_APP_SOURCES = 2019;

    /**
     * DOWNLOAD_FINISH installs at once when this screen is in front, otherwise sets
     * mHasAvailableUpdatingApp so onResume installs later.
     */
    private Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case APP_EXIT_CODE:
                    isExit = false;
                    break;
                case DOWNLOADING:
                    break;
                case DOWNLOAD_FINISH:
                    if (isCurrentActivityVisible(HomeActivity.this.getClass().getSimpleName())) {
                        instalApk();
                    } else {
                        mHasAvailableUpdatingApp = true;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The code picks the follow-up once location is granted: 0 runs the upgrade check, 1 the
     * go-to-settings dialog, 2 the add-printer popup; detection then starts twice, with no handler
     * under MSG_DEVICE_FOUND and with the detect handler. Above API 21 without fine location an
     * explanation dialog asks for it and the follow-up waits for the permission result.
     */
    private void requestBTRelatedPermission(int bluetoothPermissionCode) {
        if (Build.VERSION.SDK_INT > 21) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (bluetoothPermissionCode == 0) {
                    updateApp(1);
                } else if (bluetoothPermissionCode == 1) {
                    showMissingDialog();
                } else if (bluetoothPermissionCode == 2) {
                    showAddPrinterPopupWindow();
                }
                cinnamonApplication.detectAllVailablePrinters(null, MSG_DEVICE_FOUND);
                cinnamonApplication.detectAllVailablePrinters(mDevicdeDetectHandler, UPDATE_DEVICE_CONNECTION_INFO);
            } else {
                LogUtil.LogD("request bluetooth permission");
                showRestartPermisionAfter(bluetoothPermissionCode);
            }
        } else {
            if (bluetoothPermissionCode == 0) {
                updateApp(1);
            } else if (bluetoothPermissionCode == 1) {
                showMissingDialog();
            } else if (bluetoothPermissionCode == 2) {
                showAddPrinterPopupWindow();
            }
            cinnamonApplication.detectAllVailablePrinters(null, MSG_DEVICE_FOUND);
            cinnamonApplication.detectAllVailablePrinters(mDevicdeDetectHandler, UPDATE_DEVICE_CONNECTION_INFO);
        }
    }

    /**
     * Requests four permissions under the caller's code; the result handler checks only
     * grantResults[0], the fine-location result.
     */
    private void getPermision(int code) {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,//位置信息、
                Manifest.permission.ACCESS_COARSE_LOCATION, // 寻找设备，蓝牙
                Manifest.permission.BLUETOOTH, // 链接设备蓝牙
                Manifest.permission.BLUETOOTH_ADMIN,
        }, code);
    }

    /**
     * Stops detection and unregisters each receiver only if its flag says it was registered, so
     * nothing is unregistered twice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeviceDetector.getInstance(getApplicationContext()).stopDetectingDevice();
        if (mReceiverTag) {
            mReceiverTag = false;
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        if (mReceiverTagservice) {
            mReceiverTagservice = false;
            unregisterReceiver(uploadService);
            uploadService = null;
        }

        if (mReceiverTagnfc) {
            mReceiverTagnfc = false;
            unregisterReceiver(nfc_broadcastReceiver);
            nfc_broadcastReceiver = null;
        }

        // Pending messages are dropped before handlers are nulled so no queued message runs
        // against a destroyed screen.
        mDevicdeDetectHandler.removeCallbacksAndMessages(null);
        cinnamonApplication.removeHandler(UPDATE_DEVICE_CONNECTION_INFO, mDevicdeDetectHandler);
        if (mUpdateHandler != null) {
            mUpdateHandler.removeCallbacksAndMessages(null);
            mUpdateHandler = null;
        }

        // Nulling timeHandler and homeHandle ends the polling threads: an interrupt during sleep
        // is caught and the loop continues, but on the next tick each thread sees its handler
        // null, dismisses the loading dialog and returns.
        timeHandler.removeCallbacksAndMessages(null);
        timeHandler = null;
        homeHandle.removeCallbacksAndMessages(null);
        homeHandle = null;
        timeThread.interrupt();
        mDevicdeDetectHandler = null;
        mAdapter = null;
        mViewPager.setOnPageChangeListener(null);
        setContentView(R.layout.layout_home);
    }

    private static final String PACKAGE_URL_SCHEME = "package:";

    /**
     * Opens this app's system details page; way 3 returns under ADDRESS_CODE and 0 under
     * ADDRESS_CODE_CAMERA, and any other value opens nothing.
     */
    private void startSystemSettings(int way) {
        // 查应用详情
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));

        if (way == 3) {
            startActivityForResult(intent, ADDRESS_CODE);
        } else if (way == 0) {
            startActivityForResult(intent, ADDRESS_CODE_CAMERA);
        }

    }

    private static final int PERMISSION_REQUEST_CODE = 2020;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean canReadSD;
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_CODE://读写SD卡
                // Each case ignores an empty result array, which Android delivers when a
                // permission request is interrupted.
                if (grantResults.length != 0) {
                    canReadSD = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (canReadSD) {
                        gotoPermittedPage();
                    } else {
                        showMissingPermissionDialog();
                    }
                }
                break;
            case REQUEST_CAMERA_PERMISSION: //摄像头权限
                if (grantResults.length != 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        gotoPermittedPage();
                    } else {
                        // shouldShowRequestPermissionRationale returns false after "don't ask
                        // again", so the user is sent to settings; its result returns under
                        // ADDRESS_CODE_CAMERA and reruns requestPermisstion. Otherwise the camera
                        // request starts again.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, permissions[0])) {
                            //选择了不再提示
                            final SingleDialog singleDialog = new SingleDialog(HomeActivity.this);
                            singleDialog.setTitle(getResources().getString(R.string.feedback_camera_title_message));
                            singleDialog.setMessage(getResources().getString(R.string.feedback_camera_restart_permission_message));
                            singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_move), new SingleDialog.onPositiveOnclickListener() {
                                @Override
                                public void onPositiveClick() {
                                    startSystemSettings(0);
                                    singleDialog.dismiss();
                                }
                            });
                            if (!isFinishing()) {
                                singleDialog.show();
                            }
                        } else {
                            requestPermisstion();
                        }
                    }
                }
                break;
            case REQUEST_CODE_FOR_BT_PERMISSION: //蓝牙定位权限
                if (grantResults.length != 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // updateApp(2) opens the update screen without the visibility check that
                        // updateApp(1) applies.
                        updateApp(2);
                        cinnamonApplication.detectAllVailablePrinters(null, MSG_DEVICE_FOUND);
                        cinnamonApplication.detectAllVailablePrinters(mDevicdeDetectHandler, UPDATE_DEVICE_CONNECTION_INFO);
                    } else {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, permissions[0])) {
                            showRestartPermision(0);
                        } else {
                            requestBTRelatedPermission(0);
                        }
                        // A denial stops the upgrade check from opening the add-printer popup,
                        // then the upgrade query still runs.
                        showPopupWindow = false;
                        updateApp(1);
                    }

                }
                break;
            case REQUEST_CODE_FOR_BT_PERMISSION_TWO:
                if (grantResults.length != 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        showMissingDialog();
                        cinnamonApplication.detectAllVailablePrinters(null, MSG_DEVICE_FOUND);
                        cinnamonApplication.detectAllVailablePrinters(mDevicdeDetectHandler, UPDATE_DEVICE_CONNECTION_INFO);
                    } else {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, permissions[0])) {
                            showRestartPermision(1);

                        } else {
                            requestBTRelatedPermission(1);
                        }
                        showPopupWindow = false;
                    }

                }


                break;
            // Code 2 from requestBTRelatedPermission ends here: on grant detection starts and the
            // add-printer popup opens; on denial the user is sent to settings or asked again.
            case REQUEST_CODE_FOR_BT_PERMISSION_THREE:
                if (grantResults.length != 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        cinnamonApplication.detectAllVailablePrinters(null, MSG_DEVICE_FOUND);
                        cinnamonApplication.detectAllVailablePrinters(mDevicdeDetectHandler, UPDATE_DEVICE_CONNECTION_INFO);
                        showAddPrinterPopupWindow();
                    } else {
                        Log.e("this is photoPreview", ActivityCompat
                                .shouldShowRequestPermissionRationale(HomeActivity.this, permissions[0])
                                + "---");
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, permissions[0])) {
                            showRestartPermision(2);

                        } else {
                            requestBTRelatedPermission(2);
                        }
                        showPopupWindow = false;
                    }
                }


                break;
            case REQUEST_CALL_PHONE:
                if (grantResults.length != 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(HomeActivity.this, ARDetectActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }
                break;
            case INSTALL_PACKAGES_REQUESTCODE:
                if (grantResults.length != 0) {
                    // Without install permission the unknown-sources screen opens; its result
                    // under GET_UNKNOWN_APP_SOURCES calls intentService whatever the user chose.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        intentService();
                    } else {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES);
                    }
                }
                break;
        }
    }

    /**
     * Explains the location need, then requests it under the request code that matches b (0, 1 or
     * 2), so onRequestPermissionsResult resumes the same follow-up.
     */
    private void showRestartPermisionAfter(final int b) {

        final SingleDialog singleDialog = new SingleDialog(HomeActivity.this);
        singleDialog.setTitle("重要提示");
        singleDialog.setMessage(getResources().getString(R.string.permission_after));
        singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_ok), new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                if (b == 0) {
                    getPermision(REQUEST_CODE_FOR_BT_PERMISSION);
                } else if (b == 1) {
                    getPermision(REQUEST_CODE_FOR_BT_PERMISSION_TWO);
                } else if (b == 2) {
                    getPermision(REQUEST_CODE_FOR_BT_PERMISSION_THREE);
                }

                singleDialog.dismiss();
            }
        });
        if (!isFinishing()) {
            singleDialog.show();
        }

    }


    /**
     * Inserts at index 0, so every printer card precedes the trailing cards; instantiateItem fills
     * the card from the bound record at the same position.
     */
    private void getInfo() {
        View view = getLayoutInflater().inflate(R.layout.layout_xp_home_pager_product_info, null);
        mPagerChildViews.add(0, view);
    }

    /**
     * Sends the user to app settings with way 3 so the result returns under ADDRESS_CODE.
     */
    private void showRestartPermision(int a) {
        final SingleDialog singleDialog = new SingleDialog(HomeActivity.this);
        singleDialog.setTitle("请打开定位权限");
        singleDialog.setMessage(getResources().getString(R.string.permission_message));
        singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_move), new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                startSystemSettings(3);
                singleDialog.dismiss();
            }
        });
        if (!isFinishing()) {
            singleDialog.show();
        }


    }

    private void getPrinter() {
        View view = getLayoutInflater().inflate(R.layout.layout_home_pager_add_new_printer, null);
        view.findViewById(R.id.xp_home_add_printer).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTHomeVC_addPrinter") {
            @Override
            protected void onNoDoubleClick(View v) {
                showAddPrinterPopupWindow();
            }
        });
        mPagerChildViews.add(view);
    }

    private void getPurchase() {
        View view = getLayoutInflater().inflate(R.layout.layout_xp_home_pager_purchase, null);
        mPagerChildViews.add(view);
        view.findViewById(R.id.xp_home_pager_buy_printer).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTHomeVC_buy") {
            @Override
            protected void onNoDoubleClick(View v) {
                mProductToBuy = PURCHASE_PRODUCT_TYPE_PRINTER;
                buyProduct();
            }
        });
    }

    /**
     * 页面及圆点指示器
     */
    private void getData() {
        int numOfBoundDevice = PrinterRecord.getBoundPrinterRecords().size();
        int totalPages = numOfBoundDevice + 2;
        for (int i = 0; i < totalPages; i++) {
            if (i < numOfBoundDevice) {
                getInfo();
            } else if (i == numOfBoundDevice) {
                if (numOfBoundDevice == 0) {
                    getPrinter();
                } else {
                    getPurchase();
                }
            } else {
                if (numOfBoundDevice == 0) {
                    getPurchase();
                } else {
                    getPrinter();
                }
            }
        }

        // Dot 0 starts white to match the initial page; every later dot gets a left margin so they
        // are evenly spaced.
        for (int i = 0, len = totalPages; i < len; i++) {
            ImageView imageView = new ImageView(this);
            if (i == 0) {
                imageView.setBackgroundResource(R.drawable.shape_round_dot_white);
            } else {
                imageView.setBackgroundResource(R.drawable.shape_round_dot_transparent);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i != 0) {
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.xp_home_dot_indicator_margin_left);
            }
            mIndicatorGroup.addView(imageView, params);
        }
    }

    private void initPager() {
        getData();
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Recolors the dots so only the one at the selected position is white; it relies on
            // the dot count equalling the page count.
            @Override
            public void onPageSelected(int position) {
                int count = mIndicatorGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    ImageView v = (ImageView) mIndicatorGroup.getChildAt(i);
                    if (i == position) {
                        v.setBackgroundResource(R.drawable.shape_round_dot_white);
                    } else {
                        v.setBackgroundResource(R.drawable.shape_round_dot_transparent);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mAdapter = new XPHomeAdapter();
        mViewPager.setAdapter(mAdapter);
    }

    /**
     * Needs the network to fetch the purchase link; the loading dialog stays until the reply, then
     * an error dialog or the link opened as a view intent follows.
     */
    private void buyProduct() {
        if (!isNetworkAvailable()) {
            showToast("请检查网络连接后重试", 2);
            return;
        }

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage("加载中");
        if (!isFinishing()) {
            loadingDialog.show();
        }

        GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "GET", "{}", "/v1/res/shop/buy_link/ca/", new GallanorApiFacade.GallanorRequestCallBack() {
            @Override
            public void onFinish(int result, String data) {
                if (loadingDialog != null && !HomeActivity.this.isFinishing()) {
                    loadingDialog.dismiss();
                }
                if (result != 0) {
                    SingleDialog singleDialog = new SingleDialog(HomeActivity.this);
                    singleDialog.setTitle("提示");
                    singleDialog.setMessage("加载出错，请重试");
                    singleDialog.setPositiveOnclickListener("好的", new SingleDialog.onPositiveOnclickListener() {
                        @Override
                        public void onPositiveClick() {
                            singleDialog.dismiss();
                        }
                    });
                    if (!isFinishing()) {
                        singleDialog.show();
                    }
                    return;
                }
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(data);
                    String buyingUrl = jsonObj.getString("url");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(buyingUrl));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reacts only when the UploadHome extra equals errorUpload, by offering the browser download.
     */
    BroadcastReceiver uploadService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("UploadHome").equals("errorUpload")) {
                intentBrowser();
            }
        }
    };

    /**
     * Shows the firmware-finished dialog for the first bluetoothFinish message; showloading then
     * blocks repeats.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("data").equals("bluetoothFinish") && showloading == 0) {
                showAlertfinishDialog();
                showloading = 1;
            }
        }
    };

    /**
     * Builds a new popup unless one is already showing, so repeated taps do not stack popups.
     */
    private void showAddPrinterPopupWindow() {
        if (mPairePrinterPopupWindow == null) {
            showPopup();
        } else if (!mPairePrinterPopupWindow.isShowing()) {
            showPopup();
        }
    }

    /**
     * The next button and the bottom strip both advance the two-step guide in getPrintJump; the
     * top, bottom and close areas all dismiss it. NFC presence picks the background image and the
     * bottom strip height.
     */
    private void showPopup() {
        mPairePrinterPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View popupView = getLayoutInflater().inflate(R.layout.popup_start_add_printer, null, false);
        mPairedPrinterBtn = (TextView) popupView.findViewById(R.id.popup_add_printer_next);
        mPairedPrinterBtn.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTHomeVC_jumpSet") {
            @Override
            public void onNoDoubleClick(View v) {
                getPrintJump();
            }
        });
        //底部按钮
        relative_bottom = (RelativeLayout) popupView.findViewById(R.id.relative_bottom);
        relative_bottom.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTHomeVC_nextStep") {
            @Override
            public void onNoDoubleClick(View v) {
                getPrintJump();
            }
        });
        //背景
        iv_background = (ImageView) popupView.findViewById(R.id.iv_background);
        relative_background = (RelativeLayout) popupView.findViewById(R.id.relative_background);
        if (adapter == null) {
            relative_background.setBackgroundResource(R.mipmap.xp_home_help_03_nonfc);
            ViewGroup.LayoutParams layoutParams = relative_bottom.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.alert_dialog_tittle_height);
            relative_bottom.setLayoutParams(layoutParams);
        } else {
            relative_background.setBackgroundResource(R.mipmap.xp_home_help_03_nfc);
            ViewGroup.LayoutParams layoutParams = relative_bottom.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.alert_dialog_button_height);
            relative_bottom.setLayoutParams(layoutParams);
        }
        mPairePrinterPopupWindow.setContentView(popupView);
        //背景框三个点击事件
        popupView.findViewById(R.id.relative_top).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTHomeVC_addClose") {
            @Override
            public void onNoDoubleClick(View v) {
                closetitle();
            }
        });

        popupView.findViewById(R.id.relative_buttom).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTHomeVC_addClose") {
            @Override
            public void onNoDoubleClick(View v) {
                closetitle();
            }
        });
        //关闭
        popupView.findViewById(R.id.tv_close).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTHomeVC_addClose") {
            @Override
            public void onNoDoubleClick(View v) {
                closetitle();
            }
        });
        //是否有虚拟键
        if (checkDeviceHasNavigationBar()) {
            init(POPUP_SHOWING);
        }
        mPairePrinterPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER_VERTICAL, 0, 0);
    }

    private void closetitle() {
        if (mPairePrinterPopupWindow != null) {
            mPairePrinterPopupWindow.dismiss();
        }
        if (checkDeviceHasNavigationBar()) {
            init(POPUP_CLOSED);
        }
    }

    /**
     * A two-step guide keyed on the button text: the first tap swaps the help image and relabels
     * the button; the second opens Bluetooth settings under JUMP_POPOP_BLUETOOTH and sets homeItem
     * so a running TimeThread stops its spinner.
     */
    private void getPrintJump() {
        if (mPairedPrinterBtn.getText().equals(getString(R.string.home_next))) {
            if (adapter == null) {
                iv_background.setBackgroundResource(R.mipmap.xp_home_help_04_nonfc);
            } else {
                iv_background.setBackgroundResource(R.mipmap.xp_home_help_04_nfc);
            }
            mPairedPrinterBtn.setText(R.string.home_comming_set);
        } else if (mPairedPrinterBtn.getText().equals(getString(R.string.home_comming_set))) {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivityForResult(intent, JUMP_POPOP_BLUETOOTH);
            homeItem = 1;
            if (mPairePrinterPopupWindow != null) {
                mPairePrinterPopupWindow.dismiss();
            }
            if (checkDeviceHasNavigationBar()) {
                init(POPUP_CLOSED);
            }
        }
    }

    /**
     * Seeds mBoundDeviceNames from the stored records, then creates the handler that turns
     * detection reports into UI state. A null device means a disconnect, an unknown name means a
     * newly bound printer, a known other name means a switch, and the same name only marks that a
     * device is already connected.
     */
    private void instanceHandler() {
        mBoundDeviceNames.addAll(PrinterRecord.getAllBoundDeviceNames());
        mDevicdeDetectHandler = new CinnamonApplication.DetectHandler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != UPDATE_DEVICE_CONNECTION_INFO) {
                    return;
                }
                PrintDevice connectedDevice = (PrintDevice) msg.obj;
                // A disconnect acts only if a name was shown, so repeated null reports do nothing;
                // the toast and broadcast are skipped while mDisconnectedAsJobCleared is set.
                if (connectedDevice == null) {
                    if (!TextUtils.isEmpty(mConnectedDeviceName)) {
                        mConnectedDeviceName = null;
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        isBluetoothstate = false;
                        if (!mDisconnectedAsJobCleared) {
                            showWaringToast("打印机连接断开", 2);
                            connectedstatus = false;
                            homestatus = false;
                            sendConnectPrint();
                        }
                    }
                    return;
                }

                String name = connectedDevice.getDeviceName();
                if (!TextUtils.isEmpty(name)) {
                    // A new printer: its name is recorded, the list returned by
                    // getBoundPrinterRecords is reversed, and pages and dots are rebuilt so the
                    // pager can jump to page 0.
                    if (!mBoundDeviceNames.contains(name)) {
                        mConnectedDeviceName = name;
                        mConnectedDeviceSku = PrinterRecord.getCurrentConnectedDeviceSku();
                        if (!mDisconnectedAsJobCleared) {
                            showSuccessToast("已成功连接打印机" + name, 2);
                        }
                        sendConnectPrint();
                        connectedstatus = true;
                        homestatus = true;
                        mBoundDeviceNames.add(name);
                        Collections.reverse(PrinterRecord.getBoundPrinterRecords());
                        mPagerChildViews.clear();
                        mIndicatorGroup.removeAllViews();
                        getData();
                        isProgress = false;
                        mAdapter.notifyDataSetChanged();
                        mViewPager.setCurrentItem(0);
                        if (deviceSize == 1 && loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    } else {
                        // Switching to another bound printer selects the card whose record name
                        // matches; if no record matches, targetIndex stays -1 and the page is left
                        // unchanged.
                        if (!name.equals(mConnectedDeviceName)) {
                            if (!mDisconnectedAsJobCleared) {
                                showSuccessToast("已成功连接打印机" + name, 2);
                            }
                            sendConnectPrint();
                            mConnectedDeviceName = name;
                            connectedstatus = true;
                            mConnectedDeviceSku = PrinterRecord.getCurrentConnectedDeviceSku();
                            homestatus = true;
                            isProgress = false;
                            isBluetoothstate = false;
                            mDisconnectedAsJobCleared = false;
                            int targetIndex = -1;
                            for (PrinterRecord.Record r : PrinterRecord.getBoundPrinterRecords()) {
                                if (name.equals(r.deviceName)) {
                                    targetIndex = PrinterRecord.getBoundPrinterRecords().indexOf(r);
                                    break;
                                }
                            }
                            if (targetIndex != -1) {
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                mViewPager.setCurrentItem(targetIndex);
                            }
                            if (deviceSize == 1 && loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        } else {
                            isBluetoothstate = true;
                        }
                    }
                }
                // While connected, a change of sku reported by PrinterRecord refreshes the cards;
                // a null local sku becomes "" first so equals can be called on it.
                if (connectedstatus) {
                    if (PrinterRecord.getCurrentConnectedDeviceSku() != null) {
                        if (mConnectedDeviceSku == null) {
                            mConnectedDeviceSku = "";
                        }
                        if (!mConnectedDeviceSku.equals(PrinterRecord.getCurrentConnectedDeviceSku())) {
                            mConnectedDeviceSku = PrinterRecord.getCurrentConnectedDeviceSku();
                            mConnectedDeviceName = PrinterRecord.getCurrentConnectedDeviceName();
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                // A firmware check starts only after the app-upgrade step has finished, the device
                // reports a firmware version other than -1, no other check runs and this screen is
                // in front; a level below 709 ends handling here.
                if (cinnamonApplication.getAppUpdtefinish() == 1) {
                    if (P2PService.getFirmwareMajorVersion() != -1) {
                        if (!mIsCheckingUpatingApp && !mIsUpdatingFirmware && isCurrentActivityVisible(HomeActivity.this.getClass().getSimpleName())) {
                            batteryLevel = connectedDevice.getBatteryLevel();
                            if (batteryLevel < 709) {
                                return;
                            }
                            mIsUpdatingFirmware = true;
                            checkFirmwareUpdateStatus();
                        }
                    }
                }
            }
        };
    }

    private void sendConnectPrint() {
        Intent intent1 = new Intent(PRINTLIST_ACTION);
        HomeActivity.this.sendBroadcast(intent1);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Installs the downloaded APK if present; from Android N the file is shared through the app's
     * FileProvider authority with read permission, since file URIs cannot be passed to other apps
     * there.
     */
    private void instalApk() {
        File apkFile = new File(mSavePath, apkname);
        if (!apkFile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(this, "com.gallanor.xprint.fileProvider", apkFile);
            i.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A name set by another screen as removed triggers a full rebuild of the pages and drops
        // that name, then is cleared so the rebuild happens once.
        if (!TextUtils.isEmpty(cinnamonApplication.getRemoveDeviceName())) {
            if (mPagerChildViews != null) {
                mPagerChildViews = new LinkedList<>();
            }
            if (mBoundDeviceNames.size() != 0) {
                if (mBoundDeviceNames.contains(cinnamonApplication.getRemoveDeviceName())) {
                    mBoundDeviceNames.remove(cinnamonApplication.getRemoveDeviceName());
                }
            }
            mIndicatorGroup.removeAllViews();
            initPager();
            cinnamonApplication.setRemoveDeviceName("");
        }
        // A download that finished while this screen was hidden is installed now; otherwise the
        // same firmware-check conditions as the detect handler apply, with at least one printer
        // from getPrinters.
        if (mHasAvailableUpdatingApp) {
            instalApk();
            mHasAvailableUpdatingApp = false;
        } else {
            if (cinnamonApplication.getAppUpdtefinish() == 1) {
                if (P2PService.getFirmwareMajorVersion() != -1) {
                    if (!mIsCheckingUpatingApp && !mIsUpdatingFirmware && getPrinters() != null && getPrinters().size() > 0) {
                        if (batteryLevel < 709) {
                            return;
                        }
                        mIsUpdatingFirmware = true;
                        checkFirmwareUpdateStatus();
                    }
                }
            }
        }
        PictureUtils.deleteThumbFile(PictureUtils.getSaveEditThumbnailDir(this), null);
        if (getPrinters() != null && getPrinters().size() > 0) {
            mDisconnectedAsJobCleared = false;
        }
        // Shows the unread dot when the server reports unread messages; a zero count hides it only
        // when no app upgrade is pending.
        GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "GET", "{}", "/v1/bd/user_messages/stat/", new GallanorApiFacade.GallanorRequestCallBack() {
            @Override
            public void onFinish(int result, String data) {
                if (result == 0) {
                    Integer number;
                    try {
                        JSONObject obj = new JSONObject(data);
                        number = obj.getInt("unread");
                        if (number > 0) {
                            iv_version_circle.setVisibility(View.VISIBLE);
                            unreadNumber = number;
                        } else {
                            if (!isDownload) {
                                iv_version_circle.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * Routes by the tapped menu id and stores the matching FUNCTION_MODULE value, album, id or ar,
     * for the next screens.
     */
    private void gotoPermittedPage() {
        if (mResourceIdForRequestPermission == R.id.xp_home_album_menu_group) {
            sp.edit().putString("FUNCTION_MODULE", "album").commit();
            Intent intent = new Intent(HomeActivity.this, AlbumListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("From_Album", true);
            startActivity(intent);
        } else if (mResourceIdForRequestPermission == R.id.xp_home_idcard_menu_group) {
            sp.edit().putString("FUNCTION_MODULE", "id").commit();
            Intent intent = new Intent(HomeActivity.this, ChooseIDCardSizeActivity.class);
            intent.putExtra("From_ID_CARD", true);
            startActivity(intent);
        } else if (mResourceIdForRequestPermission == R.id.xp_home_ar_menu_group) {
            sp.edit().putString("FUNCTION_MODULE", "ar").commit();
            Intent intent = new Intent(HomeActivity.this, VideoListActivityV2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Camera permission gates all three menu entries; when it is missing, an explanation dialog
     * comes first and onRequestPermissionsResult continues the flow.
     */
    private void requestPermisstion() {

        if (ActivityCompat.checkSelfPermission(HomeActivity.this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            //没有获取权限
            final SingleDialog singleDialog = new SingleDialog(HomeActivity.this);
            singleDialog.setTitle("提示");
            singleDialog.setMessage(getResources().getString(R.string.feedback_camera_permission_message));
            singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_ok), new SingleDialog.onPositiveOnclickListener() {
                @Override
                public void onPositiveClick() {
                    ActivityCompat.requestPermissions(HomeActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA_PERMISSION);
                    singleDialog.dismiss();
                }
            });
            if (!isFinishing()) {
                singleDialog.show();
            }

        } else {
            gotoPermittedPage();
        }
    }

    /**
     * Message 1 is the 20-second timeout: spinner off and timeout dialog. Message 2 is an early
     * connection, 3 a return from Bluetooth settings via the popup; both stop the spinner, and
     * only 3 refreshes the cards.
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (deviceSize == 1 && loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    isProgress = false;
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    showAlerttimeoutDialog();
                    break;
                case 2:
                    isProgress = false;
                    break;
                case 3:
                    isProgress = false;
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };


    /**
     * Spins the image around its centre once per second with no end, until instantiateItem clears
     * the animation.
     */
    private void startAnimation(ImageView progressImg) {
        RotateAnimation rotateAnimation;
        rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(-1);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setStartOffset(10);
        progressImg.setAnimation(rotateAnimation);
    }


    /**
     * Offers the Bluetooth settings; the result under JUMP_BLUETOOTH starts the connecting spinner
     * through getLoading.
     */
    private void showMissingDialog() {
        final MessageDialog messageDialog = new MessageDialog(HomeActivity.this);
        messageDialog.setTitle("提示");
        messageDialog.setMessage("是否立刻前往设置连接打印机");
        messageDialog.setNegativeOnclickListener("稍后连接", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                messageDialog.dismiss();
            }
        });
        messageDialog.setPositiveOnclickListener("前往设置", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivityForResult(intent, JUMP_BLUETOOTH);
                messageDialog.dismiss();
            }
        });
        if (!isFinishing()) {
            messageDialog.show();
        }


    }


    private void showMissingPermissionDialog() {
    }

    private boolean showPopupWindow = true;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and handed to exit, so the default finish never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exit() {
        // An open popup takes the first back press; its reference is cleared even if dismiss
        // throws, so the next press reaches the exit logic.
        if ((mPairePrinterPopupWindow != null) && mPairePrinterPopupWindow.isShowing()) {
            try {
                if (!isFinishing() && mPairePrinterPopupWindow != null) {
                    mPairePrinterPopupWindow.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mPairePrinterPopupWindow = null;
            }
            if (checkDeviceHasNavigationBar()) {
                init(POPUP_CLOSED);
            }
        } else {
            if (!isExit) {
                isExit = true;
                showToast(R.string.system_exit, 2);
                mUpdateHandler.sendEmptyMessageDelayed(APP_EXIT_CODE, 2000);
            } else {
                // The second press within 2 seconds stops uploads, resets the application's
                // download and update flags and finishes.
                removeALLActivity();
                stopService(new Intent(HomeActivity.this, UploadService.class));
                cinnamonApplication.setDown_load(0);
                cinnamonApplication.setUpload_status(0);
                cinnamonApplication.setAppUpdtefinish(0);
                cinnamonApplication.setDownload(false);
                finish();
            }
        }
    }

    /**
     * a decides visibility handling: 1 opens the update screen only if this screen is in front,
     * any other value always opens it. A -403 reply logs out after one second, clearing stored
     * login data, printer records and caches and starting LoginActivity in a new task.
     */
    private void updateApp(int a) {
        //检查是否有新版本，及时更新
        JSONObject o;
        o = new JSONObject();
        try {
            final String version = getVersion();
            o.put("version", version);
            GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "GET", o.toString(), "/v1/res/xprint/app/upgrade/", new GallanorApiFacade.GallanorRequestCallBack() {
                @Override
                public void onFinish(int result, String data) {
                    try {
                        if (result == -403) {
                            showToast("账号登录过期，请重新登录", 2);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences sp = getSharedPreferences("HISCENE_SP",
                                            Context.MODE_PRIVATE);
                                    SharedPreferences spp = getSharedPreferences("Gallanor",
                                            Context.MODE_PRIVATE);
                                    SharedPreferences cc = getSharedPreferences("GALLANOR_TU",
                                            Context.MODE_PRIVATE);
                                    cc.edit().remove("PHONE_SP").commit();
                                    sp.edit().remove("SELCTED_COLLECTION_ID").commit();
                                    spp.edit().remove("GALLANOR_TOKEN").commit();
                                    spp.edit().remove("GALLANOR_ID").commit();
                                    spp.edit().remove("UNION_ID").commit();
                                    spp.edit().remove("GALLANOR_TOKEN").commit();

                                    PrinterRecord.removeAllPrinterRecord(HomeActivity.this);
                                    removeALLActivity();
                                    cinnamonApplication.setDown_load(0);
                                    cinnamonApplication.setUpload_status(0);
                                    cinnamonApplication.setAppUpdtefinish(0);
                                    DiskCacheManager.Instance().clearCache(getApplicationContext());
                                    File file = new File(FilePath.Instance().getKeyPath());
                                    if (file != null && file.exists()) {
                                        file.delete();
                                    }
                                    Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 1000);
                        } else if (result == 0) {
                            JSONObject jsonObject = new JSONObject(data);
                            Log.e("this is jsonObject", data);
                            boolean upgrade = jsonObject.getBoolean("upgrade");
                            //true 为有更新，false为无更新[Boolean]
                            if (!upgrade) {
                                // 无更新
                                cinnamonApplication.setAppUpdtefinish(1);
                                mIsCheckingUpatingApp = false;
                                if (deviceNames.size() == 0 && showPopupWindow) {
                                    cinnamonApplication.setUpload_status(1);
                                    showAddPrinterPopupWindow();
                                }

                            } else {
                                iv_version_circle.setVisibility(View.VISIBLE);
                                isDownload = true;
                                //有更新
                                String new_version = jsonObject.getString("new_version");//版本名称
                                String url = jsonObject.getString("url").replaceAll(" ", "");//apk的下载url
                                String description = jsonObject.getString("description");//更新说明
                                // A null size becomes 0; a value is the file size in bytes.
                                if (jsonObject.isNull("size")) {
                                    size = 0f;
                                } else {
                                    size = (float) jsonObject.getDouble("size");// 文件大小 byte
                                }
                                boolean must = jsonObject.getBoolean("must");//是否强制升级
                                String md5 = jsonObject.getString("md5");
                                // The upgrade is offered only when the server's version name
                                // differs from the installed one.
                                if (!new_version.equals("" + version)) {
                                    if (a == 1) {
                                        if (isCurrentActivityVisible(HomeActivity.this.getClass().getSimpleName())) {
                                            getFilename(url, new_version, size, description, must, md5);
                                        } else {
                                            mIsCheckingUpatingApp = false;
                                        }
                                    } else {
                                        getFilename(url, new_version, size, description, must, md5);
                                    }
                                } else {
                                    LogUtil.LogD("no need to update app");
                                    mIsCheckingUpatingApp = false;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists the download directory, creating it if missing (then it is empty). If any file's MD5
     * appears inside the server md5 string and the upgrade is optional, the step is marked
     * finished without asking; otherwise the update screen opens.
     */
    private void getFilename(String apkurl, String new_version, float size, String description, boolean must, String md5) {
        File file = new File(apkurlname);
        if (!file.exists()) {
            file.mkdirs();
        }
        File[] f = file.listFiles();

        if (f == null || f.length == 0) {
            getVersionIntent(apkurl, new_version, size, description, must, home_updateApp);
        } else {
            for (int i = 0; i < f.length; i++) {
                final String path = GetFileCode.getFileMD5(f[i]);
                if (md5.contains(path)) {
                    home_updateApp = true;
                }
            }
            if (home_updateApp && !must) {
                cinnamonApplication.setAppUpdtefinish(1);
            } else {
                getVersionIntent(apkurl, new_version, size, description, must, home_updateApp);
            }
        }
    }

    /**
     * apkname is the text after the last slash, so a URL ending in /files/xp.apk gives xp.apk.
     * Size is sent in megabytes: 5242880 bytes / 1024 / 1024 gives "5.0". The reply returns under
     * request code 1020.
     */
    private void getVersionIntent(String apkurl, String new_version, float size, String description, boolean must, boolean home_updateApp) {
        apkname = apkurl.substring(apkurl.lastIndexOf("/") + 1);
        if (apkurl != null) {
            Intent intent = new Intent(HomeActivity.this, HomeUpdateAppActivity.class);
            intent.putExtra("APP_APK_URL", apkurl);
            intent.putExtra("APP_APK_CODE", new_version);
            intent.putExtra("UPDATE_APP_SIZE", String.valueOf(size / 1024 / 1024));
            intent.putExtra("UPDATE_APP_CONTENT", description);
            intent.putExtra("APP_CODE_MUST", must);
            intent.putExtra("APP_UPLOAD_FINISH_STATUS", home_updateApp);
            startActivityForResult(intent, 1020);
        }
    }

    /**
     * Returns the installed versionName, or "" if the package lookup fails, so the upgrade query
     * is still sent.
     */
    public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Downloading needs both the URL and file name from the update screen's result; without them
     * only a failure toast is shown.
     */
    private void intentService() {
        if (apkurl != null && apkname != null) {
            showToast("正在后台下载", 2);
            Intent intent = new Intent(HomeActivity.this, UploadService.class);
            intent.putExtra("uploadappUrl", apkurl);
            intent.putExtra("apkname", apkname);
            startService(intent);
        } else {
            showToast("下载失败", 2);
        }
    }

    /**
     * On an NDEF_DISCOVERED notice, turns Bluetooth on, points the P2P layer at the address read
     * from the tag and starts detection with message code -1; without a Bluetooth adapter nothing
     * happens.
     */
    BroadcastReceiver nfc_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getStringExtra("data");

            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                Log.e("this is jinlaile", "jinlaelesds");
                String address = intent.getStringExtra("nfcData");
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    LogUtil.LogD("该手机不支持蓝牙");
                    return;
                }

                mBluetoothAdapter.enable();
                P2PService.changeSpecificPrinter(address);
                ((CinnamonApplication) getApplication()).detectAllVailablePrinters(null, -1);

            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1020:
                // Result code 1024 means the user chose to download; from Android O the app must
                // be allowed to install packages, otherwise that permission is requested first.
                // Any other result ends the update check.
                if (resultCode == 1024) {
                    apkurl = data.getStringExtra("APP_APK_URL");
                    apkname = apkurl.substring(apkurl.lastIndexOf("/") + 1);//连接截取出来
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        boolean b = getPackageManager().canRequestPackageInstalls();
                        if (b) {
                            intentService();
                        } else {
                            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{
                                    Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUESTCODE);
                        }
                    } else {
                        intentService();
                    }
                } else {
                    mIsCheckingUpatingApp = false;
                }
                break;
            case GET_UNKNOWN_APP_SOURCES:
                intentService();
                break;
            case ADDRESS_CODE_CAMERA:
                requestPermisstion();
                break;
        }
        // Bluetooth may still be turning on when settings returns, so one second check runs 2
        // seconds later before giving up.
        if (requestCode == JUMP_BLUETOOTH) {
            if (bluetoothAdapter.isEnabled()) {
                getLoading();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothAdapter.isEnabled()) {
                            getLoading();
                        }
                    }
                }, 2000);
            }
        }

        if (requestCode == JUMP_POPOP_BLUETOOTH) {
            if (bluetoothAdapter.isEnabled()) {
                bigLoading();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothAdapter.isEnabled()) {
                            bigLoading();
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * Used after the popup's settings trip: shows a blocking loading dialog and starts HomeThread,
     * which ends it on connection or after 20 seconds.
     */
    private void bigLoading() {
        deviceSize = 1;
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage("正在连接");
        if (!isFinishing() && loadingDialog != null) {
            loadingDialog.show();
        }
        timeNumber = 0;
        new HomeThread().start();


    }

    /**
     * Shows the spinner only when no printer is connected, then starts a fresh TimeThread if the
     * old one terminated, or the shared one if it was never started.
     */
    private void getLoading() {
        if (getPrinters() != null) {
            if (getPrinters().size() == 0) {
                timeNumber = 0;
                isProgress = true;
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }

                if (timeThread.getState().name().equals("TERMINATED")) {
                    new TimeThread().start();
                } else {
                    if (!isBluetooth) {
                        timeThread.start();
                        isBluetooth = true;
                    }
                }

            }
        }
    }

    /**
     * 20S打印机未连接
     */
    class TimeThread extends Thread {
        @Override
        public void run() {
            // Each second increments timeNumber and, in this order, posts 1 at 20 seconds, 2 on a
            // connection when homeSize is 1, or 3 when homeItem is set; each post ends the thread.
            while (true) {
                try {
                    Thread.sleep(1000);
                    timeNumber++;
                    if (timeHandler == null) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        return;
                    }
                    if (timeNumber >= 20) {
                        if (timeHandler != null) {
                            Message message = new Message();
                            message.what = 1;
                            timeHandler.sendMessage(message);
                            return;
                        }
                    }
                    if (homeSize == 1) {
                        if (homestatus) {
                            if (timeHandler != null) {
                                homestatus = false;
                                Message message = new Message();
                                message.what = 2;
                                timeHandler.sendMessage(message);
                                return;
                            }
                        }
                    }
                    if (homeItem == 1) {
                        if (timeHandler != null) {
                            homeItem = 0;
                            Message messageItem = new Message();
                            messageItem.what = 3;
                            timeHandler.sendMessage(messageItem);
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void showAlerttimeoutDialog() {
        final SingleDialog singleDialog = new SingleDialog(HomeActivity.this);
        singleDialog.setTitle("提醒");
        singleDialog.setMessage("连接超时，请检查蓝牙设置后再试");
        singleDialog.setPositiveOnclickListener("好的", new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                singleDialog.dismiss();
            }
        });
        if (!isFinishing()) {
            singleDialog.show();
        }
    }

    /**
     * Message 1 closes the loading dialog and shows the timeout; message 2 only closes it because
     * a printer connected.
     */
    private Handler homeHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    showAlerttimeoutDialog();
                    break;
                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * 20S打印机未连接
     */
    class HomeThread extends Thread {
        @Override
        public void run() {
            // Polls once a second: posts 1 after 20 seconds, or 2 as soon as getPrinters lists any
            // device.
            while (true) {
                try {
                    Thread.sleep(1000);
                    timeNumber++;

                    if (homeHandle == null) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        return;
                    }
                    if (timeNumber >= 20) {
                        if (homeHandle != null) {
                            Message message = new Message();
                            message.what = 1;
                            homeHandle.sendMessage(message);
                            return;
                        }
                    }
                    if (getPrinters().size() != 0) {
                        if (homeHandle != null) {
                            Message message = new Message();
                            message.what = 2;
                            homeHandle.sendMessage(message);
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showAlertfinishDialog() {
        SingleDialog singleDialog = new SingleDialog(this);
        singleDialog.setTitle("固件更新");
        singleDialog.setMessage("固件已成功升级到最新版本,你可开启打印并连接打印机后继续使用");
        singleDialog.setPositiveOnclickListener("好的", new SingleDialog.onPositiveOnclickListener() {

            @Override
            public void onPositiveClick() {
                singleDialog.dismiss();
            }
        });
        if (!isFinishing()) {
            singleDialog.show();
        }
    }

    /**
     * Pages are the prebuilt views in mPagerChildViews; cards below the bound count are filled
     * from the bound record at the same position on each instantiation.
     */
    class XPHomeAdapter extends PagerAdapter {

        public XPHomeAdapter() {
        }

        @Override
        public int getCount() {
            return mPagerChildViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View singleView = mPagerChildViews.get(position);
            // The same view object is reused each time, and a view can have only one parent, so it
            // is detached from any previous container first.
            if (singleView.getParent() != null) {
                ((ViewGroup) singleView.getParent()).removeView(singleView);
            }
            container.addView(singleView);
            if (position < PrinterRecord.getBoundPrinterRecords().size()) {
                TextView numberOfPrintedPhotosLabel = (TextView) singleView.findViewById(R.id.xp_home_printer_photo_count);
                TextView printerNameLabel = (TextView) singleView.findViewById(R.id.xp_home_product_brand_name);
                ImageView progressImg = (ImageView) singleView.findViewById(R.id.xp_home_battery_img);
                TextView printerNumberLabel = (TextView) singleView.findViewById(R.id.xp_home_product_last4_number);
                TextView xp_home_battery_text = (TextView) singleView.findViewById(R.id.xp_home_battery_text);
                LinearLayout linearLayout = (LinearLayout) singleView.findViewById(R.id.xp_home_product_connected_group);
                LinearLayout xp_home_product_disconnected_group = (LinearLayout) singleView.findViewById(R.id.xp_home_product_disconnected_group);
                RelativeLayout relative_message = (RelativeLayout) singleView.findViewById(R.id.relative_message);
                RelativeLayout relative_home_top = (RelativeLayout) singleView.findViewById(R.id.relative_home_top);
                TextView tv_num = (TextView) singleView.findViewById(R.id.tv_num);
                TextView tv_body = (TextView) singleView.findViewById(R.id.tv_body);
                ImageView iv_dianliang = (ImageView) singleView.findViewById(R.id.iv_dianliang);
                TextView xp_tv = (TextView) singleView.findViewById(R.id.tv_xp);
                TextView tv_num_type = (TextView) singleView.findViewById(R.id.tv_num_type);
                ImageView iv_icon = (ImageView) singleView.findViewById(R.id.iv_icon);
                ImageView iv_bluetooth = (ImageView) singleView.findViewById(R.id.iv_bluetooth);
                ImageView progressBar = (ImageView) singleView.findViewById(R.id.progressBar);
                TextView xp_home_unjoin_text = (TextView) singleView.findViewById(R.id.xp_home_unjoin_text);

                PrinterRecord.Record record = PrinterRecord.getBoundPrinterRecords().get(position);
                String deviceName = record.deviceName;
                xp_tv.setText(deviceName);
                int batterylevel = record.batteryLevel;
                tv_body.setVisibility(View.GONE);

                // The progress state applies to every printer card, and the disconnected text is
                // set either way.
                if (isProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                    iv_bluetooth.setVisibility(View.INVISIBLE);
                    startAnimation(progressBar);
                    xp_home_unjoin_text.setText("正在连接");
                } else {
                    progressBar.setVisibility(View.GONE);
                    progressBar.clearAnimation();
                    iv_bluetooth.setVisibility(View.VISIBLE);
                    xp_home_unjoin_text.setText("打印机未连接");
                }

                // Only the card whose name equals mConnectedDeviceName shows the connected group,
                // white text and a battery icon; the rest show the greyed product image and a
                // tap-to-connect handler.
                if (deviceName.equals(mConnectedDeviceName)) {
                    xp_home_product_disconnected_group.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.VISIBLE);
                    relative_message.setVisibility(View.VISIBLE);
                    Log.e("this is relative1", record.toString());

                    // The two listed sku strings choose colored product images; a null or any
                    // other sku falls back to the default image.
                    if (record.sku == null) {
                        iv_icon.setImageResource(R.mipmap.xp_hone_pic_product);
                    } else if (record.sku.equals("DMP100C#CN2")) {
                        iv_icon.setImageResource(R.mipmap.xp_hone_pic_product_orange);
                    } else if (record.sku.equals("DMP100F#CN2")) {
                        iv_icon.setImageResource(R.mipmap.xp_hone_pic_product_pink);
                    } else {
                        iv_icon.setImageResource(R.mipmap.xp_hone_pic_product);
                    }

                    printerNameLabel.setTextColor(getResources().getColor(android.R.color.white));
                    printerNumberLabel.setTextColor(getResources().getColor(android.R.color.white));
                    numberOfPrintedPhotosLabel.setTextColor(getResources().getColor(R.color.white));
                    xp_home_battery_text.setTextColor(getResources().getColor(R.color.white));
                    getBattery(iv_bluetooth, batterylevel, tv_num);

                    xp_tv.setTextColor(getResources().getColor(R.color.white));
                } else {
                    xp_home_product_disconnected_group.setVisibility(View.VISIBLE);
                    linearLayout.setVisibility(View.GONE);
                    relative_message.setVisibility(View.GONE);

                    if (record.sku == null) {
                        iv_icon.setImageResource(R.mipmap.xp_hone_pic_product_unjoin);
                    } else if (record.sku.equals("DMP100C#CN2")) {
                        iv_icon.setImageResource(R.mipmap.xp_hone_pic_product_unjoin_orange);
                    } else if (record.sku.equals("DMP100F#CN2")) {
                        iv_icon.setImageResource(R.mipmap.xp_hone_pic_product_unjoin_pink);
                    } else {
                        iv_icon.setImageResource(R.mipmap.xp_hone_pic_product_unjoin);
                    }
                    Log.e("this is relative2", record.toString());
                    iv_bluetooth.setBackgroundResource(R.mipmap.xp_home_bt_off);
                    printerNameLabel.setTextColor(getResources().getColor(R.color.login_send_verify_no_disable));
                    printerNumberLabel.setTextColor(getResources().getColor(R.color.login_send_verify_no_disable));
                    xp_tv.setTextColor(getResources().getColor(R.color.login_left_xieyi));
                    relative_home_top.setOnClickListener(new NoDoubleClickListener(HomeActivity.this, "TAP_EVENT_HTHomeVC_connect") {
                        @Override
                        public void onNoDoubleClick(View v) {
                            if (!isBluetoothstate) {
                                requestBTRelatedPermission(1);
                            } else {
                                showToast("当前已有设备连接", 2);
                            }
                        }
                    });
                }
            }
            return singleView;
        }

        /**
         * Maps the level to an icon in bands 10 wide above 709: 710–719 gives power_01 plus a
         * charge warning, 735 gives power_04, anything above 789 gives power_10; 709 or below
         * gives power_00 and the strongest warning.
         */
        private void getBattery(ImageView iv_bluetooth, int batterylevel, TextView tv_body) {
            tv_body.setVisibility(View.GONE);

            if (batterylevel > 709) {
                if (batterylevel > 709 && batterylevel <= 719) {
                    iv_bluetooth.setBackgroundResource(R.mipmap.px_home_icon_power_01);
                    tv_body.setVisibility(View.VISIBLE);
                    tv_body.setText("电量低，请立即充电");
                } else if (batterylevel > 719 && batterylevel <= 729) {
                    iv_bluetooth.setBackgroundResource(R.mipmap.px_home_icon_power_03);
                } else if (batterylevel > 729 && batterylevel <= 739) {
                    iv_bluetooth.setBackgroundResource(R.mipmap.px_home_icon_power_04);
                } else if (batterylevel > 739 && batterylevel <= 749) {
                    iv_bluetooth.setBackgroundResource(R.mipmap.px_home_icon_power_05);
                } else if (batterylevel > 749 && batterylevel <= 759) {
                    iv_bluetooth.setBackgroundResource(R.mipmap.px_home_icon_power_06);
                } else if (batterylevel > 759 && batterylevel <= 769) {
                    iv_bluetooth.setBackgroundResource(R.mipmap.px_home_icon_power_07);
                } else if (batterylevel > 769 && batterylevel <= 779) {
                    iv_bluetooth.setBackgroundResource(R.mipmap.px_home_icon_power_08);
                } else if (batterylevel > 779 && batterylevel <= 789) {
                    iv_bluetooth.setBackgroundResource(R.mipmap.px_home_icon_power_09);
                } else if (batterylevel > 789) {
                    iv_bluetooth.setBackgroundResource(R.mipmap.px_home_icon_power_10);
                }
            } else {
                iv_bluetooth.setBackgroundResource(R.mipmap.px_home_icon_power_00);
                tv_body.setVisibility(View.VISIBLE);
                tv_body.setText("电量过低，请立即充电");
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged re-instantiate every page, which is how
            // progress and connection changes reach the cards.
            return POSITION_NONE;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applies the no-popup bar style each time the screen becomes visible.
        if (checkDeviceHasNavigationBar()) {
            init(POPUP_CLOSED);
        }
    }

    //添加打印机弹窗显示与关闭时的系统栏样式
    private static final int POPUP_SHOWING = 1;
    private static final int POPUP_CLOSED = 0;

    /**
     * Both styles lay content under the system bars with sticky immersion; the closed style also
     * hides the navigation bar, while the popup style leaves it visible. The flags exist from
     * KitKat on, hence the version check.
     */
    private void init(int flag) {

        int options;
        if (flag == POPUP_SHOWING) {
            options = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {

            options = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && checkDeviceHasNavigationBar()) {
            decorView.setSystemUiVisibility(options);
        }
    }

    /**
     * Starts from the platform's config_showNavigationBar, then lets the qemu.hw.mainkeys property
     * override it: "1" means hardware keys and no bar, "0" forces a bar. A reflection failure
     * keeps the config value.
     */
    public boolean checkDeviceHasNavigationBar() {
        //通过判断设备是否有返回键、菜单键(不是虚拟键,是手机硬件)来确定是否有navigation bar
        boolean hasNavigationBar;
        Resources rs = getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        } else {
            hasNavigationBar = false;
        }
        //系统“隐藏virtual key”设置
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    /**
     * Copies previously printed photos into the newer store once, on a background thread, then
     * records SAVE_PATH_FLAG so later launches skip it; if the directory is missing or empty the
     * flag stays unset and the check repeats next launch.
     */
    private void movePhoto() {
        SharedPreferences printImage = getSharedPreferences("PRINTED_IMAGE_SAVE_PATH", Context.MODE_PRIVATE);
        String flag = printImage.getString("SAVE_PATH_FLAG", "");

        if (TextUtils.isEmpty(flag)) {
            Log.e("this is movePhoto", "goto");
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    String path = PictureUtils.getPrintedPhotoDir(HomeActivity.this);
                    if (!TextUtils.isEmpty(path)) {
                        File dir = new File(path);
                        if (dir.exists()) {
                            File[] listFiles = dir.listFiles();
                            if (!TextUtils.isEmpty(flag) || listFiles == null || listFiles.length == 0) {
                                return;
                            }

                            for (int i = 0; i < listFiles.length; i++) {

                                SavePrintPhoto.savePrintedPhoto(HomeActivity.this, listFiles[i].getPath(), "", "");
                            }
                            printImage.edit().putString("SAVE_PATH_FLAG", "getOldPrintedImage").commit();
                        }
                    }
                }
            }.start();
        }
    }
}
