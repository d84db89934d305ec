package com.calravio.ppvp;

import android.net.wifi.WifiManager;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds printers on an IP network: every host that accepts the print port (56067) and greets with
 * a HELLO frame is listed as "name,type,battery" with its address at the same index.
 */
public class WiFiHandler {
    static final int PORT = 56067;
    private final WifiManager wifiManager;
    public List<String> printerNameList = new ArrayList<String>();
    public List<InetAddress> printerAddressList = new ArrayList<InetAddress>();

    public WiFiHandler(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * Blocks until the scan ends. A null address scans the /24 network of this phone's Wi-Fi
     * address; otherwise only that address (the group owner) is probed.
     */
    public void start(P2PService ctx, InetAddress addr) throws Exception {
        List<InetAddress> targets = new ArrayList<InetAddress>();
        if (addr != null) {
            targets.add(addr);
        } else {
            int ip = wifiManager.getConnectionInfo().getIpAddress(); // little endian
            if (ip == 0) return;
            for (int host = 1; host < 255; host++) {
                byte[] b = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) host};
                if (b[3] != (byte) (ip >> 24)) targets.add(InetAddress.getByAddress(b));
            }
        }
        List<Thread> probes = new ArrayList<Thread>();
        for (final InetAddress target : targets) {
            Thread t = new Thread() {
                public void run() {
                    probe(target);
                }
            };
            probes.add(t);
            t.start();
        }
        for (Thread t : probes) t.join();
    }

    private void probe(InetAddress target) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(target, PORT), 500);
            socket.setSoTimeout(2000);
            InputStream in = socket.getInputStream();
            byte[] header = new byte[8];
            for (int n = 0, r; n < 8; n += r) if ((r = in.read(header, n, 8 - n)) < 0) return;
            if (header[0] != PrintController.PPVP_CMD_HELLO) return;
            byte[] data = new byte[Math.max(0, PrintController.toInt(header, 4))];
            for (int n = 0, r; n < data.length; n += r) if ((r = in.read(data, n, data.length - n)) < 0) return;
            int battery = data.length >= 3 ? (data[1] << 8) + (data[2] & 0xff) : 800;
            String name = P2PService.brandName + "-" + (target.getAddress()[3] & 0xff);
            synchronized (this) {
                printerNameList.add(name + "," + header[3] + "," + battery);
                printerAddressList.add(target);
            }
        } catch (Exception e) {
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }
}
