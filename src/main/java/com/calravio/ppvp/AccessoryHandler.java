/*
 * Manages one USB accessory link through static state shared under a single lock.
 * registerPermission fetches the USB manager. checkAccessories inspects the first attached
 * accessory and opens it when its manufacturer matches and permission is held; when no accessory
 * is attached it stops the link instead. Opening replaces usbData with a fresh USBData built on
 * the accessory's file descriptor, starts it and resumes device-button listening. The activity
 * itself does no accessory work: on resume it posts a message that launches the gallery if the
 * application is not active, then finishes.
 */
package com.calravio.ppvp;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.commonui.PickitActivity;

public class AccessoryHandler extends PickitActivity {
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public static PendingIntent mPermissionIntent;
    static USBData usbData;
    public static UsbManager mUsbManager;
    /**
     * Set by stop; checkAccessories will not open again until more than 2000 ms have passed since
     * this time.
     */
    static public long lastStoppedTime = 0;
    /**
     * Guards usbData and mUsbManager; Java monitors are reentrant, so checkAccessories can call
     * stop and openAccessory while already holding it.
     */
    static Object lock = new Object();

    /**
     * Any exception from closing, including one from usbData being null, is swallowed so the
     * reference is still cleared and the stop time recorded.
     */
    public static void stop(){
        synchronized (lock) {
            try {
                usbData.running = false;
                usbData.close();
                usbData.stop();
            }
            catch (Exception e){

            }
            usbData = null;
            lastStoppedTime = System.currentTimeMillis();
        }
    }

    private static void openAccessory(UsbAccessory accessory) {
        synchronized (lock) {
            // Returns early while a link is running, so repeated checks do not reopen it.
            if ((usbData != null) && usbData.running)
                return;
            try {
                Log.d("test", "openAccessory: " + accessory);
                if (usbData != null) {
                    usbData.stop();
                }
                usbData = null;
                System.gc();
                usbData = new USBData();
                // The link object gets the accessory's file descriptor before start is called.
                usbData.pfd = mUsbManager.openAccessory(accessory);
                usbData.start();
                DeviceButtonListener.resumeListening();
            } catch (Exception e) {
				e.printStackTrace();
            }
        }
    }

    public static boolean permissionSet = false;
    public static void registerPermission(Context context)
    {
        synchronized (lock) {
            try {
                // The manager is fetched only when neither it nor a link exists yet.
                if ((usbData == null) && (mUsbManager == null)) {
                    mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                }
            }catch (Exception | Error e){

            }
        }
    }

    public static boolean waitingForPermission = false;

    public static void checkAccessories(Context context, boolean open) {
        synchronized (lock) {
            try {
                // mUsbManager must already be set by registerPermission; if it is not, the null
                // dereference is caught and printed.
                UsbAccessory accessoryList[] = mUsbManager.getAccessoryList();
                int len = 0;
                if (accessoryList != null)
                    len = accessoryList.length;
                if (len > 0) {
                    // Only the first accessory is examined; it must match one of the listed
                    // manufacturer names and already have permission.
                    if ((accessoryList[0].getManufacturer().compareTo(P2PService.manufacturer) == 0 || accessoryList[0].getManufacturer().compareTo("Calravio") == 0 || accessoryList[0].getManufacturer().compareTo("VuPoint") == 0 || accessoryList[0].getManufacturer().compareTo("SharperImage") == 0) && mUsbManager.hasPermission(accessoryList[0])) {
                        // Example: if stop ran at 10000 ms, a call at 11500 gives 1500, not above
                        // 2000, so nothing opens; a call at 12001 opens.
                        if (open && (System.currentTimeMillis() - lastStoppedTime) > 2000) {
                            openAccessory(accessoryList[0]);
                        }
                    }
                } else {
                    // A null or empty list means no accessory is attached, so any link is torn
                    // down.
                    stop();
                }
            } catch (Exception e) {
				e.printStackTrace();
            } catch (Error e) {
				e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (PickitApplication.stillActive() == false)
                PickitApplication.startActivityWithGallery(AccessoryHandler.this);
            AccessoryHandler.this.finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("test", "Accessory handler activity");
        handler.sendEmptyMessage(0);
    }


    public static boolean running(){
        synchronized (lock) {
            if ((usbData != null) && usbData.running)
                return true;
            return false;
        }
    }

    /**
     * Unlike stop, this keeps the reference, so running still reflects the link's own running
     * flag.
     */
    public static synchronized void close(){
        synchronized (lock) {
            Log.d("test", "AccessoryHandler close()");
            if (usbData != null)
                usbData.close();
        }
    }
    public static synchronized void connectToServer(){
        synchronized (lock) {
            try {
                // With no link, usbData is null and the resulting exception is swallowed.
                usbData.connectToServer();
            }catch (Exception e){

            }
        }
    }

}
