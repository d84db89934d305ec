/*
 * Singleton that owns one detection service per link type, keyed by the link type written as a
 * string, and drives them. getInstance creates it and registers the services. startDetectingDevice
 * wires every service to one caller callback and configures each with build(); switchDetectService
 * then starts the Bluetooth service and stops every other one. A service's results reach the
 * caller as onDeviceFound for a non-empty list, or as noDeviceAvailable for a null or empty one.
 */
package com.gallanor.printer.device;

import android.content.Context;

import com.gallanor.printer.device.p2p_bt.P2P_BT_DeviceDetectService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceDetector {


    public static volatile DeviceDetector mInstance = null;
    private Map<String, DeviceDetectService> availableDetectServices;
    private boolean mDetectStarted = false;

    private Context mContext;

    private DeviceDetector(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Double-checked locking on the volatile field: the instance is fully registered before it is
     * published, so a thread that sees a non-null mInstance never sees an empty service map. Only
     * the first caller's context is kept, and later contexts are ignored.
     */
    public static DeviceDetector getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DeviceDetector.class) {
                if (mInstance == null) {
                    DeviceDetector instance = new DeviceDetector(context);
                    instance.registerAvailableDetectService();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    private void registerAvailableDetectService() {
        if (availableDetectServices == null) {
            availableDetectServices = new HashMap<String, DeviceDetectService>();
        }

        availableDetectServices.put(String.valueOf(DeviceDetectService.LINK_TYPE_BLUE_TOOTH), new P2P_BT_DeviceDetectService(DeviceDetectService.LINK_TYPE_BLUE_TOOTH));
    }

    /**
     * Runs once until stopDetectingDevice clears the flag; a repeat call returns early, and its
     * callback is never attached.
     */
    public void startDetectingDevice(final DeviceDetectCallBack callBack) {
        if (mDetectStarted) {
            return;
        }
        Iterator<DeviceDetectService> iterator = availableDetectServices.values().iterator();
        DeviceDetectService detectService = null;
        while (iterator.hasNext()) {
            detectService = iterator.next();
            detectService.addContext(mContext).addCallBack(new DeviceDetectService.DeviceDetectCallback() {

                @Override
                public void detectedResult(List<PrintDevice> availablePrinters) {
                    if (availablePrinters != null && availablePrinters.size() > 0) {
                        if (callBack != null) {
                            callBack.onDeviceFound(availablePrinters);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.noDeviceAvailable();
                        }
                    }
                }
            }).build();
        }
        mDetectStarted = true;
        switchDetectService(DeviceDetectService.LINK_TYPE_BLUE_TOOTH);
    }

    public void stopDetectingDevice() {
        mDetectStarted = false;
    }

    /**
     * Starts the service whose key equals the given link type and stops the rest, skipping any
     * already in the wanted state. Integer.valueOf is compared with an int, so it unboxes and
     * compares values. For example, with only key "3" registered and 3 passed, a fresh service has
     * status 0, not STATUS_STARTED, so startDetectPrinter runs.
     */
    private void switchDetectService(int servicePrority) {
        DeviceDetectService detectService = null;
        String serviceKey = null;
        Iterator<String> iterator = availableDetectServices.keySet().iterator();
        while (iterator.hasNext()) {
            serviceKey = iterator.next();
            detectService = availableDetectServices.get(serviceKey);
            if (Integer.valueOf(serviceKey) != servicePrority) {
                if (detectService != null && detectService.getServiceStatus() != DeviceDetectService.STATUS_STOPED) {
                    detectService.stop();
                }
            } else {
                if (detectService != null && detectService.getServiceStatus() != DeviceDetectService.STATUS_STARTED) {
                    detectService.startDetectPrinter();
                }
            }
        }

    }

    public interface DeviceDetectCallBack {
        public void noDeviceAvailable();

        public void onDeviceFound(List<PrintDevice> printDevices);
    }

}
