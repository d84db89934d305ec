/*
 * Printer handle backed by one P2PService device. It forwards job, resume and firmware calls to
 * the static PrintService and turns PrintService status messages into PrintStatusCallback codes.
 * prepare() registers the status handler, printFile or updateFirmware store the callback and queue
 * a job, and stopPrintProcess drops the callback, unregisters the handler and clears pending
 * messages. Each status message reads only the first job in the queue, maps its status fields to a
 * code, and passes it with the display text to the stored callback.
 */
package com.gallanor.printer.device.p2p_bt;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gallanor.printer.device.PrintDevice;
import com.calravio.ppvp.P2PService;
import com.calravio.ppvp.PrintController;
import com.calravio.ppvp.PrintJob;
import com.calravio.ppvp.PrintService;

import java.lang.ref.WeakReference;

/**
 * Wraps one P2PService.PrinterDevice. setCalravioPrinterDevice() must run before any getter or job
 * call, or they fail on a null device.
 */
public class P2P_BT_PrinterDevice extends PrintDevice {

    public static final String TAG = "P2P_BT_PrinterDevice";

    private P2PService.PrinterDevice mPrincsDevice;

    /**
     * Keeps the application context rather than the passed one, through a weak reference; the
     * status text lookup later reads it with get().
     */
    public P2P_BT_PrinterDevice(Context context) {
        mContext = new WeakReference<Context>(context.getApplicationContext());
    }

    private WeakReference<Context> mContext;

    /**
     * Goes through the static PrintService and does not use the wrapped device.
     */
    @Override
    public void resumePrintJob() {
        PrintService.sendResume();
    }

    @Override
    public int getBatteryLevel() {
        return mPrincsDevice.batteryLevel;
    }

    @Override
    public int getDeviceType() {
        return mPrincsDevice.deviceType;
    }

    /**
     * The name is also the identity that PrintDevice.equals uses.
     */
    @Override
    public String getDeviceName() {
        return mPrincsDevice.deviceName;
    }

    public void setCalravioPrinterDevice(P2PService.PrinterDevice mPrincsDevice) {
        this.mPrincsDevice = mPrincsDevice;
    }

    private PrintStatusCallback mStatusCallback;

    /**
     * Only the latest callback is kept, so a job started later takes over the reports of earlier
     * ones. Nothing is reported unless prepare() has registered the handler.
     */
    @Override
    public void updateFirmware(int printerType, String filePath, PrintStatusCallback callback) {
        this.mStatusCallback = callback;
        PrintService.addFirmwareUpdateJob(filePath, printerType, this.mPrincsDevice);
    }

    /**
     * Same callback rule as updateFirmware; the job targets the wrapped device with the given
     * printer type.
     */
    @Override
    public void printFile(int printerType, String filePath, PrintStatusCallback callback) {
        this.mStatusCallback = callback;
        PrintService.addPrintJob(filePath, printerType, this.mPrincsDevice);
    }

    @Override
    public void prepare() {
        PrintService.registerPrintStatusHandler(printStatusHandler);
    }

    /**
     * removeCallbacksAndMessages(null) removes every pending message for this handler, so queued
     * status updates are not delivered after this call.
     */
    @Override
    public void stopPrintProcess() {
        Log.d("Cinnamon", "release status callback");
        this.mStatusCallback = null;
        PrintService.unRegisterPrintStatusHandler(printStatusHandler);
        printStatusHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Bound to the Looper of the thread that constructs this object, so construction must happen
     * on a thread with a Looper. Only the head of the print queue is considered, and the message
     * itself is not read.
     */
    private Handler printStatusHandler = new Handler() {

        public void handleMessage(Message msg) {
            String statusString = "";

            PrintJob job = null;

            // we only need first job's status
            Object[] jobs = null;

            // The queue is copied to an array, and any exception while doing so is treated like an
            // empty queue, which ends the handler without a report.
            try {
                jobs = PrintService.getPrintQueue().toArray();
            } catch (Exception e) {
                jobs = null;
            }

            if (jobs != null && jobs.length > 0) {
                job = (PrintJob) jobs[0];
            } else {
                Log.d("Cinnamon", "no job here");
                return;
            }

            if (job == null) {
                Log.d("Cinnamon", "invalid job status: job==null");
                return;
            }

            String jobStatus = PrintService.getStatusTextForJob(mContext.get(),
                    (PrintJob) jobs[0]);

            // Built only for the log line; for example, currentStatus 7 with params 4, 40 and 1
            // logs "7_4_40_1".
            statusString = job.currentStatus + "_"
                    + String.valueOf(job.statusParam1) + "_"
                    + String.valueOf(job.statusParam2) + "_"
                    + String.valueOf(job.statusParam3);
            Log.d(TAG, "PrinterDevice,statusCode=" + statusString
                    + " and jobStatus=" + jobStatus);

            // Starts as "-1", equal to STATUS_PRIRNTING, and stays so when no branch below
            // matches. Examples are a PPVP_CMD_STATUS with an unlisted statusParam1, or a preheat
            // where statusParam1 is not above statusParam2.
            String statusCode = "-1";
            //convert status code
            switch (job.currentStatus) {
                case PrintController.PPVP_CMD_STATUS:
                    // statusParam1 picks the phase: 3 selects a layer from currentData[7], and 4
                    // is an error whose kind is in statusParam2.
                    if (job.statusParam1 == 3) {
                        // currentData[7] tells which layer is being printed
                        switch (job.currentData[7]) {
                            case 0:
                                statusCode = PrintStatusCallback.STATUS_PIRNT_YELLOW;
                                break;
                            case 1:
                                statusCode = PrintStatusCallback.STATUS_PIRNT_MAGENTA;
                                break;
                            case 2:
                                statusCode = PrintStatusCallback.STATUS_PIRNT_CYAN;
                                break;
                            case 3:
                                statusCode = PrintStatusCallback.STATUS_OVER_COAT;
                                break;
                            default:
                                statusCode = PrintStatusCallback.STATUS_ADJUST_PAPER;
                        }
                    } else if (job.statusParam1 == 1) {
                        statusCode = PrintStatusCallback.STATUS_STARTING_PRINTING;
                    } else if (job.statusParam1 == 2) {
                        statusCode = PrintStatusCallback.STATUS_DATA_TRANSFERING;
                    } else if (job.statusParam1 == 4) {
                        // Unlisted statusParam2 values fall to ERROR_RESTART_PRINTER_V2. For
                        // example, statusParam2 40 with statusParam3 0 gives
                        // ERROR_PAPER_TRAY_EMPTY, and with statusParam3 2 it gives
                        // ERROR_PAPER_TRAY_EMPTY_CONFIRMED.
                        if (job.statusParam2 == 1) {
                            statusCode = PrintStatusCallback.ERROR_REPLACE_CATRIDGE;
                        } else if (job.statusParam2 == 3) {
                            statusCode = PrintStatusCallback.ERROR_REPLACE_CATRIDGE_V2;
                        } else if (job.statusParam2 == 4) {
                            statusCode = PrintStatusCallback.ERROR_PAPER_JAMMED;
                        } else if (job.statusParam2 == 27) {
                            statusCode = PrintStatusCallback.ERROR_PAPER_JAMMED_V2;
                        } else if (job.statusParam2 == 20) {
                            statusCode = PrintStatusCallback.ERROR_REPLACE_CATRIDGE_V3;
                        } else if (job.statusParam2 == 21) {
                            statusCode = PrintStatusCallback.ERROR_REPLACE_CASSETE;
                        } else if (job.statusParam2 == 22) {
                            statusCode = PrintStatusCallback.ERROR_INSERT_CARTRIDGE;
                        } else if (job.statusParam2 == 23) {
                            statusCode = PrintStatusCallback.ERROR_INSERT_CASSETE;
                        } else if (job.statusParam2 == 28) {
                            statusCode = PrintStatusCallback.ERROR_REPLACE_CATRIDGE_V4;
                        } else if (job.statusParam2 == 40) {
                            if (job.statusParam3 == 0) {
                                statusCode = PrintStatusCallback.ERROR_PAPER_TRAY_EMPTY;
                            } else {
                                statusCode = PrintStatusCallback.ERROR_PAPER_TRAY_EMPTY_CONFIRMED;
                            }
                        } else if (job.statusParam2 == 41) {
                            statusCode = PrintStatusCallback.ERROR_BATTERY_LOW;
                        } else if (job.statusParam2 == 42) {
                            statusCode = PrintStatusCallback.ERROR_TEMPORATURE_ERROR;
                        } else {
                            statusCode = PrintStatusCallback.ERROR_RESTART_PRINTER_V2;
                        }
                    } else if (job.statusParam1 == 5) {
                        statusCode = PrintStatusCallback.ERROR_RESTART_BECAUSE_NO_CARTRIDGE;
                    } else if (job.statusParam1 == 6) {
                        statusCode = PrintStatusCallback.STATUS_SUCCESS;
                    } else if (job.statusParam1 == 7) {
                        statusCode = PrintStatusCallback.STATUS_DATA_TRANSFERING_V3;
                    } else if (job.statusParam1 == 8) {
                        statusCode = PrintStatusCallback.STATUS_DATA_TRANSFERING_V4;
                    } else if (job.statusParam1 == 10) {
                        statusCode = PrintStatusCallback.ERROR_REPLACE_CATRIDGE_V5;
                    } else if (job.statusParam1 == 9) {
                        statusCode = PrintStatusCallback.ERROR_INSERT_PANO_CARTRIDGE;
                    } else if (job.statusParam1 == 11) {
                        statusCode = PrintStatusCallback.ERROR_INSERT_PANO_CARTRIDGE_V2;
                    }
                    break;
                // Both data request commands report as data transfer, whatever their parameters.
                case PrintController.PPVP_CMD_REQUEST_PARTIAL_DATA:
                case PrintController.PPVP_CMD_GET_FIRMWARE_CHUNK:
                    statusCode = PrintStatusCallback.STATUS_DATA_TRANSFERING;
                    break;
                case PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS:
                    if (job.statusParam1 == 1) {
                        statusCode = PrintStatusCallback.ERROR_RESTART_PRINTER;
                    } else {
                        statusCode = PrintStatusCallback.ERROR_UPDATING_FIRMWARE;
                    }
                    break;
                case PrintController.PPVP_CMD_PREHEATING:
                    // For example, statusParam1 85 with statusParam2 80 gives ERROR_OVER_HEAT,
                    // while 80 with 80 leaves "-1".
                    if (job.statusParam1 > job.statusParam2) {
                        statusCode = PrintStatusCallback.ERROR_OVER_HEAT;
                    }
                    break;
                case PrintController.PPVP_CMD_DISCONNECT:
                    statusCode = PrintStatusCallback.ERROR_DISCONNECTED;
                    // For a disconnect and a timeout a fixed message replaces the text from getStatusTextForJob.
                    jobStatus = "打印机未连接";
                    break;
                case PrintController.PPVP_CMD_TIMEOUT:
                    Log.d("Cinnamon", "timeout");
                    statusCode = PrintStatusCallback.ERROR_TIME_OUT;
                    jobStatus = "打印机连接超时";
                    break;
                default:
                    break;
            }

            // With no callback stored, as after stopPrintProcess or before the first job, the
            // mapped status is dropped.
            if (mStatusCallback != null) {
                mStatusCallback.onStatusChanged(jobStatus, statusCode);
            }
        }

    };

}
