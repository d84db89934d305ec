/*
 * Bluetooth-side discovery that runs P2PService as an Android service and turns its device list
 * into PrintDevice wrappers. build() writes fixed printer settings into static fields of
 * P2PService, Constants and PrintController. startDetectPrinter sets the mode flags, starts the
 * service and registers a handler, and stop reverses this. Each message on the handler rereads
 * P2PService.availableDevices and reports the whole list to mCallback.
 */
package com.gallanor.printer.device.p2p_bt;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.gallanor.printer.device.DeviceDetectService;
import com.gallanor.printer.device.PrintDevice;
import com.calravio.pickit.common.Constants;
import com.calravio.ppvp.P2PService;
import com.calravio.ppvp.PrintController;

import java.util.LinkedList;
import java.util.List;

public class P2P_BT_DeviceDetectService extends DeviceDetectService {

    private List gallanorPrinterDevices;

    public P2P_BT_DeviceDetectService(int linkType) {
        this.mLinkType = linkType;
    }

    /**
     * Needs addContext first, with a context that is still alive, since mContext.get() is
     * dereferenced. Only the Wi-Fi and Bluetooth link types set the mode flags; NFC leaves the
     * static flags as they were.
     */
    @Override
    public void startDetectPrinter() {
        if (this.mLinkType == LINK_TYPE_WIFI) {
            P2PService.useAccessoryMode = true;
            P2PService.disableWifiWidi = false;
            P2PService.useBluetoothMode = false;
        } else if (this.mLinkType == LINK_TYPE_BLUE_TOOTH) {
            P2PService.useAccessoryMode = false;
            P2PService.disableWifiWidi = true;
            P2PService.useBluetoothMode = true;
        }
        Intent p2pServiceIntent = new Intent(mContext.get(), P2PService.class);
        mContext.get().startService(p2pServiceIntent);
        mServiceStatus = DeviceDetectService.STATUS_STARTED;
        registerHandler();
    }


    protected void registerHandler() {
        P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
    }

    protected void unregisterHandler() {
        P2PService.unRegisterDeviceListChangeHandler(deviceListChangedHandler);
    }

    /**
     * Created when the service object is constructed, so that thread needs a Looper. The message
     * content is ignored. Wrappers are added only for non-empty names and are deduplicated by name
     * through PrintDevice.equals. If every name is empty, the list stays null and detectedResult
     * gets null, the same as for an empty device list.
     */
    protected Handler deviceListChangedHandler = new Handler() {

        public void handleMessage(Message msg) {
            List<P2PService.PrinterDevice> printerDevices = P2PService.availableDevices;
            if (printerDevices != null && printerDevices.size() > 0) {
                if (mCallback != null) {
                    List<PrintDevice> availableDevices = null;
                    for (P2PService.PrinterDevice device : printerDevices) {
                        if (!TextUtils.isEmpty(device.deviceName)) {
                            if (null == availableDevices) {
                                availableDevices = new LinkedList<PrintDevice>();
                            }
                            P2P_BT_PrinterDevice p2pPrinterDevice = new P2P_BT_PrinterDevice(mContext.get());
                            p2pPrinterDevice.setCalravioPrinterDevice(device);
                            if (!availableDevices.contains(p2pPrinterDevice))
                                availableDevices.add(p2pPrinterDevice);
                        }
                    }
                    mCallback.detectedResult(availableDevices);
                }
            } else {
                if (mCallback != null) {
                    mCallback.detectedResult(null);
                }
            }
        }
    };

    @Override
    public DeviceDetectService build() {
        // These are static settings shared by everything that reads them, and they are rewritten
        // on every build() call. The derived values are 30 * 1000 = 30000 and 128 * 1024 = 131072.
        P2PService.brandName = "Xprint";
        P2PService.printerType = 21;
        Constants.appPrinterType = 2;
        Constants.PRINT_WIDTH = 640;
        Constants.PRINT_HEIGHT = 1024;
        PrintController.RECEIVE_TIMEOUT = 30 * 1000;
        PrintController.PACKET_SIZE = 128 * 1024;
        return this;
    }

    @Override
    public void stop() {
        // Status is set before the handler is unregistered, so switchDetectService sees the
        // service as stopped even if stopService fails.
        mServiceStatus = DeviceDetectService.STATUS_STOPED;
        unregisterHandler();
        Intent p2pServiceIntent = new Intent(mContext.get(), P2PService.class);
        mContext.get().stopService(p2pServiceIntent);
    }
}
