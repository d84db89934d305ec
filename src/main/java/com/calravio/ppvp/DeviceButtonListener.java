/*
 * Keeps one listener that opens a print controller for the sole available printer so a device's
 * print button can be served. When P2PService posts a printer-list change to its handler, and
 * listening is on with at least one connection mode enabled, it fills a PrintJob from that printer
 * and starts a PrintController unless one is running. pauseListening stops and drops the
 * controller and blocks new ones until resumeListening, while forceStop drops it without blocking.
 * Button presses are forwarded to the activity last passed to getInstance.
 */
package com.calravio.ppvp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calravio.pickit.commonui.PickitActivity;

import java.util.List;

public class DeviceButtonListener{
	Object lock = new Object();
	Context context;
	PickitActivity activity = null;
	public static boolean listenOnWiFiAlso = false;
	List<P2PService.PrinterDevice> printerDeviceList;
	List<P2PService.PrinterDevice> printerList;
	PrintJob job;
	static DeviceButtonListener deviceButtonListener = null;
    /**
     * Static, so pausing affects the single instance and any created later.
     */
    static boolean isListening = true;

	PrintController pc = null;
	Handler deviceListChangedHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				synchronized (lock) {
					if ((P2PService.useAccessoryMode == false) && (P2PService.useBluetoothMode == false) &&
							(listenOnWiFiAlso == false))
						return;
					if (isListening == false)
						return;

					printerDeviceList = P2PService.availableDevices;
					// open a controller only when exactly one printer is available over connection type 2 or 3
					if (((pc == null) || pc.isRunning() == false) && (printerDeviceList.size() == 1) && (printerDeviceList.get(0).connectionType == 2 || printerDeviceList.get(0).connectionType == 3 || listenOnWiFiAlso)){
						Log.d("test", "Opening print controller...");

						// The same job object is reused and only its target fields are
						// overwritten.
						if (job == null)
							job = new PrintJob();

						job.address = printerDeviceList.get(0).address;
						job.bluetoothDevice = printerDeviceList.get(0).bluetoothDevice;
						job.connectionType = printerDeviceList.get(0).connectionType;

						try {
							pc = new PrintController(context, job, printControllerHandler, null);
						    // Set before start so the controller runs with this flag from the
						    // beginning.
						    pc.ignoreFirmware = true;
							pc.start();
						}
						catch(Exception e){
							// A controller that fails to construct or start is dropped, so the
							// next list change can retry.
							pc = null;
						}
					}
				}
			}
			catch (Exception e){

			}
		}
	};

	/**
	 * Messages from the controller are received and ignored.
	 */
	public Handler printControllerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private DeviceButtonListener(Context context){
		this.context = context;
		if ((P2PService.useAccessoryMode == true) || (P2PService.useBluetoothMode == true) ||
				listenOnWiFiAlso) {
			job = new PrintJob();
			P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
		}
	}

	public static DeviceButtonListener getInstance(PickitActivity activity) {
		if (deviceButtonListener == null)
			deviceButtonListener = new DeviceButtonListener(activity.getApplicationContext());
		deviceButtonListener.activity = activity;
		// Both registrations run on every call, not only when the instance is created.
		P2PService.registerDeviceListChangeHandler(deviceButtonListener.deviceListChangedHandler);
		P2PService.registerDeviceButtonHandler(deviceButtonListener.deviceListChangedHandler);

		return deviceButtonListener;
	}

	public static void pauseListening(){
        if ((deviceButtonListener != null) && (deviceButtonListener.pc != null)) {
			deviceButtonListener.pc.forceStop();
        	deviceButtonListener.pc = null;
        }
        isListening = false;
    }

	public static void resumeListening(){
        isListening = true;
    }

    public static void notifyEasyButtonPressed(){
        if ((deviceButtonListener != null) && (deviceButtonListener.activity != null)){
			try {
			    deviceButtonListener.activity.printButtonPressedEvent();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
    }

    public static PrintController getPrintController(){
    	// Throws NullPointerException if getInstance has never been called.
    	return deviceButtonListener.pc;
    }

	public static boolean isActive(){
		return ((deviceButtonListener.pc != null) && (deviceButtonListener.pc.readyforFileGet == true));
	}

	public static void forceStop(){
		try {
			if (deviceButtonListener.pc != null) {
				// Set before forceStop so the stop also closes the Bluetooth socket.
				deviceButtonListener.pc.forceCloseBTSocket = true;
				deviceButtonListener.pc.forceStop();
			}
		}
		catch (Exception e) {

		}
		try {
			// The controller is dropped even if stopping threw.
			deviceButtonListener.pc = null;
		}
		catch (Exception e) {

		}
	}
}
