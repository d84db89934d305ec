/*
 * Drives the app under Robolectric to check when queued page and tap usage events leave the queue.
 * With the user's session removed from the server, the upload is refused and the events stay
 * queued. Once the session is restored, a later upload delivers them, together with the newer
 * leave event, and the queue ends empty. queued() reads the static event queue between steps, and
 * tearDown resets the phone process and the server so the next test starts from nothing.
 */
package com.gallanor.xprint.utils;

import android.Manifest;

import com.gallanor.xprint.PhoneProcess;
import com.gallanor.xprint.Start;
import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.host.CoreRoutes;
import com.gallanor.xprint.view.ARDetectActivity;
import com.gallanor.xprint.view.SharePermissionTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsageEventsTest {

    @After
    public void tearDown() throws Exception {
        // Ends the simulated phone process and stops the server so queued events and recorded
        // uploads do not reach the next test.
        PhoneProcess.end();
        AppServer.stop();
    }

    /**
     * Collects the event ids still waiting in the log queue, so the test can tell which events
     * were kept and which were dropped.
     */
    private static List<String> queued() {
        List<String> ids = new ArrayList<>();
        for (LogMessageList.LogList l : LogMessageList.getBoundPrinterRecords()) {
            ids.add(l.event_id);
        }
        return ids;
    }

    /** Page and tap events wait in the queue until the usage upload answers code 0; then the sent ones leave it. */
    @Test
    public void eventsSentWithUsagesAndDroppedOnlyOnSuccess() throws Exception {
        Start phone = new Start(false);
        AppServer.Account me = SharePermissionTest.signIn("13800000001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phone.launch();

        // The app still holds this token, but the server no longer knows it, so the upload made
        // during the tap is refused.
        AppServer.start().sessions.remove(me.token);
        phone.tap("xp_home_ar_scanner");
        assertTrue(phone.top() instanceof ARDetectActivity);
        // Refused (-403): nothing reached the server, the events stay.
        assertEquals(0, CoreRoutes.routes.usages.size());
        assertTrue(queued().contains("PAGE_EVENT_HTHomeVC_ENTER"));
        assertTrue(queued().contains("TAP_EVENT_HTHomeVC_ARScan"));

        // Puts the same account back under its token, so the upload triggered by the next back and
        // tap is accepted.
        AppServer.start().sessions.put(me.token, me);
        phone.step("back");
        phone.tap("xp_home_ar_scanner");
        List<String> sent = new ArrayList<>();
        for (JSONObject usage : CoreRoutes.routes.usages) {
            sent.add(usage.getString("event_id"));
        }
        assertTrue(sent.contains("PAGE_EVENT_HTHomeVC_ENTER"));
        assertTrue(sent.contains("PAGE_EVENT_HTARScanVC_LEAVE"));
        // The queue is empty here only because the accepted upload dropped the events it sent.
        assertEquals(0, queued().size());
    }
}
