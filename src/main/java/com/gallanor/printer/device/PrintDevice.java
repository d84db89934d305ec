/*
 * Abstract printer handle plus the status vocabulary that printing reports back. Subclasses supply
 * device details and the job calls. Progress and errors arrive through
 * PrintStatusCallback.onStatusChanged as a display text and one of the string codes below.
 */
package com.gallanor.printer.device;

public abstract class PrintDevice {

    public static final int
            LOWWEST_PRINTABLE_BATTERY_LEVEL = 709;


    public abstract int getBatteryLevel();

    public abstract void resumePrintJob();

    public abstract int getDeviceType();

    public abstract void stopPrintProcess();

    public abstract String getDeviceName();

    public abstract void updateFirmware(int printerType, String filePath, PrintStatusCallback callback);

    public abstract void printFile(int printerType, String filePath, PrintStatusCallback callback);

    public abstract void prepare();

    private int connectionStatus;

    /**
     * Two devices are equal when their names are equal, so a list can drop a second wrapper for
     * the same named printer. The argument's name is the receiver of equals, so a null name there
     * throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof PrintDevice)) {
            return false;
        }
        PrintDevice printDevice = (PrintDevice) o;
        return printDevice.getDeviceName().equals(getDeviceName());
    }

    public interface PrintStatusCallback {
        public void onStatusChanged(String status, String statusCode);

        /**
         * Codes are fixed strings, and a trailing * is part of the literal. One text can stand for
         * several constants, as with ERROR_RESTART_PRINTER_V2 and ERROR_RESTART_PRINTER_V3.
         * STATUS_PRIRNTING, "-1", is also the code sent when no mapping applies.
         */
        public static final String
                STATUS_PRIRNTING = "-1",
                ERROR_DISCONNECTED = "101",
                ERROR_TIME_OUT = "102",
                ERROR_REPLACE_CATRIDGE = "4_4_1",
                ERROR_PAPER_JAMMED = "4_4_4",
                ERROR_PAPER_JAMMED_V2 = "4_4_27",
                ERROR_PAPER_TRAY_EMPTY = "4_4_5",
                ERROR_REPLACE_CATRIDGE_V2 = "4_4_3",
                ERROR_REPLACE_CASSETE = "4_4_21",
                ERROR_REPLACE_CATRIDGE_V3 = "4_4_20",
                ERROR_REPLACE_CATRIDGE_V4 = "4_4_28",
                ERROR_INSERT_CARTRIDGE = "4_4_22",
                ERROR_INSERT_CASSETE = "4_4_23",
                ERROR_RESTART_PRINTER = "19_1",
                ERROR_RESTART_PRINTER_V2 = "4_4_*",
                ERROR_RESTART_PRINTER_V3 = "4_4_*",
                ERROR_RESTART_BECAUSE_NO_CARTRIDGE = "4_5",
                ERROR_PAPER_TRAY_EMPTY_CONFIRMED = "4_4_40_*",
                ERROR_BATTERY_LOW = "4_4_41",
                ERROR_UPDATING_FIRMWARE = "19_*",
                ERROR_TEMPORATURE_ERROR = "4_4_42",
                ERROR_OVER_HEAT = "50",
                ERROR_NO_JOB = "1",
                STATUS_STARTING_PRINTING = "4_1",
                STATUS_PIRNT_YELLOW = "4_3_0",
                STATUS_PIRNT_MAGENTA = "4_3_1",
                STATUS_PIRNT_CYAN = "4_3_2",
                STATUS_OVER_COAT = "4_3_3",
                STATUS_DATA_TRANSFERING = "8",
                STATUS_UPDATE_FRIMWARE_DATA_TRANSFERING_V2 = "17",
                STATUS_DATA_TRANSFERING_V3 = "4_7",
                STATUS_DATA_TRANSFERING_V4 = "4_8",
                STATUS_ADJUST_PAPER = "4_3_*",
                ERROR_REPLACE_CATRIDGE_V5 = "4_10",
                ERROR_INSERT_PANO_CARTRIDGE = "4_9",
                ERROR_INSERT_PANO_CARTRIDGE_V2 = "4_11",
                STATUS_SUCCESS = "4_6";

    }

}
