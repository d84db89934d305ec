package com.calravio.ppvp;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.other.SalesTrackService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Service that keeps one shared list of printers found over Wi-Fi Direct, the Wi-Fi network, an
 * accessory link or Bluetooth, and starts connections to them. Most state is static, so every
 * caller sees the same values and they last as long as the process.
 */
public class P2PService extends Service {

    public static final int WIDI_CONNECTED = 1;
    public static final int WIDI_NOTCONNECTED = 2;
    public static final int WIDI_CANCELLED = 3;
    public static final int DISCOVERY_DONE = 0; // handler message: peer discovery has finished

    /**
     * Writers lock on this list object itself, so it must never be reassigned, or those locks
     * would stop excluding each other.
     */
    public static List<PrinterDevice> availableDevices = new ArrayList<PrinterDevice>();
    /**
     * Holds WifiP2pDevice objects as Object and is replaced on every DISCOVERY_DONE, so keep no
     * long-lived reference to it.
     */
    public static List<Object> p2pList = new ArrayList<Object>();
    public static boolean useAccessoryMode;
    public static boolean useBluetoothMode;
    public static BTHandler btHandler;
    public static P2PService p2pService;


    /**
     * Inner class, so it can only be created from a P2PService instance.
     */
    public class PrinterDevice {
        public String deviceName;
        public int batteryLevel = 0;
        public int deviceType = 0;
        public InetAddress address = null;
        public BluetoothDevice bluetoothDevice = null;
        public WifiP2pDevice p2pDevice;
        /**
         * Number of device checks since this entry was last reported; addDevicesFromWiFiHandler
         * resets it and correctDeviceList ages it and removes stale entries.
         */
        int life = 0;
        public int connectionType = 0; // 0: Wi-Fi Direct group, 1: Wi-Fi network, 2: Accessory, 3: Bluetooth

        public String toString() {
            return deviceName;
        }

    }


    //P2P items
    final static int RECONNECTION_DELAY = 0; //millis
    /**
     * A pending Wi-Fi Direct connection older than this, counted from connectStartTime, is
     * cancelled by checkForDevices.
     */
    final static int CONNECTION_TIMEOUT = 30 * 1000;
    /**
     * Cast to P2PReceiver at every use. Null while Wi-Fi is disabled or after destroyP2PReceiver;
     * the discovery thread creates it again.
     */
    public static Object p2pReceiver = null;

    //Service items
    public static String manufacturer = "Calravio";
    public static String brandName = "Cube";
    public static boolean disableWifiWidi;
    public static boolean sendYupixSalesTrack;
    public static String specificPrinter;
    public static String connectingP2PDeviceName;
    public static boolean widiConnectionCheckInProgress;
    private static Handler deviceButtonHandler;

    public static boolean widiConnectionInProgress = false;
    public static boolean cannotConnect = false;
    public static int printerType = 20;
    static boolean isLollipop = false;
    /**
     * -1 until the first connection result arrives; after that it is 0 or the time of the last
     * failed connection. DISCOVERY_DONE only proceeds once at least 1 ms has passed since this
     * time.
     */
    static long reconnectTime = -1;
    static long connectStartTime;
    /**
     * Counts device checks; checkWiDi only starts once this exceeds 5. It is reset when a receiver
     * is created or the app becomes inactive.
     */
    static int firstTime;
    static String lastYupixSalesMac;
    private static HashSet<Handler> nfcTapHandlers = new HashSet<Handler>();
    /**
     * Each handler gets empty message 0 whenever availableDevices may have changed. Screens register
     * and unregister on the main thread while the discovery thread notifies, so the set is a
     * copy-on-write one.
     */
    private static CopyOnWriteArraySet<Handler> deviceListChangedHandlers = new CopyOnWriteArraySet<Handler>();
    DeviceDiscoveryThread discoveryThread;
    private final IBinder mBinder = new LocalBinder();


    private boolean serviceActive = false;
    private final IntentFilter intentFilter = new IntentFilter();
    public boolean checkInProgress = false;
    public boolean doCheckForDevices = true;
    boolean widiConnected = false;

    //Handler for Wi-Fi P2P discovery and connection events
    public Handler handler = new Handler() {
        // Handles discovery and connection results. WIDI_CANCELLED sleeps 2 s inside this method,
        // so no other message here is handled during that time.
        public void handleMessage(Message msg) {
            // Sent by checkWiDi when discovery stops or after 15 s. A connection starts
            // automatically only when exactly one peer passes the name filter.
            if (msg.what == DISCOVERY_DONE) {  //If we just finished discovering which devices are available

                //If the P2P receiver is not null
                if (p2pReceiver != null) {

                    //If it is not currently in reconnection mode
                    if (System.currentTimeMillis() - reconnectTime > 0) {

                        //The list of P2P devices will be empty
                        p2pList = new ArrayList<Object>();

                        P2PReceiver p2pReceiver_ = (P2PReceiver) p2pReceiver;

                        //If there are any available peers
                        if (p2pReceiver_.peers.size() > 0) {

                            Iterator<WifiP2pDevice> iter;
                            for (iter = p2pReceiver_.peers.iterator(); iter.hasNext(); ) {
                                WifiP2pDevice device = iter.next();

                                //If a specific printer name was declared, only accept that printer
                                if (specificPrinter != null) {
                                    // Case-sensitive substring match. While specificPrinter is
                                    // set, the brand names below are ignored.
                                    if (device.deviceName.contains(specificPrinter))
                                        p2pList.add(device);
                                }


                                //Otherwise accept devices whose name contains the brandName
                                //or one of the known printer names
                                else if (device.deviceName.contains(brandName) || device.deviceName.contains("Pickit") || device.deviceName.contains("Cube")
                                        || device.deviceName.contains("Kodak") || device.deviceName.contains("SkyMall") || device.deviceName.contains("ePrie")) {
                                    // The conditions are joined with ||, so each peer is added at
                                    // most once.
                                    p2pList.add(device);
                                }
                            }

                            //If there's only one available option
                            if (p2pList.size() == 1) {
                                //Connect to that option
                                startConnection(p2pList.get(0));
                            }
                        }
                    }
                }
            }


            else if (msg.what == WIDI_CONNECTED || msg.what == WIDI_NOTCONNECTED) {

                //clear current devices list
                p2pList.clear();
                synchronized (availableDevices) {
                    availableDevices.clear();
                }
                widiConnectionInProgress = false; //no more connection in progress
                // Makes the discovery thread run a full check on its next pass instead of waiting
                // for the width counter.
                doCheckForDevices = true;

                //if it is not connected to wifi or widi,
                //and reconnect time is not negative/cancelled
                if (msg.what == WIDI_NOTCONNECTED && reconnectTime >= 0) {
                    // Marks when this failed attempt ended, for the DISCOVERY_DONE check.
                    reconnectTime = System.currentTimeMillis(); //set reconnect times to current times
                } else {
                    reconnectTime = 0;
                }

                //remember whether the connection succeeded
                if (msg.what == WIDI_CONNECTED) {
                    widiConnected = true;
                } else {
                    widiConnected = false;
                }
            }

            //If we just cancelled a wifi connection
            else if (msg.what == WIDI_CANCELLED) {
                widiConnected = false; //it is not connected
                p2pList.clear(); //clear current devices list
                synchronized (availableDevices) {
                    availableDevices.clear();
                } //clear current devices list

                //Get the WifiManager
                WifiManager wifiManager =
                        (WifiManager) getBaseContext().getSystemService(Context.WIFI_SERVICE);

                //Set Wifi to not enabled
                wifiManager.setWifiEnabled(false);

                //Sleep for 2 seconds (2000 milliseconds)
                try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}

                //Enable Wifi
                wifiManager.setWifiEnabled(true);

                widiConnectionInProgress = false; //currently no WiDi connection

            }

        };
    };


    /**
     * Takes either a WifiP2pDevice or a Bluetooth PrinterDevice. A PrinterDevice fails the
     * WifiP2pDevice cast in the try and reaches the catch. If a WifiP2pDevice fails later, for
     * example because p2pReceiver is null, no connection is started.
     */
    public static void startConnection(Object device) {
        try {
            cannotConnect = false;
            // Only checked on API 21 and above; below that every peer is attempted. Callers read
            // cannotConnect after the call.
            if (isLollipop) {
                if (((WifiP2pDevice) device).primaryDeviceType.endsWith("5")) {
                    cannotConnect = true; //devices with a primary type ending in 5 are not connected to
                    return; //return (connection cancelled)
                }
            }
            //Connection should be allowed
            connectingP2PDeviceName = ((WifiP2pDevice) device).deviceName; //get the device name
            ((P2PReceiver) p2pReceiver).startConnect((WifiP2pDevice) device); //start the connection
            // Read by checkForDevices to apply CONNECTION_TIMEOUT.
            connectStartTime = System.currentTimeMillis(); //mark the time we started the connection
            widiConnectionInProgress = true; //we are still in the middle of a connection
        } catch (Exception e) {
            if (!(device instanceof PrinterDevice)) {
                e.printStackTrace();
                return;
            }
            // not a Wi-Fi P2P device: treat it as a Bluetooth printer
            PrinterDevice device2 = (PrinterDevice) device;
            Log.d("test", "Start connection to: " + device2.deviceName);
            // The bluetoothDevice field must be set. Entries from Wi-Fi or accessory discovery
            // leave it null, so only connectionType 3 entries belong here.
            device2.bluetoothDevice.createBond();
            connectingP2PDeviceName = device2.deviceName;
            widiConnectionInProgress = true;
        }

    }


    // Initialize a Service
    @SuppressLint("InlinedApi")
    public void onCreate() {

        // Don't start a new instance if one is already started
        if (p2pService != null) // only run 1 instance of this service within the application
            return;
        else // otherwise continue
            p2pService = this;
        // Only the first instance gets here. A later instance returns above before serviceActive
        // is set and before the discovery thread is started.
        serviceActive = true;

        //API 21 and above is Lollipop or newer
        if (Build.VERSION.SDK_INT > 20) isLollipop = true;

        // Runs before the discovery thread starts, because that thread polls accessories when this
        // mode is on.
        if (useAccessoryMode) {
            AccessoryHandler.registerPermission(p2pService);
        }




        // The filter is filled only once, and every later createP2PReceiver call reuses it, so all
        // actions must be added before the first call.
        if (!disableWifiWidi) {
            // Indicates whether Wi-Fi P2P is enabled
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            // Indicates that the available peer list has changed
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            // Indicates the state of Wi-Fi P2P connectivity has changed
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            // Indicates this device's details have changed.
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

            createP2PReceiver();
        }

        // Runs while serviceActive is true; onDestroy clears it to end the loop.
        discoveryThread = new DeviceDiscoveryThread();
        discoveryThread.start();

        if (useBluetoothMode)
            btHandler = BTHandler.getBtHandler(this);
    }

    //creates the P2P receiver and registers it with the intent filter
    @SuppressLint("InlinedApi")
    void createP2PReceiver() {
        // Below API 17 p2pReceiver stays null, and the discovery thread calls this again on every
        // pass.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                // Create an instance of P2PReceiver
                // that provides notification of the specified events
                // using Wi-Fi P2P framework
                p2pReceiver = new P2PReceiver(this);

                // Register the BroadCastReceiver with
                // the intent values to be matched
                registerReceiver((P2PReceiver) p2pReceiver, intentFilter);
                // Makes checkWiDi wait again for six more checks after a fresh receiver.
                firstTime = 0;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    //unregisters and destroys the P2P receiver and the bluetooth handler
    void destroyP2PReceiver() {
        // Both fields are set to null even if unregistering or destroy throws, so the discovery
        // thread can build fresh ones.
        try {
            if (p2pReceiver != null) {
                // Unregisters the receiver
                unregisterReceiver((P2PReceiver) p2pReceiver);

                ((P2PReceiver) p2pReceiver).destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        p2pReceiver = null;
        try {
            if (btHandler != null)
                btHandler.destroy();
        } catch (Exception e) {
        }
        btHandler = null;
    }

    // Stop the service and clean up any
    // other variables that need to be removed
    public void onDestroy() {

        // The discovery thread is not interrupted. It ends after its current pass and its 500 ms
        // sleep.
        serviceActive = false;
        Log.d("P2PService", "Destroy called");
        destroyP2PReceiver();


        // Change current reference to the service to null
        p2pService = null;
    }


    // When the binder returns the service,
    // getService will return this service instance
    public class LocalBinder extends Binder {
        P2PService getService() {
            return P2PService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Each call ages every entry by one. A Wi-Fi entry seen in a check ends that check with life 1
     * and is dropped at the fifth following check that misses it (life 6 > 5). An accessory entry
     * (type 2) is dropped at 2, after one missed pass. Several calls in one pass age entries
     * faster.
     */
    void correctDeviceList() {
        // age every device and remove the ones that have not been seen for too long
        synchronized (availableDevices) {
            for (Iterator<PrinterDevice> iter = availableDevices.iterator(); iter.hasNext(); ) {
                PrinterDevice device = iter.next();
                device.life++;
                if (device.connectionType != 2 && device.life > 5 || (device.connectionType == 2 && device.life > 1)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Case-insensitive, first match wins. It does not lock, so callers must hold the
     * availableDevices lock.
     */
    PrinterDevice getDeviceInList(String deviceName) {
        for (PrinterDevice device : availableDevices) {
            if (device.deviceName.equalsIgnoreCase(deviceName)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Each name entry has the form "name,type,battery" and shares its index with
     * printerAddressList. For example, "ABC,2,55" gives name ABC, type 2 and battery 55. A missing
     * or non-numeric type becomes 0 and battery becomes 800. For an entry already in the list,
     * only the battery is updated. The caller must hold the availableDevices lock.
     */
    void addDevicesFromWiFiHandler(WiFiHandler wifiHandler, boolean p2p) {
        for (int i = 0; i < wifiHandler.printerNameList.size(); i++) {
            PrinterDevice device = getDeviceInList(wifiHandler.printerNameList.get(i).split(",")[0]);
            if (device == null) {
                device = new PrinterDevice();
                device.address = wifiHandler.printerAddressList.get(i);
                String[] pParams1 = wifiHandler.printerNameList.get(i).split(",");
                device.deviceName = pParams1[0];
                device.connectionType = 0;
                if (p2p) device.connectionType = 1;
                try {
                    device.deviceType = Integer.parseInt(pParams1[1]);
                } catch (Exception e) {
                    device.deviceType = 0;
                }
                try {
                    device.batteryLevel = Integer.parseInt(pParams1[2]);
                } catch (Exception e) {
                    device.batteryLevel = 800;
                }
                try {
                    // Lookups ignore case, so the renamed entry still matches later reports of the
                    // original name.
                    device.deviceName = device.deviceName.replace("ePrie", "eprie");
                } catch (Exception e) {
                }
                availableDevices.add(device);
            } else {
                String[] pParams1 = wifiHandler.printerNameList.get(i).split(",");
                try {
                    device.batteryLevel = Integer.parseInt(pParams1[2]);
                } catch (Exception e) {
                    device.batteryLevel = 800;
                }
            }
            // Only entries reported in this check are reset; all others keep ageing.
            device.life = 0;
        }
    }


    // checks for dropped widi connection
    public void checkWiDi()  {
        // Skips if an earlier check thread is still running; that thread clears the flag when it
        // ends.
        if (widiConnectionCheckInProgress) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (disableWifiWidi) return;
                widiConnectionCheckInProgress = true;
                try {
                    // Discovery runs only when there is no group and no pending connection.
                    if (((P2PReceiver) p2pReceiver).getGroupOwnerAddress() == null &&
                            !((P2PReceiver) p2pReceiver).isConnectionInProgress() &&
                            ((P2PReceiver) p2pReceiver).getGroupOwnerAddress() == null) {

                        ((P2PReceiver) p2pReceiver).startDiscovery();
                        // Polls every 100 ms for at most 15000 ms, so there are at most 150 polls.
                        // DISCOVERY_DONE is sent whether or not discovery finished.
                        int discoverDelay = 15000;
                        while (((P2PReceiver) p2pReceiver).getDiscoveryStatus() && discoverDelay > 0) {
                            discoverDelay -= 100;
                            Thread.sleep(100);
                        }
                        handler.sendEmptyMessage(DISCOVERY_DONE);
                        // Holds the flag for another second, so no new check starts right after
                        // discovery.
                        Thread.sleep(1000);

                    }
                } catch (final Exception e1) {e1.printStackTrace();} catch (final Error e1) {e1.printStackTrace();}
                // Outside the try, so the flag is cleared even when the receiver is null or
                // discovery throws.
                widiConnectionCheckInProgress = false;
            }
        }).start();

    }

    /**
     * Fills the list with the connected Bluetooth printer. It skips the check while printing or
     * while the app is inactive.
     */
    public void checkForBTDevices() {
        try {

            // if printing is currently in progress, or pickit is inactive, return
            if (PrintService.isBusy() || !PickitApplication.stillActive()) {
                return;
            }
            if (btHandler == null) {
                btHandler = BTHandler.getBtHandler(this);
            }



            // if the device button listener is active, list only the connected bluetooth printer
            if (DeviceButtonListener.isActive()) {
                // While the device button listener is active, the list holds only that printer,
                // with the battery level from its print controller.
                synchronized (availableDevices) {
                    BluetoothDevice connectedDevice = btHandler.getConnectedBluetoothDevice();

                    availableDevices.clear();
                    PrinterDevice device = new PrinterDevice();
                    device.bluetoothDevice = connectedDevice;
                    device.deviceName = connectedDevice.getName();
                    device.connectionType = 3;
                    device.deviceType = 1;
                    device.p2pDevice = null;
                    device.batteryLevel = DeviceButtonListener.getPrintController().batteryLevel;
                    device.life = 0;
                    availableDevices.add(device);

                    correctDeviceList();
                    for (Handler handler : deviceListChangedHandlers) {
                        handler.sendEmptyMessage(0);
                    }
                }
                return;
            }


            // Listeners see an empty list while the connection attempt below runs.
            availableDevices.clear();
            for (Handler handler : deviceListChangedHandlers) {
                handler.sendEmptyMessage(0);
            }

            //check and connect to bt device
            btHandler.checkAndConnectToDevice();
            BluetoothDevice connectedDevice = btHandler.getConnectedBluetoothDevice();
            if (connectedDevice != null) {
                // A Bluetooth connection ends any pending Wi-Fi connection.
                widiConnectionInProgress = false;

                synchronized (availableDevices) {
                    availableDevices.clear();
                    PrinterDevice device = new PrinterDevice();
                    device.bluetoothDevice = connectedDevice;
                    device.deviceName = connectedDevice.getName();
                    device.connectionType = 3;
                    device.deviceType = 1;
                    device.p2pDevice = null;
                    device.batteryLevel = 800;
                    device.life = 0;
                    availableDevices.add(device);

                    correctDeviceList();

                    // Only this path notifies deviceButtonHandler. Device-list listeners were
                    // already told about the cleared list above.
                    if (deviceButtonHandler != null) {
                        Log.d("test", "P2PService: DeviceButtonListener.sendEmptyMessage");
                        deviceButtonHandler.sendEmptyMessage(0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // checks for available devices
    public void checkForDevices() {
        // Scans the Wi-Fi network and the group owner at the same time, merges both results into
        // availableDevices, saves the first entry's printer type, and handles the sales track. It
        // runs on the discovery thread and blocks that thread until both scans end.
        try {
            if (disableWifiWidi) return;
            Log.d("test", "checkForDevices");



            // indicate that a check is in progress
            checkInProgress = true;

            // wifiHandler1 searches the current wifi network
            final WiFiHandler wifiHandler1 = new WiFiHandler((WifiManager) p2pService.getSystemService(Context.WIFI_SERVICE));

            // wifiHandler2 searches at the P2P group owner address
            final WiFiHandler wifiHandler2 = new WiFiHandler((WifiManager) p2pService.getSystemService(Context.WIFI_SERVICE));

            //create a thread for wifiHandler1, started without an address; exceptions are ignored
            Thread t1 = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        wifiHandler1.start(p2pService, null);
                    } catch (final Exception e1) {} catch (final Error e1) {}
                }

            });

            //create a thread for wifiHandler2
            Thread t2 = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (p2pReceiver != null) {
                            // While a connection is pending, the group owner is not scanned. After
                            // 30 s the connection is cancelled instead.
                            if (widiConnectionInProgress) {
                                //if the current connection has exceeded the timeout
                                if (System.currentTimeMillis() - connectStartTime > CONNECTION_TIMEOUT) {
                                    //Cancel the current conection
                                    ((P2PReceiver) p2pReceiver).cancelConnect();
                                }
                            }

                            //If the group owner address is not null, then search there
                            else if (((P2PReceiver) p2pReceiver).getGroupOwnerAddress() != null) {
                                wifiHandler2.start(p2pService, ((P2PReceiver) p2pReceiver).getGroupOwnerAddress());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                    }
                }

            });

            // start threads
            t1.start();
            t2.start();

            // join threads and wait for them to finish
            t1.join();
            // Both threads must finish before their results are read below.
            t2.join();

            // Group-owner results go in first. Network results are merged only while widiConnected
            // is false.
            synchronized (availableDevices) {
                addDevicesFromWiFiHandler(wifiHandler2, false);  // add information from wifiHandler2 (group owner)
                if (availableDevices.size() < 0 || !widiConnected) {
                    addDevicesFromWiFiHandler(wifiHandler1, true);  // add information from wifiHandler1 (wifi network)
                }
            }

            if (availableDevices.size() > 0) {
                // Entries keep their insertion order, and stale ones are only removed at the end
                // of this method, so index 0 may be an entry not reported in this check.
                PrinterDevice device = availableDevices.get(0);  //choose first available printer
                Constants.currentPrinterType = device.deviceType;  // set printer type accordingly
                SharedPreferences prefs = getSharedPreferences(Constants.PRINTER_TYPE_PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(Constants.PRINTER_TYPE_PREFS, device.deviceType);
                editor.commit();

                if (sendYupixSalesTrack) {
                    if (lastYupixSalesMac != device.deviceName) {
                        SharedPreferences salesTrackPrefs = getApplicationContext().getSharedPreferences(SalesTrackService.sharedPrefsName, MODE_PRIVATE);

                        //check if a salestrack was already sent
                        if (!salesTrackPrefs.getBoolean(SalesTrackService.salesTrackBoolean, false)) {
                            lastYupixSalesMac = device.deviceName;
                            //the last 4 characters of the device name are sent as the mac id
                            String macId = device.deviceName.substring(device.deviceName.length() - 4);
                            Intent startSalesTrack = new Intent(getApplicationContext(), SalesTrackService.class);
                            startSalesTrack.putExtra("MacId", macId);
                            getApplicationContext().startService(startSalesTrack);
                        }
                    }
                }

            } else {
                SharedPreferences salesTrackPrefs = getApplicationContext().getSharedPreferences(SalesTrackService.sharedPrefsName, MODE_PRIVATE);
                //if sales tracking is enabled
                if (sendYupixSalesTrack) {
                    salesTrackPrefs = getApplicationContext().getSharedPreferences(SalesTrackService.sharedPrefsName, MODE_PRIVATE);
                    //if a salestrack has not been sent yet
                    if (!salesTrackPrefs.getBoolean(SalesTrackService.salesTrackBoolean, false)) {
                        //If we have a cached sales track to attempt to send
                        String currentTrack = salesTrackPrefs.getString(SalesTrackService.cachedSalesTrackString, null);
                        // This start carries no MacId extra; it only happens when a cached track
                        // string is stored.
                        if (currentTrack != null) {
                            //Attempt to send the cached sales track
                            Intent startSalesTrack = new Intent(getApplicationContext(), SalesTrackService.class);
                            getApplicationContext().startService(startSalesTrack);
                        }
                    } else {
                        //sales track already sent, stop sending sales track information
                        sendYupixSalesTrack = false;
                    }
                }
            }
            // Runs after the merge, so entries reported in this check end it with life 1.
            correctDeviceList();
            for (Handler handler : deviceListChangedHandlers) {
                handler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so an Exception does not leave the flag set.
        checkInProgress = false;
    }



    /**
     * Only one handler is kept; each call replaces it, and null clears it.
     */
    public static void registerDeviceButtonHandler(Handler handler) {
        deviceButtonHandler = handler;
    }

    /**
     * A handler registered twice is still notified only once.
     */
    public static void registerDeviceListChangeHandler(Handler handler) {
        if (!deviceListChangedHandlers.contains(handler)) {
            deviceListChangedHandlers.add(handler);
        }
    }

    public static void unRegisterDeviceListChangeHandler(Handler handler) {
        deviceListChangedHandlers.remove(handler);
    }

    public static void registerNFCTapHandler(Handler handler) {
        synchronized (nfcTapHandlers) {
            nfcTapHandlers.add(handler);
        }
    }

    public static void unRegisterNFCTapHandler(Handler handler) {
        synchronized (nfcTapHandlers) {
            nfcTapHandlers.remove(handler);
        }
    }

    /**
     * Null removes the filter, so DISCOVERY_DONE accepts brand names again.
     */
    public static void changeSpecificPrinter(String printerName) {
        try {
            specificPrinter = printerName;
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    public static void resetDevices() {
        synchronized (availableDevices) {
            availableDevices.clear();
            for (Handler handler : deviceListChangedHandlers) {
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Each pass sleeps 500 ms. Device checks run every other pass, and the handler can request one
     * sooner.
     */
    public class DeviceDiscoveryThread extends Thread {
        public void run() {
            int width = 0;
            while (P2PService.this.serviceActive) {
                if (PickitApplication.stillActive()) {
                    // Recreates the receiver that was destroyed while the app was inactive.
                    if (p2pReceiver == null && !disableWifiWidi) {
                        Log.d("test", "P2PService recreating receiver");
                        createP2PReceiver();
                    }
                    if (doCheckForDevices) {
                        if (useAccessoryMode) {
                            AccessoryHandler.checkAccessories(p2pService, true);
                            if (AccessoryHandler.running()) {
                                synchronized (availableDevices) {
                                    try {
                                        availableDevices.clear();
                                        PrinterDevice device = new PrinterDevice();
                                        // If this throws, the list stays cleared without an
                                        // accessory entry.
                                        device.address = InetAddress.getLocalHost();
                                        device.deviceName = getApplicationContext().getString(R.string.connected);
                                        device.connectionType = 2;
                                        device.deviceType = 0;
                                        device.p2pDevice = null;
                                        device.batteryLevel = 800;
                                        device.life = 0;
                                        availableDevices.add(device);
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            correctDeviceList();
                            for (Handler handler : deviceListChangedHandlers) {
                                handler.sendEmptyMessage(0);
                            }
                            // Adds 2 s to every pass while accessory mode is on.
                            try {Thread.sleep(2000);} catch (Exception e) {}
                        }
                        // Wi-Fi and Bluetooth checks are skipped while an accessory is running.
                        if (!AccessoryHandler.running()) {

                            if (!disableWifiWidi) {
                                if (firstTime > 5) checkWiDi();
                                else firstTime++;
                            }
                            // Cleared so the next pass skips checking; the width counter sets it
                            // again.
                            doCheckForDevices = false;

                            try {
                                if (!checkInProgress) {
                                    if (!disableWifiWidi)
                                        p2pService.checkForDevices();
                                    if (useBluetoothMode)
                                        checkForBTDevices();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    // The counter goes 1, 2, then resets to 0 with the flag set, so checks happen
                    // about once a second plus the time they take.
                    width++;
                    if (width > 1) {
                        doCheckForDevices = true;
                        width = 0;
                    }
                } else {
                    // When the app is inactive, the receiver and Bluetooth are torn down.
                    firstTime = 0;
                    if (p2pReceiver != null && !PickitApplication.stillActive()) {
                        Log.d("test", "P2PService destroying receiver");
                        destroyP2PReceiver();
                        try { Thread.sleep(1000); } catch (InterruptedException e) {e.printStackTrace();}
                    }
                    // Bluetooth is kept while a print is in progress.
                    if (btHandler != null && !PickitApplication.stillActive() && !PrintService.printInProgress()) {
                        Log.d("test", "Pickit app not active?");
                        try {
                            try {
                                if (DeviceButtonListener.isActive()) {
                                    DeviceButtonListener.forceStop();
                                }
                            } catch (Exception e) {
                            }
                            try {
                                btHandler.destroy();
                            } catch (Exception e) {
                            }
                        } finally {
                            // Both inner catches swallow their exceptions, so the field is always
                            // set to null here.
                            btHandler = null;
                        }
                    }

                }
                try { Thread.sleep(500); } catch (InterruptedException e) {e.printStackTrace();}

            }

        }
    }

    /**
     * Returns -1 when neither the device button listener nor a running print can supply the value,
     * or when reading it throws.
     */
    public static int getFirmwareMajorVersion() {
        try {
            if (DeviceButtonListener.isActive()) {
                return DeviceButtonListener.getPrintController().firmwareMajorVersion;
            }
            if (PrintService.printInProgress()) {
                return PrintService.pc.firmwareMajorVersion;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static int getFirmwareMinorVersion() {
        try {
            if (DeviceButtonListener.isActive()) {
                return DeviceButtonListener.getPrintController().firmwareMinorVersion;
            }
            if (PrintService.printInProgress()) {
                return PrintService.pc.firmwareMinorVersion;
            }
            // Unlike the major version, there is a fallback to the static field when nothing is
            // active.
            return PrintController.firmwareMinorVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns -1 unless the device button listener is active.
     */
    public static int getPrinterType() {
        try {
            if (DeviceButtonListener.isActive()) {
                return DeviceButtonListener.getPrintController().printerType;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Asks the active print controller for stats, then waits up to 2000 sleeps of 1 ms, at least 2
     * s, blocking the caller. Returns null on timeout or when nothing is active. Clearing pc.stats
     * makes the next call wait for fresh stats.
     */
    public static PrinterStats getStats() {
        PrinterStats stats = null;
        try {
            if (DeviceButtonListener.isActive()) {
                PrintController pc = DeviceButtonListener.getPrintController();
                pc.doGetStats = 1;
                int timeOut = 2000;
                do {
                    timeOut--;
                    Thread.sleep(1);
                } while (pc.stats == null && timeOut > 0);
                stats = pc.stats;
                pc.stats = null;
                return stats;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return stats;
    }


}
