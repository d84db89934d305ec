package com.gallanor.xprint.utils;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.gallanor.xprint.PhoneProcess;
import com.gallanor.xprint.api.GallanorHttpWraper;
import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.host.CoreRoutes;
import com.gallanor.xprint.host.ShareRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorLogUploadTest {

    @After
    public void tearDown() {
        AppServer.stop();
    }

    /** A fresh process whose handler has caught a crash of a worker thread. */
    private static Context crashedApp() {
        Context app = RuntimeEnvironment.getApplication();
        AppErrorRecordFacade.instance = null;
        app.getSharedPreferences("HISCENE_SP", Context.MODE_PRIVATE).edit().putString("SELCTED_COLLECTION_ID", "c1").commit();
        // A fresh process: no handler left over from earlier tests' screens.
        Thread.setDefaultUncaughtExceptionHandler(null);
        CinnamonUncaughtExceptionHandler.instance().init(app);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("相纸卡住"));
        return app;
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + PhoneProcess.PATIENCE_MS; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A crash caught by the app's handler: its log file goes to OSS with the sts token, then the record to the server. */
    @Test
    public void crashRecordReachesServerThroughOss() throws Exception {
        AppServer.start();
        Context app = crashedApp();
        AppErrorRecordFacade.getInstance(app).addNetworkErrorLog("timeout", "Gallanor");

        Map<String, String> headers = new GallanorHttpWraper(null).generateRequestHeaderParams("1", "2", "t");
        AppErrorRecordFacade.getInstance(app).uploadErrorLogsToServer(headers);
        File dir = new File(app.getCacheDir(), "Cinnamon");
        waitUntil(() -> dir.list((d, name) -> name.startsWith("crash_")).length == 0);

        // Sent: the log file went to the store and was deleted, the records reached the server.
        assertEquals(0, dir.list((d, name) -> name.startsWith("crash_")).length);
        JSONObject crash = CoreRoutes.routes.errorLogs.get(0);
        assertEquals("Crash", crash.getString("error_type"));
        assertTrue(crash.getString("log_file").matches("error_logs/crash_\\d+\\.log"));
        assertEquals("android", crash.getJSONObject("mobile_info").getString("platform"));
        assertEquals("1.1.30", crash.getString("app_version"));
        assertEquals("Network", CoreRoutes.routes.errorLogs.get(1).getString("error_type"));
        String uploaded = new String(ShareRoutes.routes.objects.get(crash.getString("log_file")), "UTF-8");
        assertTrue(uploaded.contains("IllegalStateException: 相纸卡住"));
    }

    /** A later upload in the same process posts its own records, with no log file of the earlier one left to wait for. */
    @Test
    public void aSecondUploadInTheSameProcessPostsItsRecords() throws Exception {
        AppServer.start();
        Context app = crashedApp();
        Map<String, String> headers = new GallanorHttpWraper(null).generateRequestHeaderParams("1", "2", "t");
        AppErrorRecordFacade.getInstance(app).uploadErrorLogsToServer(headers);
        File dir = new File(app.getCacheDir(), "Cinnamon");
        waitUntil(() -> dir.list((d, name) -> name.startsWith("crash_")).length == 0);

        AppErrorRecordFacade.getInstance(app).addNetworkErrorLog("timeout", "Gallanor");
        AppErrorRecordFacade.getInstance(app).uploadErrorLogsToServer(headers);
        waitUntil(() -> CoreRoutes.routes.errorLogs.size() == 2);

        assertEquals(2, CoreRoutes.routes.errorLogs.size());
        assertEquals("Network", CoreRoutes.routes.errorLogs.get(1).getString("error_type"));
    }

    /** A crash record whose bulk post failed still names its local log file, so the next start sends both. */
    @Test
    public void crashRecordOfFailedPostIsSentAfterRestart() throws Exception {
        AppServer server = AppServer.start();
        Context app = crashedApp();
        AtomicBoolean refused = new AtomicBoolean();
        server.route("POST", "/v1/bd/error_logs/bulk/", req -> {
            refused.set(true);
            throw new AppServer.Refused(500, "busy");
        });
        Map<String, String> headers = new GallanorHttpWraper(null).generateRequestHeaderParams("1", "2", "t");
        AppErrorRecordFacade.getInstance(app).uploadErrorLogsToServer(headers);
        waitUntil(refused::get);

        // A later error saves the queue; the app then starts again and the server takes the bulk post again.
        AppErrorRecordFacade.getInstance(app).addNetworkErrorLog("timeout", "Gallanor");
        AppErrorRecordFacade.instance = null;
        CoreRoutes.install(server);
        AppErrorRecordFacade.getInstance(app).uploadErrorLogsToServer(headers);
        File dir = new File(app.getCacheDir(), "Cinnamon");
        waitUntil(() -> dir.list((d, name) -> name.startsWith("crash_")).length == 0);

        assertTrue(refused.get());
        JSONObject crash = CoreRoutes.routes.errorLogs.get(0);
        assertEquals("Crash", crash.getString("error_type"));
        assertTrue(crash.getString("log_file").matches("error_logs/crash_\\d+\\.log"));
    }
}
