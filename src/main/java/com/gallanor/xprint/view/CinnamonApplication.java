/*
 * Sets up app-wide state at startup and manages printer discovery for the whole app. Startup
 * ensures a stored device UDID, loads saved printer records, log messages and printed photos,
 * uploads stored error logs, keeps PrintService running and registers push only in the main
 * process. detectAllVailablePrinters stores a DetectHandler under a numeric id and starts
 * DeviceDetector with one shared callback. That callback adds printers with a usable firmware
 * version to the shared list, updates PrinterRecord and sends a bind request, which on success is
 * followed by uploadPrinterInfo. Each found device, or null when none is available, is then posted
 * to every registered handler with the handler's id as the message code.
 */
package com.gallanor.xprint.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.gallanor.printer.ar.ARFacade;
import com.gallanor.printer.device.DeviceDetector;
import com.gallanor.printer.device.PrintDevice;
import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.api.GallanorHttpWraper;
import com.gallanor.xprint.utils.AppErrorRecordFacade;
import com.gallanor.xprint.utils.CinnamonUncaughtExceptionHandler;
import com.gallanor.xprint.utils.LogMessageList;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.utils.PrintPhotoList;
import com.gallanor.xprint.utils.PrinterRecord;
import com.gallanor.xprint.widget.BatteryLevelUtil;
import com.gallanor.xprint.widget.MyLifecycleHandler;
import com.calravio.ppvp.P2PService;
import com.calravio.ppvp.PrintService;
import com.calravio.ppvp.PrinterStats;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App单例类
 *
 */
public class CinnamonApplication extends Application {
    public static final String TAG = "com.gallanor.xprint";
    private String urlString;

    //SharedPreferences
    public static final String GALLANOR_SP_SP_NAME = "Gallanor";
    /**
     * Keys inside the preferences file named GALLANOR_SP_SP_NAME; generateHeadParams reads the
     * token, id and union id entries from it.
     */
    public static final String GALLANOR_SP_FUNCTION_MODULE = "FUNCTION_MODULE";
    public  static final String GALLANOR_SP_TOKEN = "GALLANOR_TOKEN";
    public static  final String GALLANOR_SP_ID = "GALLANOR_ID";
    public static final String GALLANOR_SP_UNION_ID = "UNION_ID";
    public static final String GALLANOR_SP_HAVE_SHOW_APP_INTROCUTION = "HAVE_SHOW_APP_INTROCUTION";
    public static final String GALLANOR_SP_GLIDE_VIDEO_URL = "GLIDE_VIDEO_URL";
    public static final String GALLANOR_SP_GLIDE_VIDEO_POPUPWINDOW = "GLIDE_VIDEO_POPUPWINDOW";
    public static final String GALLANOR_SP_GLIDE_FRAME_SELECT = "GLIDE_FRAME_SELECT";
    public static final String GALLANOR_SP_GLIDE_VIDEO_LIST = "GLIDE_VIDEO_LIST";
    public static final String GALLANOR_SP_GLIDE_VIDEO_CLIP = "GLIDE_VIDEO_CLIP";
    public static final String GALLANOR_SP_HAVE_SHOW_AR_INTORDUCTION = "HAVE_SHOW_AR_INTORDUCTION";

    /**
     * This key lives in a different preferences file from the keys above; see getUdid.
     */
    public static final String GALLANOR_SP_UDID = "GALLANOR_SP_UDID";
    /**
     * Only onTerminate resets this and upload_status to 0; otherwise they change only through
     * their setters.
     */
    private int down_load;
    private int upload_status;
    private boolean download = false;
    private String removeDeviceName = "";
    private android.content.Intent nfcCode;
    /**
     * Starts at -1 and changes only through setAppUpdtefinish.
     */
    private int appUpdtefinish = -1;


    public int getAppUpdtefinish() {
        return appUpdtefinish;
    }

    public void setAppUpdtefinish(int appUpdtefinish) {
        this.appUpdtefinish = appUpdtefinish;
    }

    public android.content.Intent getNfcCode() {
        return nfcCode;
    }

    public void setNfcCode(android.content.Intent nfcCode) {
        this.nfcCode = nfcCode;
    }



    public String getRemoveDeviceName() {
        return removeDeviceName;
    }

    public void setRemoveDeviceName(String removeDeviceName) {
        this.removeDeviceName = removeDeviceName;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public int getUpload_status() {
        return upload_status;
    }

    public void setUpload_status(int upload_status) {
        this.upload_status = upload_status;
    }

    public int getDown_load() {
        return down_load;
    }

    public void setDown_load(int down_load) {
        this.down_load = down_load;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    /**
     * Handler that receives detection results. equals compares instance identity, and the
     * contains and remove calls on handler lists rely on this.
     */
    public static class DetectHandler extends Handler {
        /**
         * Set once at construction and exposed through getId; equals ignores it, so two handlers
         * made in the same millisecond are still distinct.
         */
        private long timestamp;

        public long getId(){
            return timestamp;
        }

        public DetectHandler(){
            timestamp = System.currentTimeMillis();
        }

        /**
         * hashCode is not overridden, which matches this identity-only rule, since Object's
         * version is also identity-based.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj == null || !(obj instanceof DetectHandler)){
                return false;
            }

            if(this == obj){
                return true;
            }

            return false;
        }
    }

    /**
     * Maps a detect id, stored as a decimal string, to its handlers; the id is parsed back with
     * Integer.valueOf to become the message code, and it always parses because keys are only built
     * with String.valueOf(int).
     */
    private Map<String, List<DetectHandler>> mDetectHandlers = new HashMap<>();
    public Map<String, List<DetectHandler>> getDetectHandlers(){ return mDetectHandlers; }

    /**
     * List order matters: sendBindPrinterDeviceToServer reads the last entry and uploadPrinterInfo
     * reads the first.
     */
    private List<PrintDevice> printers = new LinkedList<>();
    public List<PrintDevice> getPrinters(){
        return printers;
    }

    private DeviceDetector.DeviceDetectCallBack mDeviceDetectCallback = new DeviceDetector.DeviceDetectCallBack() {
        @Override
        public void onDeviceFound(List<PrintDevice> list) {
            // A null or empty result does nothing, and handlers are not notified.
            if(list != null && list.size() > 0) {

                for(PrintDevice device : list){

                    // Stats and firmware numbers come from P2PService statics rather than from the
                    // device, so every device in one call sees the same values.
                    PrinterStats printerStats = P2PService.getStats();


                    //没有获取到有效打印机固件版本号的打印机不加入打印机列表
                    if(P2PService.getFirmwareMajorVersion() != -1 && P2PService.getFirmwareMajorVersion() != 0
                            && P2PService.getFirmwareMinorVersion() != -1
                            && !getPrinters().contains(device)) {
                        // A device is added only if its major version is neither -1 nor 0, its
                        // minor version is not -1, and the list does not already contain it by
                        // PrintDevice.equals. prepare runs before the add.
                        device.prepare();
                        getPrinters().add(device);
                        // The bind request is sent once per newly added printer. It reads the
                        // last entry of the printer list, which is this device.
                        sendBindPrinterDeviceToServer();
                    }

                    // Built whether or not the device was added; for example, major 2 and minor 5
                    // give "2.5".
                    String currentPrinterVersion = P2PService.getFirmwareMajorVersion()
                            + "." + P2PService.getFirmwareMinorVersion();


                    PrinterRecord.Record currentRecord = new PrinterRecord.Record();
                    currentRecord.batteryLevel = device.getBatteryLevel();
                    currentRecord.deviceName = device.getDeviceName();
                    currentRecord.firmwareVersion = currentPrinterVersion;
                    // Uses integer division: battery 87 gives 17, and anything below 5 gives 0.
                    currentRecord.estimatedPrintablePaperCount = currentRecord.batteryLevel / 5;

                    // Without stats, serialNumber keeps its default and the two strings become
                    // empty.
                    if(printerStats != null) {
                        currentRecord.serialNumber = printerStats.serialNumber;
                        currentRecord.serialString = printerStats.serialString;
                        currentRecord.sku = printerStats.sku;
                    }
                    else{
                        currentRecord.serialString = "";
                        currentRecord.sku = "";
                    }

                    //判断当前设备是否曾经连接过--仅通过设备名来判断
                    if(!PrinterRecord.existRecord(device.getDeviceName())){
                        // Only one branch runs. A name with no record is bound and everything is
                        // saved. The current device with stats is updated only when its sku
                        // changes. Any other name becomes the current device. The version branch
                        // runs only when the name equals the current one and printerStats is null.
                        PrinterRecord.bindPrinter(currentRecord,getApplicationContext());
                        PrinterRecord.saveAllBindedPrinter(getApplicationContext());
                    }
                    else if(device.getDeviceName().equals(PrinterRecord.getCurrentConnectedDeviceName())
                            && printerStats != null){
                        if(printerStats.sku != null && !printerStats.sku.equals(PrinterRecord.getCurrentConnectedDeviceSku())){
                            PrinterRecord.setCurrentConnectedDeviceSku(printerStats.sku);
                            PrinterRecord.updatePrinterInfo(currentRecord, getApplicationContext());
                        }
                    }
                    else if(!device.getDeviceName().equals(PrinterRecord.getCurrentConnectedDeviceName())){
                        LogUtil.LogD("updating printer record");
                        PrinterRecord.setCurrentConnectedDeviceName(device.getDeviceName());
                        PrinterRecord.updatePrinterInfo(currentRecord, getApplicationContext());
                    }
                    else if(!currentPrinterVersion.equals(PrinterRecord.getCurrentConnectedDeviceVersion())){
                        PrinterRecord.setCurrentConnectedDeviceVersion(currentPrinterVersion);
                        PrinterRecord.updatePrinterInfo(currentRecord, getApplicationContext());
                    }

                    // Each device goes to every handler under every key as a queued Message, with
                    // what set to the key and obj set to the device, so each handler runs on its
                    // own looper.
                    for(String key : getDetectHandlers().keySet()){
                        List<DetectHandler> handlers = getDetectHandlers().get(key);
                        for(int i = 0 ; i < handlers.size(); i++){
                            DetectHandler handler = handlers.get(i);
                            if(handler != null) {
                                Message msg = handler.obtainMessage(Integer.valueOf(key));
                                msg.obj = device;
                                handler.sendMessage(msg);
                            }
                        }
                    }

                }
            }
        }

        @Override
        public void noDeviceAvailable() {

            // The list is never null because the field is initialised, so this always clears it.
            if(getPrinters() != null)
                getPrinters().clear();

            //将返回的打印机date置空
            PrinterRecord.setCurrentConnectedDeviceName(null);
            PrinterRecord.setCurrentConnectedDeviceSku(null);
            PrinterRecord.setCurrentConnectedDeviceVersion(null);
            // A null obj tells handlers that no printer is available. Null handlers are never
            // stored, because addHandlersIfNeccesary rejects them.
            for(String key : getDetectHandlers().keySet()){
                List<DetectHandler> handlers = getDetectHandlers().get(key);
                for(int i = 0 ; i < handlers.size(); i++) {
                    DetectHandler handler = handlers.get(i);
                    Message msg = handler.obtainMessage(Integer.valueOf(key));
                    msg.obj = null;
                    handler.sendMessage(msg);
                }
            }
        }
    };


    /**
     * A null handler skips registration but still starts detection; every call restarts the
     * detector with the same shared callback.
     */
    protected void detectAllVailablePrinters(@Nullable DetectHandler handler, int detectId){
        addHandlersIfNeccesary(handler,detectId);

        DeviceDetector detector = DeviceDetector.getInstance(getApplicationContext());
        detector.startDetectingDevice(mDeviceDetectCallback);
    }

    /**
     * Duplicates are rejected by List.contains, which uses DetectHandler.equals, so only the same
     * instance counts as already registered.
     */
    private void addHandlersIfNeccesary(DetectHandler handler, int id){
        if(handler == null) return;
        String key = String.valueOf(id);

        if(getDetectHandlers().containsKey(key)){
            if(!getDetectHandlers().get(key).contains(handler)) {
                getDetectHandlers().get(key).add(handler);
            }
        }
        else{
            List<DetectHandler> list = new LinkedList<>();
            list.add(handler);
            getDetectHandlers().put(key, list);
        }
    }

    /**
     * Besides leaving the list, the handler's queued messages are dropped, so a result already
     * posted is not delivered after removal. An unknown key does nothing, and emptied lists stay
     * in the map.
     */
    protected void removeHandler(int key, DetectHandler handler){
        if(handler == null || getDetectHandlers() == null)
            return;
        List<DetectHandler> handlers = getDetectHandlers().get(String.valueOf(key));
        if(handlers != null) {
            handlers.remove(handler);
            handler.removeCallbacksAndMessages(null);
            return;
        }
    }

    private static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    private static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
    @Override
    public void onCreate() {
        super.onCreate();
        getUdid();

        ARFacade.getInstance(getApplicationContext());


        // Loaded here so the existRecord checks in the detect callback see the records saved in
        // earlier runs.
        PrinterRecord.loadAllBindedPrinter(getApplicationContext());

        // addActivity_, removeActivity_ and removeALLActivity_ all use this list, so they depend
        // on onCreate having run.
        oList = new ArrayList<Activity>();
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());

        //初始化异常处理
        CinnamonUncaughtExceptionHandler.instance().init(getApplicationContext());

        //服务端注册与绑定日志
        LogMessageList.loadAllLogMessages(getApplicationContext());
        // The register event is queued only while LogMessageList holds no bound records.
        // create_time is in seconds, so 12345 ms becomes 12.
        if(LogMessageList.getBoundPrinterRecords().size() == 0) {
            LogMessageList.LogList startUpLog = new LogMessageList.LogList();
            startUpLog.event_id = "REGISTER_EVENT";
            startUpLog.create_time = System.currentTimeMillis()/1000L;
            LogMessageList.addLogMessage(startUpLog, getApplicationContext());
        }
        // Header values come from preferences, so before a login has stored them the token, id and
        // union id are null.
        uploadErrorLogToServer();

        //加载已打印图片
        PrintPhotoList.loadAllPrintedPhoto(getApplicationContext());
        //保证打印服务在整个应用声明周期中存在
        Intent service = new Intent(getApplicationContext(), PrintService.class);
        getApplicationContext().startService(service);

        //小米推送初始化
        if (shouldInit()) {
            MiPushClient.registerPush(this, APP_ID, APP_KEY);
        }
    }

    /**
     * Returns true only when a running process has this pid and its process name equals the
     * package name; a secondary process named like "package:remote" gets false.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext and before onCreate, so classes in secondary dex
        // files are loadable by the time onCreate runs.
        MultiDex.install(this);
    }

    private void uploadErrorLogToServer(){
        Map<String, String> head = generateHeadParams();
        AppErrorRecordFacade.getInstance(getApplicationContext()).uploadErrorLogsToServer(head);
    }

    @Override
    public void onTerminate(){
        super.onTerminate();
        // Resets the transfer counters and stops the PrintService that onCreate started.
        down_load = 0;
        upload_status = 0;
        //当应用退出时应该关闭打印服务
        Intent service = new Intent(getApplicationContext(), PrintService.class);
        getApplicationContext().stopService(service);
    }
    /*
	 * Activity存与遍历
	 */
    private List<Activity> oList;

    /**
     * Adds an activity only once, using List.contains.
     */
    public void addActivity_(Activity activity) {

        if (oList.contains(activity)) {
        } else {
            oList.add(activity);
        }
    }

    /**
     * finish is called only on activities that are tracked.
     */
    public void removeActivity_(Activity activity) {
        if (oList.contains(activity)) {
            oList.remove(activity);
            activity.finish();
        }
    }

    /**
     * Finishes every tracked activity and then empties the list, so a later removeActivity_ finds
     * nothing.
     */
    public void removeALLActivity_() {
        for (Activity activity : oList) {
            Log.e("this is activity", activity.toString());
            activity.finish();
        }
        oList.clear();
    }

    /**
     * Reports the first printer in the list with PUT. It stops early when stats are missing or no
     * printer is listed, and the response is only logged.
     */
    protected void uploadPrinterInfo(){
        JSONObject json = new JSONObject();

        PrinterStats stats = P2PService.getStats();
        if(stats == null) {
            LogUtil.LogD("can not get printer status, upload printer info process aborted");
            return;
        }
        else{
            LogUtil.LogD("upload printer info process start");
        }
        if(getPrinters().isEmpty()) {
            return;
        }
        PrintDevice device = getPrinters().get(0);
        try {
            // Uses serialString when it is non-null and non-empty; otherwise it falls back to the
            // numeric serialNumber.
            if(stats.serialString != null) {
                if (stats.serialString.length() > 0) {
                    json.put("sn", String.valueOf(stats.serialString));
                } else {
                    json.put("sn", String.valueOf(stats.serialNumber));
                }
            }else{
                json.put("sn", String.valueOf(stats.serialNumber));
            }
            json.put("name", device.getDeviceName());
            // Here fw_version carries the device type, while the bind request sends a major.minor
            // string.
            json.put("fw_version", String.valueOf(device.getDeviceType()));
            json.put("total_printed", stats.pagesPrinted);
            json.put("charging_count", stats.batteryChargeCount);
            json.put("charged_count", stats.batteryChargedToFullCount);
            json.put("battery_remain", BatteryLevelUtil.getbatterylevel(device.getBatteryLevel()));
            json.put("page_remain", stats.pagesRemaining);
            // Sum of the seven error counters; for example, 1 data error and 2 jams give 3.
            json.put("hw_error_count",
                    stats.dataErrorCount
                    + stats.hardwareErrorBatteryCount
                    + stats.hardwareErrorJamCount
                    + stats.hardwareErrorOutOfRibbonCount
                    + stats.hardwareErrorPaperSensorUnexpectedCount
                    + stats.hardwareErrorPaperTrayNotClearCount
                    + stats.hardwareErrorPickupCount);
            json.put("status", "error");
            json.put("oobe_flag", stats.OOBE);
            GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(
                    generateHeadParams(),
                    "PUT",
                    json.toString(),
                    "/v1/device/printer/report/",
                    new GallanorApiFacade.GallanorRequestCallBack() {
                        @Override
                        public void onFinish(int code, String jsonData) {
                            LogUtil.LogD("code: " + code);
                            LogUtil.LogD("json: " + jsonData);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the most recently added printer with POST. On code 0 it continues with uploadPrinterInfo.
     */
    protected void sendBindPrinterDeviceToServer(){
        JSONObject json = new JSONObject();

        PrinterStats stats = P2PService.getStats();
        // Called from onDeviceFound right after an add, so the list is non-empty and its last
        // entry is the new device.
        PrintDevice device = getPrinters().get(getPrinters().size() - 1);
        if(stats == null) {
            LogUtil.LogD("can not get printer status, bind process aborted");
            return;
        }
        else{
            LogUtil.LogD("begin bind process");
        }
        try {
            json.put("name", device.getDeviceName());
            // Unlike uploadPrinterInfo, an empty serialString is still sent; the number is used
            // only when the string is null.
            if(stats.serialString != null)
                json.put("sn", String.valueOf(stats.serialString));
            else
                json.put("sn", String.valueOf(stats.serialNumber));
            json.put("model", String.valueOf(device.getDeviceType()));
            // The current time in seconds at the moment of binding.
            json.put("manufacture_date", String.valueOf(System.currentTimeMillis() / 1000L));
            // Formats the firmware numbers as major.minor; for example, 1 and 3 give "1.3".
            String firmwareVersion = String.format("%d.%d",
                    P2PService.getFirmwareMajorVersion(),
                    P2PService.getFirmwareMinorVersion());
            json.put("fw_version", firmwareVersion);
            json.put("total_printed", stats.pagesPrinted);
            json.put("charging_count", stats.batteryChargeCount);
            json.put("charged_count", stats.batteryChargedToFullCount);
            json.put("battery_remain", BatteryLevelUtil.getbatterylevel(device.getBatteryLevel()));
            json.put("page_remain", stats.pagesRemaining);
            json.put("hw_error_count",
                    stats.dataErrorCount
                            + stats.hardwareErrorBatteryCount
                            + stats.hardwareErrorJamCount
                            + stats.hardwareErrorOutOfRibbonCount
                            + stats.hardwareErrorPaperSensorUnexpectedCount
                            + stats.hardwareErrorPaperTrayNotClearCount
                            + stats.hardwareErrorPickupCount);
            json.put("status", "idle");
            // sku is omitted when it is null, while sn_int always carries the numeric serial.
            if(stats.sku != null)
                json.put("sku", stats.sku);

            json.put("sn_int", stats.serialNumber);
            json.put("oobe_flag", stats.OOBE);
            GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(
                    generateHeadParams(),
                    "POST",
                    json.toString(),
                    "/v1/device/printer/bind/",
                    new GallanorApiFacade.GallanorRequestCallBack() {
                        @Override
                        public void onFinish(int code, String jsonData) {
                            if(code == 0) {
                                uploadPrinterInfo();
                            }
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing preference entries arrive as null, and the wrapper builds the request headers from
     * the id, union id and token.
     */
    protected Map<String, String > generateHeadParams(){
        SharedPreferences preferences= getSharedPreferences(GALLANOR_SP_SP_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(GALLANOR_SP_TOKEN, null);
        String id=preferences.getString(GALLANOR_SP_ID,null);
        String union_id=preferences.getString(GALLANOR_SP_UNION_ID,null);
        GallanorHttpWraper wraper = new GallanorHttpWraper(null);
        return wraper.generateRequestHeaderParams(id, union_id, token);
    }
    /**
     * The generated value is not returned; it is only saved under GALLANOR_SP_UDID in its own
     * preferences file.
     */
    public void getUdid() {
        String fileName = "HISCENE_SP";
        SharedPreferences preferences = getSharedPreferences(fileName, MODE_PRIVATE);

        String udid = preferences.getString(GALLANOR_SP_UDID, "");
        // A random UUID is created only when nothing is stored yet, so later launches keep the
        // same value; commit writes it synchronously.
        if (TextUtils.isEmpty(udid))//new one
        {
            udid = String.format("%s", UUID.randomUUID());
            preferences.edit().putString(GALLANOR_SP_UDID, udid).commit();
        }
    }
}
