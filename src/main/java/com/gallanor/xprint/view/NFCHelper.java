/*
 * Handles an NFC launch and hands off to the app's own screens, finishing itself at the end of
 * onCreate. handleIntent first keeps the incoming intent in receivedIntent. When the app is not
 * already running and the intent is an NDEF discovery, it reads the tag text, enables Bluetooth
 * and starts printer detection for that text. onCreate then either starts the package's launch
 * activity, or, when the app is running, brings its task forward and broadcasts the tag data under
 * action_nfc.
 */
package com.gallanor.xprint.view;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import com.gallanor.xprint.utils.LogUtil;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.ppvp.P2PService;

import java.util.List;

public class NFCHelper extends BaseView {
    /**
     * Action of the broadcast sent from onCreate; its extras are "data" (the incoming intent's
     * action) and, for NDEF discoveries only, "nfcData" (the first record's payload as a string).
     */
    public static final String action_nfc = "nfcHelper.action.activity";
    /**
     * Set by handleIntent before anything else in onCreate reads it; the running-app branch
     * depends on that order.
     */
    private Intent receivedIntent = null;
    private CinnamonApplication cinnamonApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        LogUtil.LogD("Application Visible: " + PickitApplication.getActivityVisible());
        // Any Exception or Error from reading the tag or starting detection is only printed, so
        // the launch or broadcast below still takes place.
        try {
            handleIntent(getIntent()); // 在这里可以取出ndeftag中的信息
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        // When the app is not running, handleIntent has already used the tag, so only the launch
        // activity is started; otherwise the tag is forwarded by broadcast instead.
        if (!isAppRunning()) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            LogUtil.LogD("NFCHelper Intent: " + launchIntent);
            startActivity(launchIntent);
        }else {
            moveCurrectApplicationToFront();
            String data = receivedIntent.getAction();

            LogUtil.LogD("New intent: " + data + ", " + receivedIntent);
            Intent it = new Intent(action_nfc);
            it.putExtra("data", data);

            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(data)) {
                Parcelable[] msgs = receivedIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                // Only the first record of the first NDEF message is read, and its payload bytes
                // are decoded with the platform default charset, the same way as in handleIntent.
                NdefMessage msg = (NdefMessage) msgs[0];

                NdefRecord record = msg.getRecords()[0];

                String seed = new String(record.getPayload());
                it.putExtra("nfcData", seed);
            }
            sendBroadcast(it);


        }
        // Finishing in every branch means this activity never stays on screen after a scan.
        finish();

    }

    /**
     * Stores the intent for onCreate and, only when the app is not yet running and the action is
     * NDEF_DISCOVERED, uses the tag text to choose a printer before the app is launched.
     */
    @SuppressLint("InlinedApi")
    private void handleIntent(Intent intent) {
        this.receivedIntent = intent;
        if (!isAppRunning()) {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                //解析出NDEF消息中携带的数据

                Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

                NdefMessage msg = (NdefMessage) msgs[0];

                NdefRecord record = msg.getRecords()[0];

                String seed = new String(record.getPayload()); // seed就是读到的字符串
                BluetoothAdapter mBluetoothAdapter =
                        BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    // Device does not support Bluetooth
                    LogUtil.LogD("该手机不支持蓝牙");
                    return;
                }
                // Bluetooth is switched on before the printer is chosen and all printers are
                // scanned; on a device without an adapter the method returns before any of these
                // steps.
                mBluetoothAdapter.enable();
                P2PService.changeSpecificPrinter(seed);
                ((CinnamonApplication) getApplication()).detectAllVailablePrinters(null, -1);
            }
        }

    }


    /**
     * Inspects only the single most recent task, via getRunningTasks(1), and compares its base
     * activity with this package.
     */
    private boolean isAppRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
        String topActivityName = getPackageName();

        // True only when the base activity of the first running task belongs to this package and
        // is not this helper, since the helper itself is on top while it runs.
        boolean isRunning = taskInfos != null && topActivityName.equals(taskInfos.get(0).baseActivity.getPackageName())
                && !NFCHelper.class.getName().equals(taskInfos.get(0).baseActivity.getClassName());

        LogUtil.LogD("app is running: " + isRunning);

        return isRunning;
    }

     /**
      * Brings the most recent task to the front when there is one; with a null or empty list
      * nothing moves.
      */
     private void moveCurrectApplicationToFront() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskinfos = am.getRunningTasks(1);
        if (taskinfos != null && taskinfos.size() > 0) {
            am.moveTaskToFront(taskinfos.get(0).id, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
    }
}
