/*
 * An abstract activity base that gives screens extending it shared lifecycle work: on create it
 * sets a transparent status bar and registers itself with the application's activity list, on
 * resume and pause it logs page enter and leave events, and on destroy it unregisters. It also
 * checks connectivity, shows toasts and dialogs, and drives a firmware update:
 * checkFirmwareUpdateStatus reads the printer firmware version, asks the server whether an upgrade
 * exists, and, when HomeActivity is in front, offers a dialog that opens BluetoothOtaActivity. A
 * runtime-permission flow is tied together by the write_type field. requestAllPermission records
 * which feature is asking, showWritePermisionAfter explains and requests,
 * onRequestPermissionsResult proceeds or points the user to app settings, and onActivityResult
 * runs the check again on return from settings.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.crashlytics.android.Crashlytics;
import com.gallanor.printer.device.PrintDevice;
import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.utils.AppErrorRecordFacade;
import com.gallanor.xprint.utils.LogMessageList;
import com.gallanor.xprint.utils.LogPageList;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.widget.Permissions;
import com.gallanor.xprint.widget.SingleDialog;
import com.gallanor.xprint.widget.XToast;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.ppvp.P2PService;
import com.calravio.ppvp.PrintService;

import io.fabric.sdk.android.Fabric;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseView extends PickitActivity {
	private CinnamonApplication cinnamonApplication;
	private int netMobile;
	public static final String TAG = "Cinnamon";
	protected static boolean hasUpdateFirmware;
	/**
	 * This class never assigns the dialog, yet updateFirmware's callback writes progress into it,
	 * so a subclass must set it before a download status arrives.
	 */
	protected ProgressDialog mUpdateDialog;
	protected static boolean mDisconnectedAsJobCleared;
	private Context context;
	private PopupWindow mPairePrinterPopupWindow;
	private EditText mPrinterNameText;

	/**
	 * This is the field the printer, activity-list and header helpers read; it is assigned in
	 * onCreate, so those helpers need onCreate to have run first.
	 */
	private CinnamonApplication application;
	/**
	 * The list lives in the application object, so every activity built on this class sees the
	 * same printers.
	 */
	protected List<PrintDevice> getPrinters(){
		return  application.getPrinters();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags are applied here, before onCreate returns to the subclass.
		setTheImmersiveTittleBar();
		Fabric.with(this, new Crashlytics());

		cinnamonApplication = (CinnamonApplication) getApplication();

		if (application == null) {
			// 得到Application对象
			application = (CinnamonApplication) getApplication();
		}
		// mContext must be set before addActivity, because addActivity hands mContext to the
		// application.
		mContext = this;
		addActivity();
	}

	/**
	 * Paired with removeActivity, which onDestroy calls, so the application's list holds only
	 * activities that are still alive.
	 */
	public void addActivity(){
		application.addActivity_(mContext);
	}
	public void removeActivity(){
		application.removeActivity_(mContext);
	}
	public void removeALLActivity(){
		application.removeALLActivity_();
	}
	@Override
	protected void onStop() {
		super.onStop();

		LogUtil.LogD("release handler at onStop method of " + this.getClass().getSimpleName());
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity();
	}
	@Override
	protected void onResume() {
		super.onResume();
		Runtime.getRuntime().gc();
		//开始页统计
		if (!TextUtils.isEmpty(LogPageList.setEnterList(this.getClass().getSimpleName()))){
			LogMessageList.LogList list = new LogMessageList.LogList();
			list.event_id =LogPageList.setEnterList(this.getClass().getSimpleName());
			// The event time is in whole seconds, e.g. 1700000000500 ms becomes 1700000000.
			list.create_time = System.currentTimeMillis() / 1000;
			LogMessageList.addLogMessage(list, this);
		}

	}
	@Override
	protected void onPause() {
		super.onPause();

		//结束页统计
		if (!TextUtils.isEmpty(LogPageList.setLeaveList(this.getClass().getSimpleName()))) {
			LogMessageList.LogList list = new LogMessageList.LogList();
			list.event_id = LogPageList.setLeaveList(this.getClass().getSimpleName());
			list.create_time = System.currentTimeMillis() / 1000;
			LogMessageList.addLogMessage(list, this);
		}

	}

	/**
	 * Looks only at the top activity of the most recent task: another package gives false,
	 * otherwise the short class name (e.g. ".view.HomeActivity") is matched by substring, so a
	 * name that merely contains activityName also counts.
	 */
	protected boolean isCurrentActivityVisible(String activityName) {
		ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		ComponentName componentInfo = null;
		String packageName = getPackageName();
		if (taskInfo != null) {
			componentInfo = taskInfo.get(0).topActivity;
			if (!packageName.equals(componentInfo.getPackageName())) {
				return false;
			}
			return componentInfo.getShortClassName().contains(activityName);
		}
		return false;
	}

	/**
	 * Reports true when any mobile or Wi-Fi network is connected; other network types are ignored.
	 */
	protected boolean isNetworkAvailable() {
		boolean isavailable = false;
		boolean isConnectedWifi = false;
		//判断是否存在第二个网络
		if (Build.VERSION.SDK_INT >= 21) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			Network[] networks = cm.getAllNetworks();
			NetworkInfo networkInfo;
			StringBuilder sb = new StringBuilder();
			for (Network mNetwork : networks) {
				networkInfo = cm.getNetworkInfo(mNetwork);
				if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE || networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
					// The non-short-circuit OR accumulates over all networks, so one connected
					// network keeps the result true.
					isConnectedWifi = isConnectedWifi | networkInfo.isConnected();
				}
			}
			isavailable = isConnectedWifi;
		} else {
			// Before API 21, Wi-Fi is checked first and mobile only if Wi-Fi is down; a missing
			// mobile NetworkInfo counts as not connected.
			ConnectivityManager connManager= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetworkInfo  = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileNetworkInfo  = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			isavailable = wifiNetworkInfo.isConnected();
			if (!isavailable) {
				isavailable = mobileNetworkInfo != null && mobileNetworkInfo.isConnected();
			}
		}
		return isavailable;

	}
	public void NetworkshowAlertDialog() {
		if (!isNetworkAvailable()) {
			// Uses toast mode 2, the same mode showWaringToast passes.
			showToast("当前网络不能用，请检查网络", 2);
		}
	}

	/**
	 * update printer's firmware
	 *
	 * @param filePath firmware file path in the sdcard
	 */
	protected void updateFirmware(String filePath) {
		// With no printer in the shared list the update is skipped silently.
		if(getPrinters()== null || getPrinters().size() == 0){
			return;
		}

		if (TextUtils.isEmpty(filePath)) {
			LogUtil.LogD("update exit,the file path for firmware file is empty");
			return;
		}

		// Only the first printer in the list is updated.
		PrintDevice printer = getPrinters().get(0);
		// The level is compared in the device's own units: a reading of 499 stops here, while 500
		// proceeds.
		if (printer.getBatteryLevel() < 500) {
			LogUtil.LogD("update exit because of limited battery");
			return;
		}

		printer.updateFirmware(0xffff, filePath, new PrintDevice.PrintStatusCallback() {
			@Override
			public void onStatusChanged(String description, String code) {
				LogUtil.LogD(String.format("update firmware: statusCode=%s statusDes=%s", code, description));
				// For status "8" the text between the last "(" and the last ")" is parsed as a
				// percent, e.g. "downloading (42)" shows "42%", and at 100 the full description is
				// shown instead; non-numeric text there throws NumberFormatException inside the
				// callback.
				if (code.equals("8") && description.contains("(")) {  //downloading firmware file
					int percent = Integer.valueOf(description.substring(description.lastIndexOf("(") + 1, description.lastIndexOf(")")));
					if (percent < 100) {
						mUpdateDialog.setMessage(percent + "%");
					} else {
						mUpdateDialog.setMessage(description);
					}
				}
			}
		});
	}

	/**
	 * download the firmware file and then update the printer with it
	 *
	 * @param md5Sum the md5Sum String for the firmware
	 */
	protected void downloadFirmware(String md5Sum) {
		// The file is saved under PictureUtils' edit-thumbnail directory; response code 0 means
		// the second argument is the local file path, and on any other code that string is only
		// logged.
		GallanorApiFacade.getInstance().downloadFirmwareResource(PictureUtils.getSaveEditThumbnailDir(this), md5Sum, new GallanorApiFacade.GallanorRequestCallBack() {
			@Override
			public void onFinish(int responseCode, String fileLocalPath) {
				if (responseCode == 0) {
					updateFirmware(fileLocalPath);
				} else {
					LogUtil.LogD("download firmware update file fail: " + fileLocalPath);
				}
			}
		});
	}
	/**
	 * This starts BluetoothOtaActivity directly; the receiving screen must read the "otaUrl" and
	 * "checkSum" extra keys used here.
	 */
	protected void showUpdateFirmwareConfirmDialog(String otaUrl, int checkSum) {
		//confirm to update printer's firmware
		Intent intent = new Intent(this, BluetoothOtaActivity.class);
		intent.putExtra("otaUrl", otaUrl);
		intent.putExtra("checkSum", checkSum);
		startActivity(intent);
	}


	/**
	 * query /v1/res/xprint/fw/upgrade/ with the current firmware version
	 * and ask the user to update if a newer firmware is available
	 */
	protected void checkFirmwareUpdateStatus() {
		// Polls up to 10000 times with no pause until the major version is non-negative, which the
		// code treats as connected.
		int count = 0;
		int majorFwVersion = P2PService.getFirmwareMajorVersion();
		while (majorFwVersion < 0 && count < 10000) {
			majorFwVersion = P2PService.getFirmwareMajorVersion();
			count++;
		}
		// The versions are read again here, e.g. major 3 and minor 12 give "3.12".
		final String firmwareVersion = String.format("%s.%s", P2PService.getFirmwareMajorVersion(),
				P2PService.getFirmwareMinorVersion());
		if (P2PService.getFirmwareMajorVersion() < 0) {//not connected
			LogUtil.LogD("check firmware update status abort as version is:" + firmwareVersion);
			return;
		}
		// The version check and its logging run on any screen, but only HomeActivity goes on to
		// ask the server.
		if (!this.getClass().getSimpleName().equals("HomeActivity")){
			return;
		}
		JSONObject jsonParams = new JSONObject();
		try {
			LogUtil.LogD("firmware version:" + firmwareVersion);
			jsonParams.put("version", firmwareVersion);
			// The request goes out as a GET with the JSON text as its parameters and with headers
			// built by the application.
			GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "GET", jsonParams.toString(), "/v1/res/xprint/fw/upgrade/", new GallanorApiFacade.GallanorRequestCallBack() {
				@Override
				public void onFinish(int responseCode, String responseString) {
					if (responseCode == 0) {
						try {
							LogUtil.LogD("update firmware response json:" + responseString);
							JSONObject jsonObject = new JSONObject(responseString);
							// A missing "upgrade" key throws JSONException, which the catch below
							// only prints, so no dialog appears.
							Boolean upgrade = jsonObject.getBoolean("upgrade");
							LogUtil.LogD("need to update printer firmware?" + (upgrade ? "yes" : "no"));
							if (upgrade) {
								// Without a running PrintService the update is abandoned and an
								// internal error tagged "Bt" is recorded.
								if (PrintService.printService == null) {
									AppErrorRecordFacade.getInstance(BaseView.this).addInnerErrorLog("firmware update aborted because PrintService is stoped", "Bt");
									return;
								}
								final String otaUrl = jsonObject.getString("url");
								// getString throws when "new_version" or "description" is absent,
								// so both keys must be present for the dialog to show, even though
								// only url and checksum are passed on.
								String newVersion = jsonObject.getString("new_version");
								String description = jsonObject.getString("description");
								final int checkSum = jsonObject.getInt("checksum");
								showAlertDialog(otaUrl, checkSum);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the prompt only while HomeActivity is the top activity, and skips show() when this
	 * activity is finishing.
	 */
	private void showAlertDialog(final String otaUrl, final int checkSum) {
		if (isCurrentActivityVisible(HomeActivity.class.getSimpleName())){
			final SingleDialog singleDialog = new SingleDialog(this);
			singleDialog.setTitle("固件更新");
			singleDialog.setMessage("检测到新的固件版本，请立即更新");
			singleDialog.setPositiveOnclickListener("立即更新", new SingleDialog.onPositiveOnclickListener() {
				@Override
				public void onPositiveClick() {
					showUpdateFirmwareConfirmDialog(otaUrl, checkSum);
					singleDialog.dismiss();
				}
			});
			if (!isFinishing()){
				singleDialog.show();
			}
		}
	}

	// 设置沉浸式状态栏
	private void setTheImmersiveTittleBar() {
		// API 19 and 20 get a translucent status bar; API 21 and up instead lay content out behind
		// a transparent status bar; older versions are left unchanged.
		if (hasKitKat() && !hasLollipop()) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else if (hasLollipop()) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		}
	}

	private static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	private static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	protected Map<String, String> generateHeadParams() {
		return application.generateHeadParams();
	}

	/**
	 * The mode argument is 0 for plain, 1 for success and 2 for warning toasts; the int overloads
	 * resolve a string resource first.
	 */
	public void showToast(String text, int time) {
		showToast(text, time, 0);
	}

	public void showToast(int text, int time) {
		showToast(getResources().getString(text), time, 0);
	}

	public void showSuccessToast(String text, int time) {
		showToast(text, time, 1);
	}

	public void showSuccessToast(int text, int time) {
		showToast(getResources().getString(text), time, 1);
	}

	public void showWaringToast(String text, int time) {
		showToast(text, time, 2);
	}

	public void showWaringToast(int text, int time) {
		showToast(getResources().getString(text), time, 2);
	}

	public void showToast(int text, int time, int mode) {
		showToast(getResources().getString(text), time, mode);
	}

	public void showToast(String text, int time, int mode) {
		// Toasts requested while the activity is finishing are dropped.
		if (!isFinishing()) {
			XToast.makeText(this, text, time, mode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode 1001 is tested before requestCode, so any request returning 1001 shows the
		// update-success dialog; otherwise a return from the settings screen (WRITE_CODE, 104)
		// runs the permission check again.
		if (resultCode == 1001) {
			showAlertfinishDialog();
		} else if (requestCode == WRITE_CODE){
			requestAllPermission(write_type,this);
		}
	}


	/**
	 * The only button just closes the dialog; nothing else happens after a successful update.
	 */
	private void showAlertfinishDialog() {
		final SingleDialog singleDialog = new SingleDialog(this);
		singleDialog.setTitle("固件更新");
		singleDialog.setMessage("固件已成功升级到最新版本");
		singleDialog.setPositiveOnclickListener("好的", new SingleDialog.onPositiveOnclickListener() {
			@Override
			public void onPositiveClick() {


				singleDialog.dismiss();
			}
		});
		if (!isFinishing()){
			singleDialog.show();
		}
	}

	/**
	 * ACTION_CALL dials straight away and needs the CALL_PHONE permission, so this is reached only
	 * once that permission is granted or on systems below API 23.
	 */
	private void intentPhone() {
		Intent intent = new Intent();
		// 直接拨出电话
		intent.setAction(Intent.ACTION_CALL);
		// 需要拨打的号码
		intent.setData(Uri.parse("tel:" + "4000000000"));
		startActivity(intent);
	}


	/**
	 * 二、判断权限是否被允许
	 */
	private BaseView mContext;
	/**
	 * Request codes run consecutively from 100 to 110, so inserting or reordering one shifts every
	 * later value. Being final with constant initializers lets these fields serve as switch
	 * labels.
	 */
	protected final int REQUEST_CODE_FOR_BT_PERMISSION = 100;
	protected final int REQUEST_CODE_FOR_BT_PERMISSION_TWO = REQUEST_CODE_FOR_BT_PERMISSION + 1;
	protected final int REQUEST_CODE_FOR_BT_PERMISSION_THREE = REQUEST_CODE_FOR_BT_PERMISSION_TWO + 1;
	protected final int REQUEST_CODE_FOR_WRITE_PERMISSION = REQUEST_CODE_FOR_BT_PERMISSION_THREE + 1;
	/**
	 * WRITE_CODE works out to 104; LOGIN is 105, USERCENTER 106, PHONE 107, MIC_PHONE 108,
	 * ADDRESS_BOOK 109 and CAMERA 110.
	 */
	protected final int WRITE_CODE = REQUEST_CODE_FOR_WRITE_PERMISSION + 1;
	protected final int LOGIN_WRITE_CODE = WRITE_CODE + 1;
	protected final int USERCENTER_WRITE_CODE = LOGIN_WRITE_CODE + 1;
	protected final int PHONE_CODE = USERCENTER_WRITE_CODE + 1;
	protected final int MIC_PHONE_CODE = PHONE_CODE + 1;
	protected final int ADDRESS_BOOK_CODE = MIC_PHONE_CODE + 1;
	protected final int CAMERA_CODE = ADDRESS_BOOK_CODE + 1;
	/**
	 * Each call to requestAllPermission overwrites this field, so the dialog, the permission
	 * callback and onActivityResult all act on the latest request only.
	 */
	private int write_type = -1; //判断是哪个页面需要用到的权限
	/**
	 * On API 23 and up, a missing permission opens the explanation dialog and a granted one goes
	 * straight to the feature; LOGIN_WRITE_CODE has no follow-up action, and MIC_PHONE_CODE or
	 * ADDRESS_BOOK_CODE match no case, so nothing happens for them.
	 */
	public void requestAllPermission(int type, Activity activity) {
		this.write_type = type;
		if (Build.VERSION.SDK_INT >= 23) {
			switch (type) {
				case LOGIN_WRITE_CODE://打开照片和视频
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						showWritePermisionAfter(activity);
					}
					break;
				case USERCENTER_WRITE_CODE://打开照片和视频
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						showWritePermisionAfter(activity);
					} else {
						if (this.write_type == USERCENTER_WRITE_CODE) {
							startActivity(new Intent(activity, UpdateAppActivity.class));
						}
					}
					break;
				case PHONE_CODE:
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						showWritePermisionAfter(activity);
					}else {
						intentPhone();
					}
					break;
				case CAMERA_CODE:
					if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						showWritePermisionAfter(activity);
					} else{
						startActivity(new Intent(this, ARDetectActivity.class));
					}
					break;
			}
		} else {//Android 6.0以下系统
			switch (write_type) {
				case USERCENTER_WRITE_CODE:
					startActivity(new Intent(activity, UpdateAppActivity.class));
					break;
				case PHONE_CODE:
					intentPhone();
					break;
				case CAMERA_CODE:
					startActivity(new Intent(this, ARDetectActivity.class));
					break;
			}
		}
	}

	//显示权限对话框
	private String dialogMessage = "";
	/**
	 * The dialogMessage field keeps its previous text when write_type matches none of the cases.
	 */
	private void showWritePermisionAfter(final Activity activity) {
		final SingleDialog singleDialog = new SingleDialog(this);
		singleDialog.setTitle("提示");
		switch (write_type) {
			case LOGIN_WRITE_CODE:
				dialogMessage = getResources().getString(R.string.read_permission_message);
				break;
			case USERCENTER_WRITE_CODE:
				dialogMessage = getResources().getString(R.string.read_permission_message);
				break;
			case PHONE_CODE:
				dialogMessage = getResources().getString(R.string.phone_permission_message);
				break;
			case CAMERA_CODE:
				dialogMessage = getResources().getString(R.string.camera_permission_message);
				break;
		}
		singleDialog.setMessage(dialogMessage);
		singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_ok), new SingleDialog.onPositiveOnclickListener() {
			@Override
			public void onPositiveClick() {

				switch (write_type) {
					case LOGIN_WRITE_CODE:
						// All four branches use the same request code, 103, so
						// onRequestPermissionsResult tells them apart by write_type, not by
						// request code.
						ActivityCompat.requestPermissions(activity, Permissions.PERMISSIONS_WRITE_STORAGE, REQUEST_CODE_FOR_WRITE_PERMISSION);
						break;
					case USERCENTER_WRITE_CODE:
						ActivityCompat.requestPermissions(activity, Permissions.PERMISSIONS_WRITE_STORAGE, REQUEST_CODE_FOR_WRITE_PERMISSION);
						break;
					case PHONE_CODE:
						ActivityCompat.requestPermissions(activity, Permissions.PERMISSIONS_PHONE_STORAGE, REQUEST_CODE_FOR_WRITE_PERMISSION);
						break;
					case CAMERA_CODE:
						ActivityCompat.requestPermissions(activity, Permissions.PERMISSIONS_CAMERA_STORAGE, REQUEST_CODE_FOR_WRITE_PERMISSION);
						break;
				}
				singleDialog.dismiss();
			}
		});
		if (!isFinishing()){
			singleDialog.show();
		}

	}

	/**
	 * These fields keep their last strings between calls, so an unmatched write_type reuses the
	 * earlier title and message.
	 */
	String permissionMessage = "";
	String permissionTitle = "";
	/**
	 * 三、处理回调结果：
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the request code 103 is handled; an empty grantResults means the request was
		// interrupted and nothing follows, and only grantResults[0] and permissions[0] are
		// examined.
		if (requestCode == REQUEST_CODE_FOR_WRITE_PERMISSION) {
			if (grantResults.length == 0) {
				//没有获取到用户授权
			} else {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					//用户授权,执行跳转操作
					Log.e("this is write_type", write_type + "");
					if (write_type == USERCENTER_WRITE_CODE) {
						startActivity(new Intent(this, UpdateAppActivity.class));
					}else if (write_type == PHONE_CODE){
						intentPhone();
					}else if (write_type == CAMERA_CODE){
						startActivity(new Intent(this, ARDetectActivity.class));
					}

				} else {
					//用户不同意,判断是否是禁止获取授权
					boolean write = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
					if (!write) {
						//禁止获取授权，弹出框 需要跳转到详情页面
						showRestartPermision();
					} else {
						//重新授权
						requestAllPermission(write_type, this);
					}
				}
			}
		}
	}

	/**
	 * The button opens the app's system settings page, and the return lands in onActivityResult
	 * with WRITE_CODE.
	 */
	private void showRestartPermision() {
		final SingleDialog singleDialog = new SingleDialog(this);
		switch (write_type) {
			case LOGIN_WRITE_CODE:
				permissionTitle = getResources().getString(R.string.read_title_message);
				permissionMessage = getResources().getString(R.string.read_restart_permission_message);
				break;
			case USERCENTER_WRITE_CODE:
				permissionTitle = getResources().getString(R.string.read_title_message);
				permissionMessage = getResources().getString(R.string.read_restart_permission_message);
				break;
			case PHONE_CODE:
				permissionTitle = getResources().getString(R.string.phone_title_message);
				permissionMessage = getResources().getString(R.string.phone_resatrt_permission_message);
				break;
			case CAMERA_CODE:
				permissionTitle = getResources().getString(R.string.camera_title_message);
				permissionMessage = getResources().getString(R.string.camera_restart_permission_message);
				break;
		}

		singleDialog.setTitle(permissionTitle);
		singleDialog.setMessage(permissionMessage);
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
		//启动系统设置的应用管理详情界面
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The scheme joined with the package name gives "package:<application id>", which points
		// the settings screen at this app.
		intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
		// When the user comes back from the settings screen, onActivityResult re-runs
		// requestAllPermission with the remembered write_type.
		startActivityForResult(intent, WRITE_CODE);//会回调onActivityResult

	}

	private static final String PACKAGE_URL_SCHEME = "package:"; // 方案

}
