package com.gallanor.xprint;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.ppvp.BTHandler;
import com.calravio.ppvp.DeviceButtonListener;
import com.calravio.ppvp.P2PService;
import com.calravio.ppvp.PrintService;
import com.gallanor.printer.device.DeviceDetector;
import com.gallanor.xprint.utils.PrintPhotoList;
import com.gallanor.xprint.utils.PrinterRecord;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps static fields from one test to the next, where a phone would start a new
 * process. end() stops what an earlier test left of the printer side (its services, their threads,
 * the Bluetooth handler, the print queue, the list listeners of earlier applications, the detector
 * the printer records and the printed photos held in memory), as the end of the process would.
 */
public class PhoneProcess {
    /** How long a test waits for the app's own threads (printer link, servers, ffmpeg): long enough for a busy machine. */
    public static final long PATIENCE_MS = 120000;

    public static void end() throws Exception {
        if (P2PService.p2pService != null) {
            P2PService.p2pService.onDestroy();
        }
        PrintService.purgeAllJobs();
        if (PrintService.printService != null) {
            PrintService.printService.onDestroy();
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof P2PService.DeviceDiscoveryThread || t instanceof PrintService.PrintThread) {
                t.join(5000);
            }
        }
        try {
            if (P2PService.btHandler != null) {
                P2PService.btHandler.destroy();
            }
        } catch (IllegalArgumentException registeredWithAnEarlierApplication) {
        }
        P2PService.btHandler = null;
        ReflectionHelpers.setStaticField(BTHandler.class, "btHandler", null);
        PrintService.pc = null;
        ReflectionHelpers.setStaticField(PrintService.class, "printIsInProgress", false);
        ReflectionHelpers.setStaticField(PrintService.class, "currentJob", null);
        DeviceButtonListener.forceStop();
        DeviceButtonListener.resumeListening();
        ReflectionHelpers.setStaticField(DeviceButtonListener.class, "deviceButtonListener", null);
        ReflectionHelpers.<java.util.Set<?>>getStaticField(P2PService.class, "deviceListChangedHandlers").clear();
        P2PService.registerDeviceButtonHandler(null);
        P2PService.changeSpecificPrinter(null);
        PickitApplication.activityPaused();
        DeviceDetector.mInstance = null;
        PrinterRecord.clearPrinter();
        PrintPhotoList.clearRecord();
        PrinterRecord.setCurrentConnectedDeviceName(null);
        PrinterRecord.setCurrentConnectedDeviceSku(null);
        PrinterRecord.setCurrentConnectedDeviceVersion(null);
    }
}
