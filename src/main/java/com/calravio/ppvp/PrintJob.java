/*
 * Holds the data, progress counters and target device of one print job as plain mutable fields,
 * with no logic of its own.
 */
package com.calravio.ppvp;

import android.bluetooth.BluetoothDevice;

import java.net.InetAddress;

public class PrintJob {
    public String fileName;
    public byte[] currentData;
    public int numCopies;
    public int numCopiesPrinted;
    public byte paperCountCalculated;
    public byte paperCountCounted;
    public int currentStatus;
    public int dataTotalSize;
    public int dataTransferred;
    public String extraInfo;
    public BluetoothDevice bluetoothDevice;
    public int cartridgeType;
    public InetAddress address;
    /**
     * Package-private, like connectionType, so only classes in com.calravio.ppvp can read or set
     * it.
     */
    int checksum;
    public int paperValue;
    public int statusParam1;
    public int statusParam2;
    public int statusParam3;
    int connectionType;

    /**
     * Starts currentStatus and checksum at -1 rather than Java's default 0; every other field
     * keeps its default, such as null data and zero copies.
     */
    public PrintJob() {
        currentStatus = -1;
        checksum = -1;
    }
}
