/*
 * Holds the bound printers as a static list of Record, plus a parallel list of their device names,
 * along with the currently connected device's name, SKU and version. Records persist per user to
 * <cacheDir>/Cinnamon/printer_record<phone>.dat, using the phone from the "GALLANOR_TU"
 * preferences; with no phone, load and save do nothing. Loading replaces records and rebuilds the
 * name list from it. bindPrinter adds to both lists without saving, while updatePrinterInfo and
 * removePrinterRecord save when given a context. Record equality is by deviceName alone, which
 * drives every contains, indexOf and remove call here.
 */
package com.gallanor.xprint.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class PrinterRecord implements Serializable {
    /**
     * Kept in step with mBoundDeviceName by bindPrinter, clearPrinter, removeAllPrinterRecord and
     * loadAllBindedPrinter. removePrinterRecord touches only records, and removePrinterName
     * touches only the names, so the two lists stay aligned only when callers pair those calls.
     */
    private static List<Record> records = new LinkedList<>();

    private static String mCurrentConnectedDeviceName;
    /**
     * SKU and version start as "" while the connected name starts as null; these connection fields
     * are memory-only and never saved.
     */
    private static String mCurrentConnectedDeviceSku ="";
    private static List<String> mBoundDeviceName = new LinkedList<>();

    public static List<String> getAllBoundDeviceNames() {
        return mBoundDeviceName;
    }

    public static List<Record> getBoundPrinterRecords() {
        return records;
    }


    public static void setCurrentConnectedDeviceName(String deviceName) {
        mCurrentConnectedDeviceName = deviceName;
    }

    public static void setCurrentConnectedDeviceSku(String deviceSku) {
        mCurrentConnectedDeviceSku = deviceSku;
    }

    public static String getCurrentConnectedDeviceSku() {
        return mCurrentConnectedDeviceSku;
    }

    public static String getCurrentConnectedDeviceName() {
        return mCurrentConnectedDeviceName;
    }

    public static void setCurrentConnectedDeviceVersion(String deviceVersion) {
        mCurrentConnectedDeviceVersion = deviceVersion;
    }

    public static String getCurrentConnectedDeviceVersion() {
        return mCurrentConnectedDeviceVersion;
    }

    /**
     * Although it is declared after its accessors, static initialization still sets it to ""
     * before any call can read it.
     */
    private static String mCurrentConnectedDeviceVersion = "";

    /**
     * Clears both lists in memory only; the file is left untouched.
     */
    public static void clearPrinter() {
        records.clear();
        mBoundDeviceName.clear();
    }

    /**
     * The context is not used here, and nothing reaches disk until saveAllBindedPrinter runs. A
     * record whose deviceName is already present is ignored, so neither list gains a duplicate
     * name.
     */
    public static void bindPrinter(Record record, Context context) {
        if (!records.contains(record)) {
            records.add(record);
            mBoundDeviceName.add(record.deviceName);
        }

    }

    /**
     * A linear, case-sensitive scan on deviceName; an empty list returns false.
     */
    public static boolean existRecord(String deviceName) {
        for (Record rd : records) {
            if (rd.deviceName.equals(deviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Because equality is by name, a freshly read Record with new battery or firmware data
     * replaces the stored one and moves to the end. The name list is not touched.
     */
    public static void updatePrinterInfo(Record record, Context context) {
        if (record == null || !records.contains(record)) {
            return;
        }
        int index = records.indexOf(record);
        records.remove(index);
        records.add(record);
        if (context != null) {
            saveAllBindedPrinter(context);
        }

    }

    public static void removePrinterRecord(Record record, Context context) {
        if (record == null || !records.contains(record)) {
            return;
        }
        records.remove(record);
        if (context != null) {
            saveAllBindedPrinter(context);
        }
    }

    /**
     * Removes by position and throws IndexOutOfBoundsException for an index outside the list.
     */
    public static void removePrinterName(int index) {
        mBoundDeviceName.remove(index);
    }

    public static void removeAllPrinterRecord(Context context) {
        mBoundDeviceName.clear();
        records.clear();
        saveAllBindedPrinter(context);
    }

    /**
     * 加载已绑定的打印机列表
     * @param context
     */
    public static void loadAllBindedPrinter(Context context) {
        String userPhone = context.getSharedPreferences(
                "GALLANOR_TU", Context.MODE_PRIVATE)
                .getString("PHONE_SP", "");
        File file = null;
        if(TextUtils.isEmpty(userPhone))
        {
            LogUtil.LogD("load paired printers aborded as user has not login");
            return ;
        }
        else {
            // With a stored phone of "123", this resolves to
            // <cacheDir>/Cinnamon/printer_record123.dat.
            file = new File(context.getCacheDir() + File.separator + "Cinnamon" + File.separator
                    + "printer_record" + userPhone + ".dat");
            Log.e("this is file",file.getPath());
        }


        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // An empty new file makes the ObjectInputStream throw. The swallowed exception leaves both
        // lists unchanged.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
        FileInputStream fx = null;
        ObjectInputStream ox = null;
        try {
            fx = new FileInputStream(file.toString());
            ox = new ObjectInputStream(fx);
            records = (List<Record>) ox.readObject(); // 读取序列化的二进制流,强制转换
            Log.e("this is records",records.size()+"--");
            // mBoundDeviceName is cleared first, then rebuilt from the loaded records.
            mBoundDeviceName.clear();
            // Names are rebuilt in file order, so the position of each name matches its record.
            for (Record rd : records) {
                mBoundDeviceName.add(rd.deviceName);
            }
        } catch (Exception e) { } finally {
            try {
                if (fx != null) fx.close();
                if (ox != null) ox.close();
            } catch (Exception e2) { }
        }
    }

    /**
     * 永久存储打印机列表
     * @param context
     */
    public static void saveAllBindedPrinter(Context context) {
            String userPhone = context.getSharedPreferences(
                    "GALLANOR_TU", Context.MODE_PRIVATE)
                    .getString("PHONE_SP", "");

            // Without a logged-in phone, changes stay in memory and are lost when the process
            // ends.
            if(TextUtils.isEmpty(userPhone))
            {
                LogUtil.LogD("save paired printers aborded as user has not login");
                return ;
            }
            else {
                LogUtil.LogD("save paired printers begin");

            }

            File file = new File(context.getCacheDir() + File.separator + "Cinnamon" + File.separator
                    + "printer_record" + userPhone + ".dat");
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                }
            }
            FileOutputStream fileOut = null;
            ObjectOutputStream objectOut = null;
            try {
                fileOut = new FileOutputStream(file.toString());
                objectOut = new ObjectOutputStream(fileOut);
                // Only records is written; the name list is derived again on load.
                objectOut.writeObject(records);
                LogUtil.LogD("save paired printers finished");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileOut != null) fileOut.close();
                    if (objectOut != null) objectOut.close();
                } catch (Exception e2) { }
            }

    }

    /**
     * Serializable snapshot of one bound printer. Its equals compares deviceName only, so records
     * that differ in every other field still count as the same printer.
     */
    public static class Record implements Serializable {
        public String deviceName;
        public long serialNumber;
        public int batteryLevel;
        public int estimatedPrintablePaperCount;
        public String firmwareVersion;
        public String serialString;
        public String sku;

        {
            // The instance initializer runs for every new Record, so sku and serialString start as
            // "" while deviceName and firmwareVersion start as null.
            this.sku = "";
            this.serialString = "";
        }

        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            } else if (!(obj instanceof Record)) {
                return false;
            } else {
                // Compares the other record's name against this one's, so two records named "P1"
                // are equal even with different serial numbers or battery levels.
                return ((Record)obj).deviceName.equals(this.deviceName);
            }
        }

        public String toString() {
            return "deviceName:" + this.deviceName + "  serialNumber:" + this.serialNumber + "  batteryLevel:" + this.batteryLevel + "  estimatedPrintablePaperCount:" + this.estimatedPrintablePaperCount + "  firmwareVersion:" + this.firmwareVersion + "  serialString:" + this.serialString + "  sku:" + this.sku;
        }
    }

}
