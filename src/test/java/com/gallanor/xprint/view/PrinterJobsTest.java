/*
 * Runs the app under Robolectric against an XPrintPrinter and an AppServer whose PrinterRoutes
 * record what the phone binds and reports. Each test starts from setUp: the phone process is
 * ended, a new Start is built, the printer is switched on, and a server account with a session is
 * written into the app's preferences so that launch opens Home. Because the phone and printer work
 * asynchronously, the tests drive progress through settleUntil, which calls phone.settle until a
 * condition holds. tearDown switches the printer off, destroys every service the phone started,
 * ends the process and stops the server, in that order.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.ppvp.P2PService;
import com.gallanor.xprint.PhoneProcess;
import com.gallanor.xprint.R;
import com.gallanor.xprint.Start;
import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.host.CoreRoutes;
import com.gallanor.xprint.host.PrinterRoutes;
import com.gallanor.xprint.host.XPrintPrinter;
import com.gallanor.xprint.utils.PrinterRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pairing a printer, My printers and the firmware update, with the printer stand-in as the phone's paired printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest {
    /**
     * Built fresh in setUp; its services map holds the service controllers that tearDown destroys.
     */
    private Start phone;
    /**
     * Switched on in setUp; tests switch it off to make the phone lose it, and tearDown switches
     * it off once more.
     */
    private XPrintPrinter printer;
    /**
     * The Robolectric application cast to the app's own Application type, for its preferences and
     * printer list.
     */
    private CinnamonApplication app;

    @Before
    public void setUp() throws Exception {
        // Ends any phone process before the new Start is built, the same call tearDown makes.
        PhoneProcess.end();
        phone = new Start(false);
        // The printer keeps its files in a "printer" folder of the app cache; the second printer
        // in a later test uses "printer2" so the two do not share one.
        printer = XPrintPrinter.switchOn(new File(RuntimeEnvironment.getApplication().getCacheDir(), "printer"));
        app = (CinnamonApplication) RuntimeEnvironment.getApplication();
        // Id, union id and token are fresh values from newId; the session is keyed by token, so
        // requests that carry the token resolve to this account.
        AppServer.Account account = new AppServer.Account();
        account.id = AppServer.newId();
        account.unionid = AppServer.newId();
        account.token = AppServer.newId();
        AppServer.start().sessions.put(account.token, account);
        CoreRoutes.routes.latestApp.put("new_version", "1.1.30"); // the app is up to date
        // The same token, id and union id are written where the app keeps its sign-in, which is
        // why launch reaches HomeActivity without a login.
        app.getSharedPreferences(CinnamonApplication.GALLANOR_SP_SP_NAME, Context.MODE_PRIVATE).edit()
                .putString(CinnamonApplication.GALLANOR_SP_TOKEN, account.token)
                .putString(CinnamonApplication.GALLANOR_SP_ID, account.id)
                .putString(CinnamonApplication.GALLANOR_SP_UNION_ID, account.unionid).commit();
        // Setting HISCENE_SP_FLAG to 1 skips the first-start guide; StartUpTest shows the guide
        // when the flag is absent.
        app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putInt("HISCENE_SP_FLAG", 1).commit();
    }

    @After
    public void tearDown() throws Exception {
        printer.switchOff();
        for (ServiceController<?> s : phone.services.values()) {
            s.destroy();
        }
        PhoneProcess.end();
        AppServer.stop();
    }

    /**
     * Calls phone.settle repeatedly until the condition holds or PATIENCE_MS has passed, checking
     * before each settle, so it settles zero times if the condition already holds. The final
     * assertTrue evaluates the condition once more, so a timeout fails the test. A condition can
     * also throw, which ends the wait at once.
     */
    private void settleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + PhoneProcess.PATIENCE_MS; !condition.call() && System.currentTimeMillis() < end; ) {
            phone.settle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void homeShowsThePairedPrinterAfterBindingIt() throws Exception {
        // The battery level the printer reports; the test later waits for the home card to show
        // the px_home_icon_power_05 icon for it.
        printer.battery = 745;
        // Every test that launches the phone grants location first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // launch returns the first screen shown; with setUp's sign-in and guide flag that is
        // HomeActivity.
        assertEquals(HomeActivity.class, phone.launch().getClass());

        // Waits for both a report posted to the server and the printer's name recorded as the
        // connected device.
        settleUntil(() -> PrinterRoutes.routes.reports.size() > 0 && XPrintPrinter.NAME.equals(PrinterRecord.getCurrentConnectedDeviceName()));
        assertEquals(XPrintPrinter.NAME, ((TextView) phone.find("tv_xp")).getText().toString());
        // the card is drawn again once the printer's sku is known, with the battery it reported
        settleUntil(() -> shadowOf(phone.find("iv_bluetooth").getBackground()).getCreatedFromResId() == R.mipmap.px_home_icon_power_05);
        // The server keeps the bound printer keyed by its serial; "14.3" is the version the
        // printer reports before any update.
        JSONObject bound = PrinterRoutes.routes.bound.get(printer.serial);
        assertEquals(XPrintPrinter.NAME, bound.getString("name"));
        assertEquals("14.3", bound.getString("fw_version"));
        assertEquals(printer.sku, bound.getString("sku"));
        // The first report names the printer by its serial under "sn".
        assertEquals(printer.serial, PrinterRoutes.routes.reports.get(0).getString("sn"));
        assertEquals(printer.serial, PrinterRecord.getBoundPrinterRecords().get(0).serialString);

        // Once the printer is off, the app's printer list empties and the connected device name is
        // cleared to null.
        printer.switchOff();
        settleUntil(() -> app.getPrinters().isEmpty());
        assertEquals(null, PrinterRecord.getCurrentConnectedDeviceName());
    }

    /**
     * Searches only the list rows currently laid out and clicks every row whose name matches,
     * without stopping at the first. If none matches, no click happens and the assertion that
     * PrinterDetainInfoActivity is on top fails.
     */
    private void openPrinter(String name) {
        ListView list = (ListView) phone.find("printer_list_listview");
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_printer_name)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        phone.settle();
        assertEquals(PrinterDetainInfoActivity.class, phone.top().getClass());
    }

    /** The printer is the connected one, and its record (bound at once) holds the serial number that its stats gave. */
    private static boolean connected(XPrintPrinter p) {
        // Both checks are needed: the connected name can be recorded before the bound record with
        // the serial exists.
        return p.name.equals(PrinterRecord.getCurrentConnectedDeviceName())
                && PrinterRecord.getBoundPrinterRecords().stream().anyMatch(r -> p.name.equals(r.deviceName) && p.serial.equals(r.serialString));
    }

    /**
     * Finds the view by its id name through the phone and reads its text; a view that is not a
     * TextView fails the cast.
     */
    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void myPrintersShowsDetailsAndIgnoresADisconnectedPrinter() throws Exception {
        // a second printer bonded after the first: the phone binds it once the first is switched off
        XPrintPrinter second = XPrintPrinter.switchOn(new File(app.getCacheDir(), "printer2"), "XPrint 7A02", XPrintPrinter.SERIAL_NUMBER + 1);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.launch();
        settleUntil(() -> connected(printer));
        phone.tap("xp_home_user_avatar");
        phone.tap("xp_home_user_center_printer_menu_group");
        assertEquals(PrintListActivity.class, phone.top().getClass());
        // The list row of the connected printer shows the connected status.
        assertEquals("已连接", text("item_printer_usage_status"));

        openPrinter(XPrintPrinter.NAME);
        assertEquals(XPrintPrinter.NAME, text("printer_detail_name"));
        assertEquals("已连接", text("printer_detail_connection_status"));
        // The firmware version is shown with a "V" before it: "14.3" becomes "V14.3".
        assertEquals("V14.3", text("printer_detail_firmware_version"));
        assertEquals(printer.serial, text("printer_detail_serial_number"));
        assertEquals(printer.sku, text("printer_detail_productor"));
        phone.step("back");

        printer.switchOff();
        // With the first printer off, the phone connects and binds the second.
        settleUntil(() -> connected(second));
        openPrinter(XPrintPrinter.NAME);
        // The disconnected printer's battery field shows the not-connected text, while its serial
        // still comes from its stored record.
        assertEquals("未连接", text("printer_detail_battery_level"));
        assertEquals(printer.serial, text("printer_detail_serial_number"));
        // Closing from the detail screen removes that printer: one bound record is left, the
        // second's, and the app keeps the removed printer's name.
        phone.tap("relative_close");
        assertEquals(PrintListActivity.class, phone.top().getClass());
        assertEquals(1, PrinterRecord.getBoundPrinterRecords().size());
        assertEquals(second.serial, PrinterRecord.getBoundPrinterRecords().get(0).serialString);
        assertEquals(XPrintPrinter.NAME, app.getRemoveDeviceName());
        // tearDown switches off only the first printer, so the second is switched off here.
        second.switchOff();
    }

    @Test
    public void newerFirmwareIsDownloadedAndSentToThePrinter() throws Exception {
        // Offers firmware 14.4, newer than the printer's 14.3, so launch raises the update dialog.
        PrinterRoutes.routes.offerFirmware(14, 4);
        // Mounted external storage and read permission are set up before launch for the firmware
        // download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        phone.launch();
        settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("检测到新的固件版本，请立即更新", text("dialog_message"));
        // Confirming the update dialog opens BluetoothOtaActivity.
        phone.tap("dialog_positive");
        assertEquals(BluetoothOtaActivity.class, phone.top().getClass());

        TextView message = (TextView) phone.find("tv_down_load");
        // Fails fast: if the download text ever contains the error word, assertFalse throws with
        // that text instead of waiting out PATIENCE_MS. The wait ends when a broadcast carries
        // "bluetoothFinish" in its "data" extra.
        settleUntil(() -> {
            assertFalse(message.getText().toString(), message.getText().toString().contains("出错"));
            return shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(i -> "bluetoothFinish".equals(i.getStringExtra("data")));
        });
        // After the transfer the printer itself reports the new version.
        assertEquals("14.4", printer.firmwareVersion());
    }

    @Test
    public void aFirmwareFileThatCannotBeStoredEndsInTheDownloadError() throws Exception {
        PrinterRoutes.routes.offerFirmware(14, 4);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        // a folder holds the firmware file's name, so the download cannot be written
        assertTrue(new File(app.getCacheDir(), "Cinnamon/xprint_14_4.bin").mkdirs());
        phone.launch();
        settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        phone.tap("dialog_positive");
        TextView message = (TextView) phone.find("tv_down_load");
        // Waits for exactly the download error text; the printer keeps 14.3 because nothing was
        // sent.
        settleUntil(() -> "下载出错，请稍后再试".equals(message.getText().toString()));
        assertEquals("14.3", printer.firmwareVersion());
    }

    @Test
    public void nfcTagNamesThePrinterToLookFor() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.launch();
        // One text/plain MIME record whose payload is the printer name to look for.
        NdefMessage tag = new NdefMessage(NdefRecord.createMime("text/plain", "XPrint 7A01".getBytes()));
        // Restricting the intent to the app's package makes the resolve below check only the app's
        // own manifest filter.
        Intent tapped = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .setPackage(app.getPackageName()).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{tag});
        assertEquals(NFCHelper.class.getName(), app.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
        // NFCHelper is built outside the phone and only created; after one settle it must be
        // finishing and have stored the tag's text in P2PService.specificPrinter.
        NFCHelper helper = Robolectric.buildActivity(NFCHelper.class, tapped).create().get();
        phone.settle();
        assertTrue(helper.isFinishing());
        assertEquals("XPrint 7A01", P2PService.specificPrinter);
    }

    /** A screen opening while the discovery thread tells the list's listeners, and a Wi-Fi Direct peer whose connection cannot start, end no thread. */
    @Test
    public void listenersThatComeDuringANoticeAndAFailedWifiPeerStopNothing() {
        // Two handlers are registered, and each registers one more whenever a message is sent
        // through it, so the listener list grows while it is being told of a change.
        for (int i = 0; i < 2; i++) {
            P2PService.registerDeviceListChangeHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                    // meanwhile another screen registers
                    P2PService.registerDeviceListChangeHandler(new Handler(Looper.getMainLooper()));
                    return super.sendMessageAtTime(msg, uptimeMillis);
                }
            });
        }
        // resetDevices sends the notice to the registered handlers.
        P2PService.resetDevices();

        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Pickit P2";
        peer.primaryDeviceType = "10-0050F204-1";
        // With p2pReceiver null, startConnection runs without a receiver; the test has no
        // assertions and passes only if no exception escapes.
        P2PService.p2pReceiver = null;
        P2PService.startConnection(peer);
    }
}
