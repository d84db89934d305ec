/*
 * Keeps a list of app error records, persists it by Java serialization to
 * "Cinnamon/error_record.dat" under the cache directory, and uploads it in batches. Each add fills
 * in device info and app version, appends under the instance lock, and rewrites the whole file. An
 * upload needs a context, a network, non-empty header params and a saved collection ID, and it
 * loads the file first if memory is empty. When Crash records exist, it fetches temporary OSS
 * credentials and uploads each crash log file; the JSON batch is posted to /v1/bd/error_logs/bulk/
 * only once every file upload has succeeded. On error code 0 the list is cleared, the local log
 * files are deleted and the empty list is saved.
 */
package com.gallanor.xprint.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.gallanor.xprint.api.GallanorApiFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppErrorRecordFacade {
    private static final String RECORD_FILE = "error_record.dat";

    /**
     * Replaced wholesale by loadAllErrorRecords; adds and the batch serialization lock on this
     * instance.
     */
    private List<AppErrorRecord> records = new LinkedList<>();
    private Context mContext;
    /**
     * Created lazily by getInstance.
     */
    public static AppErrorRecordFacade instance;

    /**
     * Local paths of the Crash records in the current batch; its size is the number of OSS uploads
     * that must succeed before the bulk post.
     */
    private List<String> mOriginLogFiles = new ArrayList<>();
    /**
     * Counts successful OSS uploads for the current batch and is reset at the start of each
     * upload.
     */
    private int mUploadLogFileCount = 0;
    private AppErrorRecordFacade(){

    }
    /**
     * Only the context passed on the first call is kept; contexts passed later are ignored.
     */
    public static AppErrorRecordFacade getInstance(Context context){
        if(instance == null){
            instance = new AppErrorRecordFacade();
            instance.mContext = context;
        }
        return instance;
    }
    public void addNewErrorRecords(AppErrorRecord record){
        if(record == null){
            LogUtil.LogD("add error record aborted, as record is null");
            return;
        }

        AppErrorRecord.MobileInfo mInfo = new AppErrorRecord.MobileInfo();
        mInfo.os_version = Build.VERSION.RELEASE;
        mInfo.platform = "android";
        mInfo.vendor = String.format("%s:%s", Build.BRAND, Build.MODEL);
        record.mobile_info = mInfo;
        // The version is a fixed literal, so every record gets the same app_version.
        record.app_version = String.valueOf("1.1.30");
        // Appending and rewriting under the same lock keeps the file matching the list after each
        // add.
        synchronized (this) {
            records.add(record);
            saveAllErrorRecord();
        }
    }

    /**
     * A newly created file is empty, so ObjectInputStream construction throws; the exception is
     * swallowed and records keeps its current value.
     */
    public void loadAllErrorRecords( ) {
        ObjectInputStream inputStream = null;
        FileInputStream fIn = null;
        File file = new File(
                mContext.getCacheDir() + File.separator + "Cinnamon" + File.separator
                        + RECORD_FILE);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {

            }
        }
        try {
            fIn = new FileInputStream(file.toString());
            inputStream = new ObjectInputStream(fIn);
            records = (List<AppErrorRecord>) inputStream.readObject();
            // readObject returns null when the file holds a serialized null, which would otherwise
            // leave records null.
            if (records == null){
                records = new LinkedList<>();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (fIn != null) {
                    fIn.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Overwrites the file with the entire current list; IOExceptions are only printed.
     */
    public void saveAllErrorRecord() {
        OutputStream output = null;
        ObjectOutputStream oos = null;
        File file = new File(
                mContext.getCacheDir() + File.separator + "Cinnamon" + File.separator
                        + RECORD_FILE);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {

            }
        }
        try {
            output = new FileOutputStream(file.toString());
            oos = new ObjectOutputStream(output);
            oos.writeObject(this.records);
            LogUtil.LogD("saved all error records");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (oos != null) {
                    oos.close();
                }
            } catch (Exception e) {

            }
        }
    }

    public void addNetworkErrorLog(String msg, String sub_type) {
        AppErrorRecord record = new AppErrorRecord();
        // Whole seconds, truncated: 12,345 ms gives 12.
        record.create_time = System.currentTimeMillis() / 1000;
        record.error_type = AppErrorRecord.ErrorType.NetWork;
        record.sub_type = sub_type;
        record.msg = msg;

        addNewErrorRecords(record);
    }

    public void addInnerErrorLog(String msg, String sub_type) {
        AppErrorRecord record = new AppErrorRecord();
        record.create_time = System.currentTimeMillis() / 1000;
        record.error_type = AppErrorRecord.ErrorType.Inner_Error;
        record.sub_type = sub_type;
        record.msg = msg;

        addNewErrorRecords(record);
    }

    /**
     * Below API 21 it checks the Wi-Fi and mobile network types directly; from API 21 it ORs
     * isConnected over every network of those two types, so other network types never count.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isNetworkConnected = false;
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        if (android.os.Build.VERSION.SDK_INT < 21) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo1 = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mMobileNetworkInfo1 = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((mWiFiNetworkInfo1 != null && mWiFiNetworkInfo1.isConnected()) || (mMobileNetworkInfo1 != null && mMobileNetworkInfo1.isConnected())) {
                isNetworkConnected = true;
            }
        } else {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connectivity.getAllNetworks();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < networks.length; i++) {
                NetworkInfo mNetworkInfo = connectivity.getNetworkInfo(networks[i]);
                if (mNetworkInfo != null && (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE || mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                    isNetworkConnected |= mNetworkInfo.isConnected();
                }
            }
        }
        return isNetworkConnected;
    }

    private Map<String, String> headParams;

    public void uploadErrorLogsToServer(Map<String, String> params) {
        /*
            only when login in sucessfully, we will try to upload error log to gallanor server.
            otherwise we will just discard this request
         */
        if (mContext == null || !isNetworkAvailable(mContext) || params == null || params.size() == 0){
            return;
        }
        SharedPreferences sp = mContext.getSharedPreferences("HISCENE_SP", Context.MODE_PRIVATE);
        // A missing or empty collection ID stops the upload before anything is read from disk.
        String collectionid = sp.getString("SELCTED_COLLECTION_ID", null);
        if (TextUtils.isEmpty(collectionid)){
            LogUtil.LogD("has not login, so upload process aborted");
            return;
        }
        // The file is read only when memory is empty, so it never overwrites records already held
        // in memory.
        if (records.size() == 0){
            loadAllErrorRecords();
        }
        if (records.size() == 0){
            LogUtil.LogD("no error log need to upload to server");
            return;
        }
        // Saved for the bulk post, which may run later from an OSS callback.
        headParams = params;
        // Each upload counts only the log files of the records it sends.
        mOriginLogFiles.clear();
        mUploadLogFileCount = 0;
        for(AppErrorRecord record : records){
            if (record.error_type.equals(AppErrorRecord.ErrorType.Crash)){
                mOriginLogFiles.add(record.log_file);
            }
        }
        // Without crash files, the batch is posted right away and no credentials are fetched.
        if (mOriginLogFiles.size() <= 0){
            uploadErrorLogToGallanorServer();
        }else{
            getAliSTSToken();
        }
    }

    /**
     * Requests temporary OSS credentials with null headers; a non-JSON response or any of the five
     * fields missing is printed and ends this upload, leaving the records in place.
     */
    private void getAliSTSToken(){
        GallanorApiFacade apiFacade = GallanorApiFacade.getInstance();
        apiFacade.makeGallanorHttpUrlEncodedRequest(null, "GET", "{}", "/v1/res/oss/sts_token/", new GallanorApiFacade.GallanorRequestCallBack() {
            @Override
            public void onFinish(int errorCode, String response) {
                String bucketName, securityToken, accessKeyId , accessKeySecret, endPoint;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    LogUtil.LogD("sts token response received");
                    bucketName = jsonObject.getString("BucketName");
                    securityToken = jsonObject.getString("SecurityToken");
                    accessKeyId = jsonObject.getString("AccessKeyId");
                    accessKeySecret = jsonObject.getString("AccessKeySecret");
                    endPoint = jsonObject.getString("EndPoint");
                    uploadLogFileToAliCloud(bucketName, securityToken, accessKeyId, accessKeySecret, endPoint);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    private void uploadLogFileToAliCloud(String bucketName, String securityToken, String accessKeyId , String accessKeySecret, String endPoint){
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(8); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        // Timeouts of 15 seconds, at most 8 concurrent requests and 2 retries apply to every file
        // put in this batch.
        OSS oss = new OSSClient(mContext, endPoint, credentialProvider, conf);
        for (String filePath : mOriginLogFiles){
            // The object key is "error_logs/" plus the last path segment: /a/b/crash_1.log gives
            // error_logs/crash_1.log. uploadErrorLogToGallanorServer must build the same key.
            int index = filePath.lastIndexOf(File.separator);
            String fileName = filePath.substring(index + 1);
            String key = "error_logs/" + fileName;
            PutObjectRequest put = new PutObjectRequest(bucketName, key, filePath);
            put.setMetadata(new ObjectMetadata());

            // Uploads run asynchronously and may finish in any order; only the count matters.
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    LogUtil.LogD("upload log file to AliCloud success");
                    synchronized (AppErrorRecordFacade.this) {
                        mUploadLogFileCount ++;
                        // The last success triggers the bulk post; if any upload fails, the count
                        // never reaches the size and this batch is not posted, so its records
                        // remain for a later call.
                        if (mUploadLogFileCount == mOriginLogFiles.size()){
                            uploadErrorLogToGallanorServer();
                        }
                    }
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {

                }
            });
        }
    }
    /**
     * Synchronized so that swapping and restoring log_file cannot interleave with adds or another
     * batch.
     */
    private synchronized void uploadErrorLogToGallanorServer(){
        // Crash records get log_file replaced by the OSS key while the batch is serialized so the
        // server can find the uploaded file; the local path is put back after serialization.
        List<String> localLogFiles = new ArrayList<>();
        for(AppErrorRecord record : records){
            if (record.error_type.equals(AppErrorRecord.ErrorType.Crash)){
                String fileName = record.log_file;
                localLogFiles.add(fileName);
                int index = fileName.lastIndexOf(File.separator);
                fileName = fileName.substring(index + 1);
                fileName = "error_logs/" + fileName;
                record.log_file = fileName;
            }
        }

        JSONObject body = new JSONObject();
        Gson gson = new Gson();
        try {
            JSONArray logs = new JSONArray();
            // localLogFiles was filled in the same Crash-record order, so the index pairs each
            // record with its own path: for /a/x.log and /b/y.log, restored takes 0 then 1.
            int restored = 0;
            for(AppErrorRecord record : records){
                // Serialized before the restore below, so the JSON carries the OSS key and not the
                // local path.
                String jsonStr = gson.toJson(record);
                if (record.error_type.equals(AppErrorRecord.ErrorType.Crash)){
                    record.log_file = localLogFiles.get(restored++);
                }
                logs.put(new JSONObject(jsonStr));
            }
            body.put("logs", logs);
            String bodyStr = body.toString();
            GallanorApiFacade apiFacade = GallanorApiFacade.getInstance();
            apiFacade.makeGallanorHttpUrlEncodedRequest(headParams, "POST", bodyStr, "/v1/bd/error_logs/bulk/", new GallanorApiFacade.GallanorRequestCallBack() {
                @Override
                public void onFinish(int errorCode, String response) {
                    // Only error code 0 clears anything; on any other code the records and files
                    // stay for a retry.
                    if (errorCode == 0){
                        LogUtil.LogD("upload all of error record to gallanor server success");
                        records.clear();
                        removeAllOriginLogFiles();
                        // Saving the now-empty list also empties the record file.
                        saveAllErrorRecord();
                    }else{
                        LogUtil.LogD("upload  error record to gallanor server fail" + response);
                    }
                }
            });
        } catch (JSONException e) { }
    }
    /**
     * The result of each delete is ignored, so a file that cannot be removed is left silently.
     */
    private void removeAllOriginLogFiles(){
        for (String filePath : mOriginLogFiles){
            File file = new File(filePath);
            file.delete();
        }
    }

}
