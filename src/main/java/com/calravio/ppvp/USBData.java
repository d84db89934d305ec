package com.calravio.ppvp;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The USB accessory link: relays bytes between the opened accessory (pfd) and a local socket to
 * the print controller, which listens on port 56065 while it prints over the accessory.
 */
public class USBData {
    public volatile boolean running = false;
    public ParcelFileDescriptor pfd;
    private OutputStream usbOut;
    private volatile Socket socket;

    /** Starts reading the accessory; what it sends goes to the controller's socket once connected. */
    public void start() {
        running = true;
        usbOut = new FileOutputStream(pfd.getFileDescriptor());
        final InputStream usbIn = new FileInputStream(pfd.getFileDescriptor());
        new Thread() {
            public void run() {
                byte[] buffer = new byte[16384];
                try {
                    while (running) {
                        int n = usbIn.read(buffer);
                        if (n < 0) break;
                        Socket s = socket;
                        if (s != null && n > 0) {
                            try {
                                s.getOutputStream().write(buffer, 0, n);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                }
                running = false;
            }
        }.start();
    }

    /** Connects to the print controller's server socket and relays its output to the accessory. */
    public void connectToServer() throws Exception {
        close();
        final Socket s = new Socket("127.0.0.1", 56065);
        socket = s;
        new Thread() {
            public void run() {
                byte[] buffer = new byte[16384];
                try {
                    InputStream in = s.getInputStream();
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        usbOut.write(buffer, 0, n);
                        usbOut.flush();
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /** Ends the current controller connection; the accessory stays open. */
    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (Exception e) {
        }
        socket = null;
    }

    public void stop() {
        running = false;
        close();
        try {
            pfd.close();
        } catch (Exception e) {
        }
    }
}
