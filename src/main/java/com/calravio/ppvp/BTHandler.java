/*
 * Finds and connects to a Bluetooth printer over an RFCOMM socket using the serial-port UUID. A
 * single instance, created on first request, registers a receiver that collects discovered devices
 * whose names contain one of two printer names, and starts discovery. checkAndConnectToDevice is
 * the polling entry point: with no usable device it tries bonded devices with matching names, else
 * starts bonding with a discovered device matching P2PService.specificPrinter and restarts
 * discovery if idle. Once a bonded device is chosen, it only reconnects the socket.
 * getConnectedBluetoothDevice reports the device only while a socket is connected and no attempt
 * is in progress.
 */
package com.calravio.ppvp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BTHandler{
	private Set<BluetoothDevice> pairedDevices;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothSocket bluetoothSocket = null;
	private BluetoothDevice connectedBluetoothDevice = null;
	private Object lock = new Object();
	/**
	 * True only during a socket attempt; it makes checkAndConnectToDevice return at once and
	 * getConnectedBluetoothDevice report null.
	 */
	private boolean busyConnecting = false;
	private ArrayList<BluetoothDevice> availableDevices = new ArrayList<BluetoothDevice>();
	Context context;
	static BTHandler btHandler = null;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
			// When discovery finds a device
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            // Get the BluetoothDevice object from the Intent
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				try {
		            // A device with no name throws here and is skipped by the empty catch.
		            if (device.getName().contains("Kodak Mini") || device.getName().contains("XPrint")) {
		            	// Removing before adding keeps one entry per device, moved to the end of
		            	// the list.
		            	if (availableDevices.contains(device))
			            	availableDevices.remove(device);
			            availableDevices.add(device);
					}
				}
				catch (Exception e){

				}
	        }
			if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
				BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.d("test", "Pairing request....");
			}

	    }
	};

	private BTHandler(Context context){
		this.context = context;
		try{
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
	    filter.addAction(BluetoothDevice.ACTION_FOUND);
	    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
	    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	    // Register the BroadcastReceiver
	    context.registerReceiver(mReceiver, filter); 
	    bluetoothAdapter.startDiscovery();
	}

	public static BTHandler getBtHandler(Context context){
		// Not synchronized; the context passed on the first call is the one kept until destroy.
		if (btHandler == null)
			btHandler = new BTHandler(context);
		return btHandler;
	}

	public void destroy(){
		context.unregisterReceiver(mReceiver);
		try{
			bluetoothSocket.close();
		}
		catch(Exception e){

		}
        bluetoothSocket = null;
		connectedBluetoothDevice = null;
        btHandler = null;
	}

	public ArrayList<BluetoothDevice> getAvailableDevices(){
		return availableDevices;
	}

	public void closeSocket() {
		try{
			Log.d("test", "Closing bluetooth socket");
			bluetoothSocket.close();
			bluetoothSocket = null;
		}
		catch(Exception e){

		}
	}

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	void connectBluetoothSocket(){
		try{
	        if ((bluetoothSocket == null) ||bluetoothSocket.isConnected() == false) {
				Log.d("test", "Connecting bluetooth socket..." + connectedBluetoothDevice.getName());
				// Only a bonded device is connected; otherwise both fields are cleared so the next
				// check searches again.
				if (connectedBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    busyConnecting = true;
                    bluetoothSocket = connectedBluetoothDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    // connect blocks the calling thread until it succeeds or throws.
                    bluetoothSocket.connect();
                    Log.d("test", "Bluetooth socket connected...");
                }
				else {
	        		bluetoothSocket = null;
		        	connectedBluetoothDevice = null;
				}
			}
		}
		catch (Exception e) {
            e.printStackTrace();
			Log.d("test", "Could not connect to socket");
			// On failure the socket is closed and both fields cleared, so the next check starts
			// over from the bonded list.
			try {
				if (bluetoothSocket != null)
					bluetoothSocket.close();
			}
			catch (Exception closeException) {

			}
			bluetoothSocket = null;
        	connectedBluetoothDevice = null;
		}
		finally {
			// Cleared on every path, success or failure, so later checks are not locked out.
			busyConnecting = false;
		}
	}

	public void checkAndConnectToDevice() {
		if (busyConnecting)
			return;
		if ((connectedBluetoothDevice == null) || connectedBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
			// get paired devices
			pairedDevices = bluetoothAdapter.getBondedDevices();
			// Each matching bonded device is tried in turn until one connects.
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					String deviceBTName = device.getName();
					String deviceBTAddress = device.getAddress();

					if (deviceBTName.contains("Kodak Mini") || deviceBTName.contains("XPrint")) {
						connectedBluetoothDevice = device;
						// Cleared so connectBluetoothSocket builds a fresh socket for this device.
						bluetoothSocket = null;
					    connectBluetoothSocket();
					    // return from here only if connected successfully
					    if (bluetoothSocket != null)
					    	return;
					}
				}
			}
			// Reached only when no bonded match connected; a device still set here, which was
			// chosen earlier but is no longer bonded, ends the search.
			if (connectedBluetoothDevice != null)
				return;
			for (BluetoothDevice device : availableDevices){
				try {
					String deviceBTName = device.getName();
					String deviceBTAddress = device.getAddress();
					if ((P2PService.specificPrinter != null) && deviceBTName.contains(P2PService.specificPrinter)){
						Log.d("test", "Auto bonding with device: " + deviceBTName + " " + P2PService.specificPrinter + " :" + device.getBondState());
						// Only the first discovered match is handled; bonding starts only if it is
						// neither bonding nor bonded, and the 3 s sleep blocks the caller while it
						// proceeds.
						if ((device.getBondState() != BluetoothDevice.BOND_BONDING) && (device.getBondState() != BluetoothDevice.BOND_BONDED) ) {
							device.createBond();
							Thread.sleep(3000);
						}
						break;
					}
				}
				catch (Exception e){

				}
			}
			if (bluetoothAdapter.isDiscovering() == false){
				Log.d("test", "Starting discovery...");
				bluetoothAdapter.startDiscovery();
			}
		}
		else if (bluetoothSocket == null) {
			if (connectedBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED)
			    connectBluetoothSocket();
		}
		else if (bluetoothSocket.isConnected() == false) {
		    connectBluetoothSocket();
		}
	}

	public BluetoothSocket getBluetoothSocket() {
		return bluetoothSocket;
	}

	public BluetoothDevice getConnectedBluetoothDevice() {
		// Returns null mid-attempt even if an older socket object is present.
		if (busyConnecting)
			return null;
		if ((bluetoothSocket == null) || bluetoothSocket.isConnected() == false)
			return null;
		else
			return connectedBluetoothDevice;
	}
}
