/*
 * Checks the server for a newer app version, downloads the package through UploadService, shows
 * download progress and starts installation. onCreate reads the download state kept in
 * CinnamonApplication and then does one of three things: it runs the server check, offers install
 * at once, or registers broadcastReceiver to follow progress. The server response goes to
 * getFilename, which compares the MD5s of files in the package folder and then either offers to
 * install an existing file (showMissingDialog) or offers a download (getClick, then
 * intentService). Progress broadcasts reach the views through broadHandler. On Android 8 and
 * later, install permission is requested on the way, and the results come back through
 * onRequestPermissionsResult and onActivityResult.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.widget.GetFileCode;
import com.gallanor.xprint.widget.MessageDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新
 */

public class UpdateAppActivity extends BaseView implements View.OnClickListener {

  @BindView(R.id.tv_last_version)
  public TextView tv_last_version;
  @BindView(R.id.tv_next_version)
  public TextView tv_next_version;
  @BindView(R.id.tv_download)
  public TextView tv_download;
  @BindView(R.id.relative)
  public RelativeLayout relative;
  @BindView(R.id.tv_body)
  public TextView tv_body;
  @BindView(R.id.progressload)
  public ProgressBar progressload;
  @BindView(R.id.tv_upload)
  public TextView tv_upload;
  @BindView(R.id.relative_progress)
  public RelativeLayout relative_progress;
  @BindView(R.id.progressBar)
  public ProgressBar getProgressBar;
  @BindView(R.id.install)
  public TextView install;
  @BindView(R.id.relative_download)
  public RelativeLayout relative_download;
  private TextView tv_num;
  private PopupWindow mPurchasePopupWindow;
  /**
   * File name of the finished download, read from CinnamonApplication.getUrlString once progress
   * reaches 100. The install button passes it with mSavePath to instalApk, which does nothing
   * while it is empty.
   */
  private String downloadapkname = "";
  /**
   * Folder the install button looks in; onCreate sets it to the same folder as apkurlname.
   */
  private String mSavePath;
  /**
   * Created in onCreate on the main thread; the receiver posts DOWNLOADING messages to it so that
   * view updates run on that thread.
   */
  Handler broadHandler;
  private static final int CHECK_UPDATE = 1;
  private static final int DOWNLOAD_FINISH = 2;
  /**
   * Message codes for broadHandler; a DOWNLOADING message carries the broadcast action as obj.
   */
  private static final int DOWNLOADING = 3;
  private int REQUEST_READ_EXTERNAL_STORAGE_CODE = 2017;
  //判断权限
  private static final int INSTALL_PACKAGES_REQUESTCODE = 2018;
  /**
   * Activity request code for the unknown-sources settings screen, opened when the permission is
   * refused before a download; onActivityResult then starts the download.
   */
  private static final int GET_UNKNOWN_APP_SOURCES = 2019;
  /**
   * Permission request code used before installing an already-downloaded file from
   * showMissingDialog.
   */
  private static final int INSTALL_PACKAGES_REQUESTCODE_APK = 2016;
  /**
   * Shares 2016 with INSTALL_PACKAGES_REQUESTCODE_APK without a clash, because one is a permission
   * request code and the other an activity result code.
   */
  private static final int GET_UNKNOWN_APP_SOURCES_APK = 2016;
  private String app_version;
  //更新的路径
  private String uploadappUrl;
  /**
   * Text after the last slash of uploadappUrl; for example, a url ending in /files/x.apk gives
   * x.apk. It is passed to UploadService as the file name.
   */
  private String apkname;
  private String uploadversion;
  private String uploaddescription;
  /**
   * Set by getFilename when a file in the package folder matches the server MD5; update_url then
   * holds that file's name for showMissingDialog and the permission paths.
   */
  private boolean update_name = false;
  private String update_url = "";
  /**
   * Folder holding downloaded packages; getFilename scans it and creates it if it is missing.
   */
  private String apkurlname = PictureUtils.CINNAMON_APK;
  ProgressBar progressBar;
  /**
   * Application object holding the download state (isDownload, the getDown_load percent, the
   * getUrlString file name), which lets a reopened screen show progress again.
   */
  private CinnamonApplication cinnamonApplication;
  //  点击取消更新
  private boolean cancleUpdate = false;
  private float progress;
  /**
   * Latest progress fraction from a broadcast. The receiver writes it and broadHandler reads it as
   * a percent; for example, 0.375 becomes (int) 37.5 = 37.
   */
  private float data = 0.0f;
  /**
   * True while broadcastReceiver is registered. It stops getAppUpdate from registering a second
   * time and tells onDestroy whether to unregister.
   */
  private boolean mReceiverTag = false;
  private static final String BROADCAST = "jason.broadcast.action_update_activity";
  /**
   * Handles both registered actions: it shows the progress area, stores the fraction in data, and
   * passes the action string to broadHandler, which chooses the completion text from it.
   */
  BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      relative_progress.setVisibility(View.VISIBLE);
      progressload.setVisibility(View.GONE);
      data = intent.getFloatExtra("data", 0);
      new Thread() {
        public void run() {
          Message msg = broadHandler.obtainMessage();
          msg.what = DOWNLOADING;
          msg.obj = action;
          broadHandler.sendMessage(msg);
        }
      }.start();
      Log.e("this is data", "" + (int) (data * 100));
    }
  };

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_update);
    ButterKnife.bind(this);
    // Only DOWNLOADING does work. It redraws the bar and percent from data, and once the download
    // is done it picks up the file name for the install button.
    broadHandler = new Handler() {
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
          case CHECK_UPDATE:
            break;
          case DOWNLOAD_FINISH:
            break;
          case DOWNLOADING:
            String message = (String) msg.obj;
            // The percent is derived from data each time; data 0.5 sets both the bar and the label
            // to 50.
            getProgressBar.setProgress((int) (data * 100));
            tv_next_version.setText("正在更新中...");
            tv_upload.setText((int) (data * 100) + "%");
            tv_download.setVisibility(View.GONE);
            int da = (int) (data * 100);
            boolean upload = false;
            // The jason.broadcast.action_uploadapp action sends the user back to the home screen
            // to install and keeps the install row hidden; the other registered action,
            // action.activity, shows the install row.
            if (message.equals("jason.broadcast.action_uploadapp")) {
              upload = true;
            }
            String text = "更新完成，请安装更新包";

            if (upload) {
              text = "更新完成，请返回首页安装";
            }
            // At 100 or more the download counts as done, and the file name is read from the
            // application so instalApk can find the file.
            if (da >= 100) {
              tv_next_version.setText(text);
              if (!upload) {
                relative_download.setVisibility(View.VISIBLE);
              }
              downloadapkname = cinnamonApplication.getUrlString();
            }
            if (da == 100) {
              downloadapkname = cinnamonApplication.getUrlString();
            }
            break;
          default:
            break;
        }
      }
    };
    mSavePath = PictureUtils.CINNAMON_APK;
    // Must be set before the state checks below and before any broadcast reaches the handler,
    // which reads it.
    cinnamonApplication = (CinnamonApplication) getApplication();

    findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    tv_next_version.setText("正在检查更新...");
    tv_last_version.setText("V " + getVersion());
    tv_download.setVisibility(View.GONE);
    relative.setVisibility(View.GONE);
    // No download at 0 percent runs the server check. A download at 100 percent offers install at
    // once. Any other percent during a download registers the receiver to follow progress. No
    // download with a nonzero percent does neither.
    if (!cinnamonApplication.isDownload()) {
      if (cinnamonApplication.getDown_load() == 0) {
        getAppUpdate();
      }
    } else {
      if (cinnamonApplication.getDown_load() == 100) {
        relative_progress.setVisibility(View.VISIBLE);
        progressload.setVisibility(View.GONE);
        tv_upload.setText(cinnamonApplication.getDown_load() + "%");
        downloadapkname = cinnamonApplication.getUrlString();
        relative_download.setVisibility(View.VISIBLE);
        getProgressBar.setProgress(cinnamonApplication.getDown_load());
        tv_next_version.setText("更新完成，请安装更新包");
      } else {
        // The flag is set along with registering so that getAppUpdate skips a second registration
        // and onDestroy unregisters.
        mReceiverTag = true;
        IntentFilter filter = new IntentFilter("jason.broadcast.action_uploadapp");
        filter.addAction("action.activity");
        registerReceiver(broadcastReceiver, filter);
        relative_progress.setVisibility(View.VISIBLE);
        progressload.setVisibility(View.GONE);
        tv_upload.setText(cinnamonApplication.getDown_load() + "%");
        getProgressBar.setProgress(cinnamonApplication.getDown_load());
        tv_next_version.setText("正在更新中...");
      }
    }

    install.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTVersionVC_setup") {
      @Override
      public void onNoDoubleClick(View v) {
        // Until a finished download has been seen, downloadapkname is empty, so instalApk returns
        // without acting.
        instalApk(mSavePath, downloadapkname);
      }
    });

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    //如果在进行事件的处理后，返回为true,证明事件已经处理完毕，不需要再往下传播了
    //如果在进行事件的处理后，返回为false，表示你只是对此事件进行了加工，并没有消耗掉它，需要继续传播。
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {//具体的事件处理代码
      finish();
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.e("this is destory", "this is destory");
    // Unregisters only when registered, since unregistering a receiver that is not registered
    // throws IllegalArgumentException.
    if (mReceiverTag) {
      mReceiverTag = false;
      unregisterReceiver(broadcastReceiver);
    }

  }

  /**
   * 获取当前版本号
   *
   * @return
   */
  public String getVersion() {
    // Returns the installed versionName, or an empty string if the lookup throws; a null
    // versionName becomes the text "null". getAppUpdate sends this value to the server, and
    // onCreate displays it.
    try {
      PackageManager pm = getPackageManager();
      PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
      return String.valueOf(pi.versionName);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * 网络请求，获取新版本
   */
  private void getAppUpdate() {
    // Without a network it only shows a toast, and the checking text stays on screen.
    if (isNetworkConnected(this)) {
      JSONObject jsonRequest = new JSONObject();
      try {
        jsonRequest.put("version", getVersion());

        // Sends the current version as request parameters. In the callback, a nonzero resultCode
        // shows the retry dialog and 0 leads to parsing the JSON.
        GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(generateHeadParams(), "GET", jsonRequest.toString(), "/v1/res/xprint/app/upgrade/", new GallanorApiFacade.GallanorRequestCallBack() {
          @Override
          public void onFinish(int resultCode, String response) {
            Log.e("this is json", response);
            JSONObject j;
            try {
              if (resultCode != 0) {
                showNetworkErrMessage();
              } else {
                j = new JSONObject(response);
                progressload.setVisibility(View.GONE);
                // The response needs upgrade, and when upgrade is true also new_version, url,
                // description and md5; a missing key throws JSONException, which shows the retry
                // dialog.
                boolean needUpdate = j.getBoolean("upgrade");
                if (needUpdate) {
                  String new_version = j.getString("new_version");
                  String url = j.getString("url");
                  // Spaces are removed from the url before it is stored and split into a file
                  // name.
                  url = url.replaceAll(" ", "");
                  String description = j.getString("description");
                  String md5 = j.getString("md5");
                  uploadappUrl = url;//获取到apk路径后，点击更新的时候下载
                  apkname = uploadappUrl.substring(uploadappUrl.lastIndexOf("/") + 1);//获取到apk名字，更新的时候下载
                  getFilename(url, new_version, description, md5);
                  // Registered here so progress from a download started later reaches the screen.
                  // isFinishing avoids registering on a closing activity, and mReceiverTag
                  // prevents a second registration on retry.
                  if (!mReceiverTag && !isFinishing()) {
                    mReceiverTag = true;
                    IntentFilter filter = new IntentFilter("jason.broadcast.action_uploadapp");
                    filter.addAction("action.activity");
                    registerReceiver(broadcastReceiver, filter);
                    relative_progress.setVisibility(View.GONE);
                  }
                } else {
                  tv_next_version.setText("已是最新版本");
                  tv_download.setVisibility(View.GONE);
                  relative_progress.setVisibility(View.GONE);
                }

              }
            } catch (JSONException e) {
              e.printStackTrace();
              showNetworkErrMessage();
            }
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      //toast提示没有网络
      showToast("当前网络不能用，请检查网络", 2);
    }
  }

  /**
   * Retry runs getAppUpdate again. The dialog is shown only while the activity is not finishing.
   */
  private void showNetworkErrMessage() {
    MessageDialog messageDialog = new MessageDialog(this);
    messageDialog.setTitle("提示");
    messageDialog.setMessage("网络连接出错，请再次尝试");
    messageDialog.setPositiveOnclickListener("重试", new MessageDialog.onPositiveOnclickListener() {
      @Override
      public void onPositiveClick() {
        getAppUpdate();
        messageDialog.dismiss();
      }
    });

    messageDialog.setNegativeOnclickListener("取消", new MessageDialog.onNegativeOnclickListener() {
      @Override
      public void onNegativeClick() {
        messageDialog.dismiss();
      }
    });
    if (!isFinishing()) {
      messageDialog.show();
    }
  }

  /**
   * An empty or unlistable package folder goes straight to the download offer. Otherwise each
   * file's MD5 is checked with contains against the server md5 text; if several files match, the
   * last one listed ends up in update_url.
   */
  private void getFilename(String url, String new_version, String description, String md5) {
    File file = new File(apkurlname);
    if (!file.exists()) {
      file.mkdirs();
    }
    // listFiles returns null when the path is not a directory or cannot be read, which the next
    // check treats like an empty folder.
    File[] fs = file.listFiles();
    if (fs == null || fs.length == 0) {
      getClick(new_version, description);
    } else {
      for (int i = 0; i < fs.length; i++) {
        if (md5.contains(GetFileCode.getFileMD5(fs[i]))) {//MD5相同，已下载，安装
          update_name = true;
          update_url = fs[i].getName();

        }

      }
      // A match offers to install the existing file through showMissingDialog instead of
      // downloading again.
      if (update_name) {
        tv_download.setVisibility(View.VISIBLE);
        tv_download.setText("立即安装");
        tv_next_version.setText("已下载，但是未安装");
        tv_download.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTVersionVC_download") {
          @Override
          public void onNoDoubleClick(View v) {
            showMissingDialog();
          }
        });
        tv_body.setText(description);

      } else {//未下载，下载更新包
        getClick(new_version, description);
      }
    }
  }

  /**
   * Confirms install of the already-downloaded file named by update_url. On Android 8 and later,
   * when canRequestPackageInstalls is false, it requests the permission with
   * INSTALL_PACKAGES_REQUESTCODE_APK; the install then resumes in onRequestPermissionsResult or,
   * after the settings screen, in onActivityResult.
   */
  private void showMissingDialog() {
    MessageDialog messageDialog = new MessageDialog(this);
    messageDialog.setTitle("提示");
    messageDialog.setMessage("安装更新时需退出应用，是否立刻安装更新");
    messageDialog.setNegativeOnclickListener("暂不安装", new MessageDialog.onNegativeOnclickListener() {
      @Override
      public void onNegativeClick() {
        messageDialog.dismiss();

      }
    });

    messageDialog.setPositiveOnclickListener("立即安装", new MessageDialog.onPositiveOnclickListener() {
      @Override
      public void onPositiveClick() {
        messageDialog.dismiss();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          //先判断是否有安装未知来源应用的权限
          if (getPackageManager().canRequestPackageInstalls()) {
            instalApk(apkurlname, update_url);
          } else {
            ActivityCompat.requestPermissions(UpdateAppActivity.this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUESTCODE_APK);
          }
        } else {
          instalApk(apkurlname, update_url);
        }
      }
    });
    if (!isFinishing()) {
      messageDialog.show();
    }
  }

  /**
   * Offers the download. A tap hides the button, shows the progress area and starts UploadService
   * through intentService. It takes the same Android 8 permission detour as showMissingDialog, but
   * with INSTALL_PACKAGES_REQUESTCODE, so the download resumes rather than an install.
   */
  private void getClick(String new_version, String description) {

    tv_next_version.setText("检查到最新版本 V " + new_version);
    tv_download.setVisibility(View.VISIBLE);
    tv_download.setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTVersionVC_download") {
      @Override
      public void onNoDoubleClick(View v) {
        tv_download.setVisibility(View.GONE);
        relative_progress.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          //先判断是否有安装未知来源应用的权限
          if (getPackageManager().canRequestPackageInstalls()) {
            intentService();
          } else {
            ActivityCompat.requestPermissions(UpdateAppActivity.this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUESTCODE);
          }

        } else {
          intentService();
        }
      }
    });
    tv_body.setText(description);
  }

  private void intentService() {
    // Both values come from a parsed upgrade response; if either is missing, a toast is shown
    // instead of starting the service.
    if (uploadappUrl != null && apkname != null) {
      Intent intent = new Intent(this, UploadService.class);
      intent.putExtra("uploadappUrl", uploadappUrl);
      intent.putExtra("apkname", apkname);
      startService(intent);
    } else {
      showToast("下载失败", 2);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Each permission code resumes its own path. When the permission is refused, the
    // unknown-sources settings screen opens with the matching activity code, and onActivityResult
    // resumes that path.
    switch (requestCode) {
      case INSTALL_PACKAGES_REQUESTCODE_APK:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          instalApk(apkurlname, update_url);
        } else {
          //权限申请用户拒绝后的处理
          Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
          startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES_APK);
        }
        break;
      case INSTALL_PACKAGES_REQUESTCODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          intentService();
        } else {
          //权限申请用户拒绝后的处理
          Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
          startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES);
        }
        break;
    }
  }

  @Override

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Runs after the settings screen closes: GET_UNKNOWN_APP_SOURCES restarts the download, and
    // GET_UNKNOWN_APP_SOURCES_APK retries installing update_url.
    switch (requestCode) {
      case GET_UNKNOWN_APP_SOURCES:
        intentService();
        break;
      case GET_UNKNOWN_APP_SOURCES_APK:
        instalApk(apkurlname, update_url);
    }
  }


  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      default:
        break;
    }
  }

  public void instalApk(String filePath, String fileName) {
    // Returns without acting when either part is empty or the file is absent, so callers can
    // invoke it before a name is known.
    if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(fileName)) {
      return;
    }
    File file = new File(filePath, fileName);
    if (!file.exists()) {
      return;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // From Android 7, sharing a file: Uri with another app throws, so the package is shared
    // through the FileProvider authority with a read grant; older versions pass the file Uri
    // directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Uri contentUri = FileProvider.getUriForFile(this, "com.gallanor.xprint.fileProvider", file);//通过FileProvider创建一个content类型的Uri（android 7.0需要这样的方法来跨应用访问）

      intent.setDataAndType(contentUri, "application/vnd.android.package-archive");//对应apk类型
    } else {
      intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    startActivity(intent);
  }

  private void exeCommand(String command) {
    Runtime runtime = Runtime.getRuntime();
    Process proc;
    BufferedReader in;
    try {
      proc = runtime.exec(command);
      in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      String line = null;
      while ((line = in.readLine()) != null) {
        System.out.println(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  //检测网络是否连接
  public boolean isNetworkConnected(Context context) {
    // Returns false for a null context or when there is no active network; otherwise it reports
    // whether the active network is available.
    if (context != null) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo mNetworkInfo = cm.getActiveNetworkInfo();
      if (mNetworkInfo != null) {
        return mNetworkInfo.isAvailable();
      }
    }
    return false;
  }


}
