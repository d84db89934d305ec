package com.gallanor.xprint.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.calravio.ppvp.P2PService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the XPrint photo printer: a bonded Bluetooth device named "XPrint …" (its name and
 * serial number are given by whoever switches it on; several may be on at once) that answers
 * on the SPP socket the app opens (BTHandler) with the PPVP frames of com.calravio.ppvp:
 * HELLO with firmware version and battery, STATUS, GET_STATS, CONNECT, the print exchange
 * (NEW_PRINT, READY_TO_SEND, REQUEST_PARTIAL_DATA) and the firmware update exchange
 * (REQUEST_FIRMWARE_UPDATE, GET_FIRMWARE_CHUNK, FIRMWARE_UPDATE_STATUS). It keeps battery, firmware
 * version, page and error counters, and writes each print file it receives into a folder.
 * The socket's streams are replaced by buffers that any thread may read or write, since the app
 * reads and writes one socket from several controller threads in turn.
 * Switched off, it drops the link and is no longer bonded, so the app cannot connect.
 * Firmware files are "XPFW", major, minor, then the image; the checksum is the 16-bit byte sum.
 */
public class XPrintPrinter {
    public static final String NAME = "XPrint 5C21";
    public static final long SERIAL_NUMBER = 260521;
    static final byte HELLO = 2, REQUEST_STATUS = 3, STATUS = 4, NEW_PRINT = 5, READY_TO_SEND = 7,
            REQUEST_PARTIAL_DATA = 8, SEND_PARTIAL_DATA = 9, REQUEST_FIRMWARE_UPDATE = 16,
            GET_FIRMWARE_CHUNK = 17, SEND_FIRMWARE_CHUNK = 18, FIRMWARE_UPDATE_STATUS = 19,
            CONNECT = 100, GET_STATS = 112, ACK = 1;
    static final int CHUNK = 64 * 1024;
    /**
     * A Bluetooth printer answers a connection, a status request or an update request after a
     * moment, not at once: the app reads the job's status when it handles its notice of the frame
     * before, and takes a FIRMWARE_UPDATE_STATUS other than 1 read then for a failed update.
     */
    static final int ANSWER_MS = 300;

    public final File folder;
    public volatile int firmwareMajor = 14, firmwareMinor = 3;
    /** Battery voltage in 10 mV units, as HELLO reports it (785 full, below 709 too low to print). */
    public volatile int battery = 785;
    /** Error code the next print is refused with in STATUS(4, code), 0 for none (4 paper jam, 41 battery low ...). */
    public volatile int errorCode = 0;
    public volatile long pagesPrinted = 0, pagesRemaining = 10;
    public final String name;
    public final long serialNumber;
    public final String serial, sku = "XP-MINI-2";
    /** Counters of GET_STATS from batteryChargeCount to dataErrorCount (offsets 17..49). */
    final long[] counters = {4, 3, 0, 0, 0, 0, 0, 0, 0};

    private final List<File> received = new CopyOnWriteArrayList<File>();
    private final BluetoothDevice device;
    private volatile boolean on;
    private BluetoothSocket socket;
    private Pipe toApp, fromApp;

    private XPrintPrinter(File folder, String name, long serialNumber) {
        this.folder = folder;
        this.name = name;
        this.serialNumber = serialNumber;
        serial = String.format("XP%07d", serialNumber);
        folder.mkdirs();
        device = ShadowBluetoothDevice.newInstance(String.format("00:15:83:%02X:%02X:%02X",
                serialNumber >> 16 & 0xff, serialNumber >> 8 & 0xff, serialNumber & 0xff));
    }

    /** The printers switched on, in that order: the phone's bonded devices. */
    private static final List<XPrintPrinter> switchedOn = new CopyOnWriteArrayList<XPrintPrinter>();

    /**
     * Bonds the printer NAME, SERIAL_NUMBER to the phone and starts answering on the link the app
     * opens. Printers switched on before (an earlier test's) are switched off.
     */
    public static XPrintPrinter switchOn(File folder) {
        for (XPrintPrinter earlier : switchedOn) {
            earlier.switchOff();
        }
        return switchOn(folder, NAME, SERIAL_NUMBER);
    }

    /** Bonds one more printer, of this name and serial number, beside those switched on before. */
    public static XPrintPrinter switchOn(File folder, String name, long serialNumber) {
        XPrintPrinter printer = new XPrintPrinter(folder, name, serialNumber);
        printer.switchOn();
        return printer;
    }

    private static void bond() {
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        for (XPrintPrinter printer : switchedOn) {
            bonded.add(printer.device);
        }
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setBondedDevices(bonded);
    }

    public synchronized void switchOn() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        switchedOn.add(this);
        bond();
        on = true;
        Thread watcher = new Thread("XPrintPrinter link") {
            public void run() {
                watch();
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    public synchronized void switchOff() {
        on = false;
        switchedOn.remove(this);
        bond();
        ((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(BluetoothDevice.BOND_NONE);
        dropLink();
    }

    /** The print files received so far, in order. */
    public List<File> received() {
        return received;
    }

    public String firmwareVersion() {
        return firmwareMajor + "." + firmwareMinor;
    }

    /** Takes over each new connected socket to this device that the app's BTHandler holds. */
    private void watch() {
        while (on) {
            BluetoothSocket s = P2PService.btHandler == null ? null : P2PService.btHandler.getBluetoothSocket();
            synchronized (this) {
                if (on && s != null && s != socket && s.isConnected() && device.equals(s.getRemoteDevice())) {
                    dropLink();
                    attach(s);
                } else if (socket != null && !socket.isConnected()) {
                    dropLink();
                }
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void attach(BluetoothSocket s) {
        socket = s;
        final Pipe rx = new Pipe(), tx = new Pipe();
        toApp = rx;
        fromApp = tx;
        ShadowBluetoothSocket shadow = Shadow.extract(s);
        // The socket's own streams end: an app that took them before this link did sees the link
        // drop and connects again.
        try {
            shadow.getInputStreamFeeder().close();
            shadow.getOutputStreamSink().close();
        } catch (IOException e) {
        }
        ReflectionHelpers.setField(shadow, "inputStream", new PipedInputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                return rx.read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return rx.read(b, off, len);
            }

            public int available() throws IOException {
                return rx.available();
            }

            public void close() {
                rx.close();
            }
        });
        shadow.setOutputStream(new PipedOutputStream() {
            public void write(int b) throws IOException {
                tx.write(new byte[]{(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                tx.write(b, off, len);
            }

            public void flush() {
            }

            public void close() {
                tx.close();
            }
        });
        Thread session = new Thread("XPrintPrinter session") {
            public void run() {
                try {
                    serve(tx, rx);
                } catch (IOException | InterruptedException e) {
                    // link dropped
                }
            }
        };
        session.setDaemon(true);
        session.start();
    }

    private void dropLink() {
        if (toApp != null) toApp.close();
        if (fromApp != null) fromApp.close();
        try {
            if (socket != null && !on) socket.close();
        } catch (IOException e) {
        }
        socket = null;
        toApp = fromApp = null;
    }

    private void serve(Pipe in, Pipe out) throws IOException, InterruptedException {
        hello(out);
        while (true) {
            byte[] header = new byte[8];
            in.readFully(header);
            byte[] payload = new byte[toInt(header, 4)];
            in.readFully(payload);
            switch (header[0]) {
                case REQUEST_STATUS:
                    Thread.sleep(ANSWER_MS);
                    send(out, STATUS, 1, 0, 0, null);
                    break;
                case CONNECT:
                    Thread.sleep(ANSWER_MS);
                    hello(out);
                    break;
                case GET_STATS:
                    send(out, GET_STATS, 0, 0, 0, stats());
                    break;
                case NEW_PRINT:
                    print(in, out, header[1], toInt(payload, 0));
                    break;
                case REQUEST_FIRMWARE_UPDATE:
                    updateFirmware(in, out, ((header[1] & 0xff) << 8) | (header[2] & 0xff), toInt(payload, 0));
                    return;
                default:
                    break;
            }
        }
    }

    private void hello(Pipe out) throws IOException {
        send(out, HELLO, firmwareMajor, firmwareMinor, 21, new byte[]{0, (byte) (battery >> 8), (byte) battery});
        send(out, STATUS, 1, 0, 0, null);
    }

    private void print(Pipe in, Pipe out, int copies, int length) throws IOException {
        if (errorCode != 0) {
            int code = errorCode;
            int counter = code == 4 || code == 27 ? 4 : code == 41 ? 5 : code == 40 ? 6
                    : code == 1 || code == 3 || code == 20 || code == 28 ? 2 : 8;
            counters[counter]++;
            send(out, STATUS, 4, code, 0, null);
            return;
        }
        send(out, ACK, NEW_PRINT, 0, 1, null);
        byte[] file = receive(in, out, READY_TO_SEND, REQUEST_PARTIAL_DATA, SEND_PARTIAL_DATA, length);
        File f = new File(folder, String.format("print_%03d.jpg", received.size() + 1));
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(file);
        fos.close();
        received.add(f);
        for (int copy = 1; copy <= copies; copy++) {
            for (int layer = 0; layer < 4; layer++) {
                send(out, STATUS, 3, copy, 0, new byte[]{0, 0, 0, (byte) copy, (byte) copy, (byte) copy, 1, (byte) layer});
            }
            pagesPrinted++;
            pagesRemaining = Math.max(0, pagesRemaining - 1);
            battery -= 2;
        }
        send(out, STATUS, 6, 0, 0, null);
    }

    private void updateFirmware(Pipe in, Pipe out, int checksum, int length) throws IOException, InterruptedException {
        Thread.sleep(ANSWER_MS);
        long start = System.currentTimeMillis();
        send(out, FIRMWARE_UPDATE_STATUS, 0, 0, 0, null);
        byte[] image = receive(in, out, (byte) -1, GET_FIRMWARE_CHUNK, SEND_FIRMWARE_CHUNK, length);
        int sum = 0;
        for (byte b : image) sum += b & 0xff;
        boolean valid = (sum & 0xffff) == checksum && image.length > 6
                && new String(image, 0, 4, "US-ASCII").equals("XPFW");
        // flashing takes a while; the app treats a "done" within 5 s of the start as a failure
        Thread.sleep(Math.max(0, 5500 - (System.currentTimeMillis() - start)));
        if (valid) {
            firmwareMajor = image[4];
            firmwareMinor = image[5];
        }
        send(out, FIRMWARE_UPDATE_STATUS, valid ? 1 : 2, 0, 0, null);
    }

    /** Waits for the start command (if any), then pulls the file in chunks of up to CHUNK bytes. */
    private byte[] receive(Pipe in, Pipe out, byte startCmd, byte requestCmd, byte dataCmd, int length) throws IOException {
        byte[] header = new byte[8];
        if (startCmd > 0) {
            do {
                in.readFully(header);
                in.readFully(new byte[toInt(header, 4)]);
            } while (header[0] != startCmd);
        }
        byte[] file = new byte[length];
        int offset = 0, request = 0;
        while (offset < length) {
            int size = Math.min(CHUNK, length - offset);
            byte[] range = new byte[8];
            putInt(range, 0, offset);
            putInt(range, 4, size);
            send(out, requestCmd, request & 0x7f, 0, 0, range);
            byte[] data;
            do {
                in.readFully(header);
                data = new byte[toInt(header, 4)];
                in.readFully(data);
            } while (header[0] != dataCmd);
            System.arraycopy(data, 0, file, offset, Math.min(data.length, length - offset));
            offset += data.length;
            request++;
        }
        return file;
    }

    private byte[] stats() {
        byte[] p = new byte[118];
        p[0] = 1; // OOBE done
        long[] fields = {20260101, serialNumber, pagesPrinted, pagesRemaining};
        for (int i = 0; i < 4; i++) putInt(p, 1 + 4 * i, (int) fields[i]);
        for (int i = 0; i < counters.length; i++) putInt(p, 17 + 4 * i, (int) counters[i]);
        byte[] s = serial.getBytes(), k = sku.getBytes();
        System.arraycopy(s, 0, p, 53, s.length);
        System.arraycopy(k, 0, p, 85, k.length);
        return p;
    }

    static void send(Pipe out, byte cmd, int p1, int p2, int p3, byte[] payload) throws IOException {
        int length = payload == null ? 0 : payload.length;
        byte[] frame = new byte[8 + length];
        frame[0] = cmd;
        frame[1] = (byte) p1;
        frame[2] = (byte) p2;
        frame[3] = (byte) p3;
        putInt(frame, 4, length);
        if (payload != null) System.arraycopy(payload, 0, frame, 8, length);
        out.write(frame, 0, frame.length);
    }

    static int toInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    /** One direction of the link: a byte buffer that blocks readers until data arrives or it closes. */
    static final class Pipe {
        private byte[] buf = new byte[8192];
        private int start, end;
        private boolean closed;

        synchronized void write(byte[] b, int off, int len) throws IOException {
            if (closed) throw new IOException("link closed");
            if (end + len > buf.length) {
                byte[] bigger = new byte[Math.max(buf.length, 2 * (end - start + len))];
                System.arraycopy(buf, start, bigger, 0, end - start);
                end -= start;
                start = 0;
                buf = bigger;
            }
            System.arraycopy(b, off, buf, end, len);
            end += len;
            notifyAll();
        }

        synchronized int read(byte[] b, int off, int len) throws IOException {
            while (start == end && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (start == end) return -1;
            int n = Math.min(len, end - start);
            System.arraycopy(buf, start, b, off, n);
            start += n;
            return n;
        }

        void readFully(byte[] b) throws IOException {
            for (int n = 0; n < b.length; ) {
                int r = read(b, n, b.length - n);
                if (r < 0) throw new IOException("link closed");
                n += r;
            }
        }

        synchronized int available() throws IOException {
            if (closed && start == end) throw new IOException("link closed");
            return end - start;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
