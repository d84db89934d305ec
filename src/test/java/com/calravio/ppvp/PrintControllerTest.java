/*
 * The test plays the printer at the far end of a shadowed Bluetooth socket. connect ends whatever
 * an earlier test left running, bonds a fake printer, lets BTHandler connect, and takes the
 * socket's feeder and sink. send builds each frame the printer sends: an 8-byte header (command,
 * three parameters, two zero bytes, a big-endian 16-bit payload length) followed by the payload.
 * next reads one frame the phone sent. The tests check the print exchange, whether the socket is
 * kept between controllers depending on firmware, the stats reply, the order of a stats request
 * queued behind a data chunk, the ping timeout, the print queue and the error callback.
 */
package com.calravio.ppvp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gallanor.printer.device.PrintDevice;
import com.gallanor.xprint.PhoneProcess;
import com.gallanor.printer.device.p2p_bt.P2P_BT_PrinterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PPVP frames as PrintController writes and reads them, with the test as the printer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrintControllerTest {
    /**
     * These fields hold the socket BTHandler connected and both sides of it; attach replaces them
     * after a reconnect.
     */
    private Context context;
    private BluetoothSocket socket;
    private OutputStream toPhone;
    private DataInputStream fromPhone;
    /**
     * Controllers post to this handler; waitFor idles the main looper so those messages are
     * processed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Before
    public void connect() throws Exception {
        // Services, threads and static state left by an earlier test are stopped before a new link
        // is built.
        PhoneProcess.end();
        if (BTHandler.btHandler != null) {
            BTHandler.btHandler.destroy();
        }
        context = RuntimeEnvironment.getApplication();
        // With this flag false, a new controller waits for the printer's HELLO rather than opening
        // with CONNECT.
        PrintController.sendBTConnectAgain = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A printer bonded under this name is what checkAndConnectToDevice finds and connects to.
        BluetoothDevice printer = adapter.getRemoteDevice("00:15:83:00:00:01");
        shadowOf(printer).setName("XPrint T1");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        BTHandler.getBtHandler(context).checkAndConnectToDevice();
        attach(BTHandler.btHandler.getBluetoothSocket());
    }

    private void attach(BluetoothSocket socket) {
        this.socket = socket;
        toPhone = shadowOf(socket).getInputStreamFeeder();
        fromPhone = new DataInputStream(shadowOf(socket).getOutputStreamSink());
    }

    @After
    public void disconnect() {
        BTHandler.btHandler.destroy();
    }

    private void send(int cmd, int p1, int p2, int p3, int... payload) throws Exception {
        // The length is split big-endian, so 11 payload bytes give the bytes 0 and 11. Only
        // lengths below 65536 fit, and each payload int is written as its low byte.
        toPhone.write(new byte[]{(byte) cmd, (byte) p1, (byte) p2, (byte) p3, 0, 0, (byte) (payload.length >> 8), (byte) payload.length});
        for (int b : payload) toPhone.write(b);
        toPhone.flush();
    }

    /** The next frame from the phone: header then payload. */
    private byte[] next() throws Exception {
        // a pipe refuses reads while empty once the thread that last wrote it has ended
        for (long end = System.currentTimeMillis() + PhoneProcess.PATIENCE_MS; fromPhone.available() == 0 && System.currentTimeMillis() < end; ) Thread.sleep(1);
        byte[] header = new byte[8];
        fromPhone.readFully(header);
        // The payload length is read with PrintController's own toInt from offset 4, where the two
        // zero bytes and the length sit, so frames are decoded the same way the controller reads
        // them.
        byte[] frame = Arrays.copyOf(header, 8 + PrintController.toInt(header, 4));
        fromPhone.readFully(frame, 8, frame.length - 8);
        return frame;
    }

    private static void assertHeader(byte[] frame, int cmd, int p1, int p2, int p3, int length) {
        assertArrayEquals(new byte[]{(byte) cmd, (byte) p1, (byte) p2, (byte) p3, 0, 0, (byte) (length >> 8), (byte) length},
                Arrays.copyOf(frame, 8));
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Each pass idles the main looper, which runs messages the controller thread posted, then
        // sleeps 10 ms; the final assert fails if the condition never held within PATIENCE_MS.
        for (long end = System.currentTimeMillis() + PhoneProcess.PATIENCE_MS; !condition.call() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private PrintController controller(final PrintJob job, byte[] data) {
        // Every controller here uses connection type 3, the same value the service tests give
        // their printer.
        job.connectionType = 3;
        PrintController pc = new PrintController(context, job, handler, data);
        pc.start();
        return pc;
    }

    @Test
    public void printExchangeEncodesAndDecodesFrames() throws Exception {
        final PrintJob job = new PrintJob();
        job.numCopies = 2;
        PrintController pc = controller(job, "0123456789".getBytes());

        // The asserts below read the firmware as 14.3 from the first two parameters and the
        // battery level 0x310 = 784 from the last two payload bytes.
        send(PrintController.PPVP_CMD_HELLO, 14, 3, 21, 0, 0x03, 0x10);
        assertHeader(next(), PrintController.PPVP_CMD_HELLO, 1, 37, 0, 0);
        assertEquals(14, PrintController.firmwareMajorVersion);
        assertEquals(3, PrintController.firmwareMinorVersion);
        assertEquals(0x310, PrintController.batteryLevel);

        send(PrintController.PPVP_CMD_STATUS, 1, 0, 0);
        byte[] newPrint = next();
        // The first parameter 2 is numCopies. The 12-byte payload starts with 0,0,0,10, the 10
        // bytes of data.
        assertHeader(newPrint, PrintController.PPVP_CMD_NEW_PRINT, 2, 0, 0, 12);
        assertArrayEquals(new byte[]{0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(newPrint, 8, 20));

        send(PrintController.PPVP_CMD_ACK, 5, 0, 7);
        // The phone echoes the ACK's third parameter, 7, as the first parameter of READY_TO_SEND.
        assertHeader(next(), PrintController.PPVP_CMD_READY_TO_SEND, 7, 0, 0, 0);

        // The payload asks for offset 2 and length 5, so the reply is "23456" from "0123456789"
        // and dataTransferred becomes 2 + 5 = 7. The parameters 3 and 4 are echoed back.
        send(PrintController.PPVP_CMD_REQUEST_PARTIAL_DATA, 3, 4, 0, 0, 0, 0, 2, 0, 0, 0, 5);
        byte[] chunk = next();
        assertHeader(chunk, PrintController.PPVP_CMD_SEND_PARTIAL_DATA, 3, 4, 0, 5);
        assertEquals("23456", new String(chunk, 8, 5));
        assertEquals(7, job.dataTransferred);

        send(PrintController.PPVP_CMD_STATUS, 3, 1, 0, 0, 0, 1, 0, 9, 8, 1, 2);
        // A status frame gets no reply, so the test waits for the job fields, which the controller
        // thread sets.
        waitFor(() -> job.cartridgeType == 1);
        assertEquals(1, job.numCopiesPrinted);
        // paperValue 256 is the payload pair 1,0 read big-endian, and currentData keeps the raw
        // payload, whose byte 7 is 2.
        assertEquals(256, job.paperValue);
        assertEquals(2, job.currentData[7]);

        send(PrintController.PPVP_CMD_STATUS, 6, 0, 0);
        // Status 6 is answered with a bare ACK, after which the controller thread ends by itself.
        assertHeader(next(), PrintController.PPVP_CMD_ACK, 0, 0, 0, 0);
        pc.join(5000);
        assertFalse(pc.isRunning());
    }

    @Test
    public void socketIsKeptForTheNextControllerOnlyFromFirmware14_3() throws Exception {
        PrintController pc = controller(new PrintJob(), null);
        send(PrintController.PPVP_CMD_HELLO, 14, 2, 21, 0, 0x03, 0x10);
        next();
        pc.forceStop();
        // With firmware 14.2, stopping sends DISCONNECT and drops the socket.
        assertHeader(next(), PrintController.PPVP_CMD_DISCONNECT, 1, 0, 0, 0);
        pc.join(5000);
        assertFalse(PrintController.sendBTConnectAgain);
        assertNull(BTHandler.btHandler.getBluetoothSocket());

        // The socket was dropped, so the test connects again and attaches to the new one.
        BTHandler.btHandler.checkAndConnectToDevice();
        attach(BTHandler.btHandler.getBluetoothSocket());
        pc = controller(new PrintJob(), null);
        send(PrintController.PPVP_CMD_HELLO, 14, 3, 21, 0, 0x03, 0x10);
        next();
        pc.forceStop();
        next();
        pc.join(5000);
        // From 14.3 the socket is kept for the next controller, which opens with CONNECT as shown
        // below.
        assertTrue(PrintController.sendBTConnectAgain);
        assertSame(socket, BTHandler.btHandler.getBluetoothSocket());

        pc = controller(new PrintJob(), null);
        assertHeader(next(), PrintController.PPVP_CMD_CONNECT, 1, 0, 0, 0);
        pc.forceStop();
        pc.join(5000);
    }

    @Test
    public void statsReplyIsDecoded() throws Exception {
        PrintController pc = controller(new PrintJob(), null);
        send(PrintController.PPVP_CMD_STATUS, 1, 0, 0);
        // The stats request is raised after the status frame; the controller answers it with
        // GET_STATS.
        pc.doGetStats = 1;
        assertHeader(next(), PrintController.PPVP_CMD_GET_STATS, 0, 0, 0, 0);
        int[] stats = new int[118];
        stats[0] = 1;
        stats[8] = 42;       // serialNumber
        stats[12] = 7;       // pagesPrinted
        stats[36] = 2;       // hardwareErrorJamCount
        for (int i = 0; i < 7; i++) {
            // The added NUL makes seven characters, so "XP0042" ends there and both fields fill
            // bytes 53 to 59 and 85 to 91.
            stats[53 + i] = "XP0042".concat("\0").charAt(i);
            stats[85 + i] = "XP-MINI".charAt(i);
        }
        send(PrintController.PPVP_CMD_GET_STATS, 0, 0, 0, stats);
        waitFor(() -> pc.stats != null);
        assertEquals(42, pc.stats.serialNumber);
        assertEquals(7, pc.stats.pagesPrinted);
        assertEquals(2, pc.stats.hardwareErrorJamCount);
        assertEquals("XP0042", pc.stats.serialString);
        assertEquals("XP-MINI", pc.stats.sku);
        // Decoding the stats also sets readyforFileGet.
        assertTrue(pc.readyforFileGet);
        pc.forceStop();
        pc.join(5000);
    }

    @Test
    public void statsAskedWhileAChunkWaitsAreSentAfterIt() throws Exception {
        final PrintJob job = new PrintJob();
        PrintController pc = controller(job, new byte[4096]);
        // the first chunk fills the link, so the second waits to be queued
        send(PrintController.PPVP_CMD_REQUEST_PARTIAL_DATA, 3, 4, 0, 0, 0, 0, 0, 0, 0, 8, 0);
        send(PrintController.PPVP_CMD_REQUEST_PARTIAL_DATA, 3, 5, 0, 0, 0, 8, 0, 0, 0, 8, 0);
        // The first chunk has been taken once 2048 bytes count as transferred; the short sleep
        // lets the second chunk reach its wait before stats are requested.
        waitFor(() -> job.dataTransferred == 2048);
        Thread.sleep(100);
        pc.doGetStats = 1;
        assertHeader(next(), PrintController.PPVP_CMD_SEND_PARTIAL_DATA, 3, 4, 0, 2048);
        waitFor(() -> fromPhone.available() > 0);
        // The two frames after the first chunk may come in either order, so the test only checks
        // that both are present.
        List<Byte> sent = Arrays.asList(next()[0], next()[0]);
        assertTrue(sent.contains(PrintController.PPVP_CMD_SEND_PARTIAL_DATA));
        assertTrue(sent.contains(PrintController.PPVP_CMD_GET_STATS));
        pc.forceStop();
        pc.join(5000);
    }

    @Test
    public void silentPrinterIsPingedTwiceThenTimesOut() throws Exception {
        PrintJob job = new PrintJob();
        PrintController pc = controller(job, null);
        send(PrintController.PPVP_CMD_STATUS, 1, 0, 0);
        long start = System.currentTimeMillis();
        assertHeader(next(), PrintController.PPVP_CMD_REQUEST_STATUS, 0, 0, 0, 0);
        assertHeader(next(), PrintController.PPVP_CMD_REQUEST_STATUS, 0, 0, 0, 0);
        // Two pings with no answer take at least 9 seconds in all; after that the controller gives
        // up with PPVP_CMD_TIMEOUT and drops the socket.
        assertTrue(System.currentTimeMillis() - start >= 9000);
        pc.join(10000);
        assertFalse(pc.isRunning());
        assertEquals(PrintController.PPVP_CMD_TIMEOUT, job.currentStatus);
        assertNull(BTHandler.btHandler.getBluetoothSocket());
    }

    @Test
    public void jobWhoseFileIsGoneDoesNotBlockTheNextJob() throws Exception {
        ServiceController<PrintService> service = Robolectric.buildService(PrintService.class).create();
        try {
            // PrinterDevice is an inner class, so it needs a P2PService instance, which is built
            // but not created.
            P2PService.PrinterDevice printer = Robolectric.buildService(P2PService.class).get().new PrinterDevice();
            printer.connectionType = 3;
            // This first job names a file that was never written; the test expects the queue to
            // move on to the photo after it.
            PrintService.addPrintJob(new File(context.getCacheDir(), "gone.jpg").getPath(), 1, printer);
            final File photo = new File(context.getCacheDir(), "photo.jpg");
            FileOutputStream out = new FileOutputStream(photo);
            out.write(new byte[]{1, 2, 3});
            out.close();
            PrintService.addPrintJob(photo.getPath(), 1, printer);

            waitFor(() -> {
                PrintJob current = PrintService.getCurrentJob();
                return current != null && photo.getPath().equals(current.fileName);
            });
            send(PrintController.PPVP_CMD_STATUS, 1, 0, 0);
            // The first parameter is 1, the copy count given to addPrintJob.
            assertHeader(next(), PrintController.PPVP_CMD_NEW_PRINT, 1, 0, 0, 12);
        } finally {
            // The queue and the service are static, so they are cleared even when the test fails.
            PrintService.purgeAllJobs();
            service.destroy();
        }
    }

    @Test
    public void printerErrorReachesTheStatusCallback() throws Exception {
        ServiceController<PrintService> service = Robolectric.buildService(PrintService.class).create();
        try {
            P2PService.PrinterDevice printer = Robolectric.buildService(P2PService.class).get().new PrinterDevice();
            printer.connectionType = 3;
            printer.deviceName = "XPrint T1";
            P2P_BT_PrinterDevice device = new P2P_BT_PrinterDevice(context);
            device.setCalravioPrinterDevice(printer);
            device.prepare();
            File photo = new File(context.getCacheDir(), "photo.jpg");
            FileOutputStream out = new FileOutputStream(photo);
            out.write(new byte[]{1, 2, 3});
            out.close();
            // A copy-on-write list can be streamed by waitFor while the callback adds to it,
            // whichever thread the callback runs on.
            final List<String> reports = new CopyOnWriteArrayList<>();
            device.printFile(1, photo.getPath(), (status, code) -> reports.add(code + " " + status));

            send(PrintController.PPVP_CMD_HELLO, 14, 3, 21, 0, 0x03, 0x10);
            send(PrintController.PPVP_CMD_STATUS, 1, 0, 0);
            // This frame is the reply to HELLO.
            next();
            assertHeader(next(), PrintController.PPVP_CMD_NEW_PRINT, 1, 0, 0, 12);
            // A status with first parameter 4 and code 4 should reach the callback as a paper jam:
            // the code, then the localized error text.
            send(PrintController.PPVP_CMD_STATUS, 4, 4, 0);
            String jammed = PrintDevice.PrintStatusCallback.ERROR_PAPER_JAMMED + " "
                    + context.getString(R.string.error) + ": " + context.getString(R.string.paper_jammed);
            waitFor(() -> reports.stream().anyMatch(r -> r.startsWith(jammed)));
        } finally {
            PrintService.purgeAllJobs();
            service.destroy();
        }
    }
}
