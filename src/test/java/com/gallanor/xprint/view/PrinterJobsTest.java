package com.gallanor.xprint.view;

import android.content.Context;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.ppvp.DeviceButtonListener;
import com.calravio.ppvp.P2PService;
import com.gallanor.printer.device.DeviceDetector;
import com.gallanor.xprint.Start;
import com.gallanor.xprint.host.AppServer;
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

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The printer jobs (J4, J10, J16) with the printer stand-in as the phone's paired printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest {
    private Start phone;
    private XPrintPrinter printer;
    private CinnamonApplication app;

    @Before
    public void setUp() throws Exception {
        phone = new Start(false);
        printer = XPrintPrinter.switchOn(new File(RuntimeEnvironment.getApplication().getCacheDir(), "printer"));
        app = (CinnamonApplication) RuntimeEnvironment.getApplication();
        AppServer.Account account = new AppServer.Account();
        account.id = AppServer.newId();
        account.unionid = AppServer.newId();
        account.token = AppServer.newId();
        AppServer.start().sessions.put(account.token, account);
        app.getSharedPreferences(CinnamonApplication.GALLANOR_SP_SP_NAME, Context.MODE_PRIVATE).edit()
                .putString(CinnamonApplication.GALLANOR_SP_TOKEN, account.token)
                .putString(CinnamonApplication.GALLANOR_SP_ID, account.id)
                .putString(CinnamonApplication.GALLANOR_SP_UNION_ID, account.unionid).commit();
    }

    /** The phone's process ends: its services stop and the library's static state goes with it. */
    @After
    public void tearDown() {
        printer.switchOff();
        for (org.robolectric.android.controller.ServiceController<?> s : phone.services.values()) {
            s.destroy();
        }
        DeviceButtonListener.forceStop();
        PickitApplication.activityPaused();
        DeviceDetector.mInstance = null;
        AppServer.stop();
    }

    private void settleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 30 && !condition.call(); i++) {
            phone.settle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void pairedPrinterIsFoundBoundAndReported() throws Exception {
        Robolectric.buildActivity(PickitActivity.class).setup();
        app.detectAllVailablePrinters(null, -1);

        settleUntil(() -> PrinterRoutes.routes.reports.size() > 0 && XPrintPrinter.NAME.equals(PrinterRecord.getCurrentConnectedDeviceName()));
        assertEquals(XPrintPrinter.NAME, app.getPrinters().get(0).getDeviceName());
        assertEquals(printer.battery, app.getPrinters().get(0).getBatteryLevel());
        JSONObject bound = PrinterRoutes.routes.bound.get(printer.serial);
        assertEquals(XPrintPrinter.NAME, bound.getString("name"));
        assertEquals("14.3", bound.getString("fw_version"));
        assertEquals(printer.sku, bound.getString("sku"));
        assertEquals(printer.serial, PrinterRoutes.routes.reports.get(0).getString("sn"));
        assertEquals(printer.serial, PrinterRecord.getBoundPrinterRecords().get(0).serialString);

        printer.switchOff();
        settleUntil(() -> app.getPrinters().isEmpty());
        assertEquals(null, PrinterRecord.getCurrentConnectedDeviceName());
    }
}
