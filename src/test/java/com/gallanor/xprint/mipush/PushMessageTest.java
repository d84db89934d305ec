/*
 * Drives a simulated phone through Mi Push broadcasts. The started app stores a push registration
 * id in shared preferences, a register command after sign-in sends that id to the fake server's
 * push-device routes, and a notified message opens the information screen for that message. Each
 * step broadcasts to the app's own package and then settles the phone, so the receiver and its
 * network calls finish before the checks run.
 */
package com.gallanor.xprint.mipush;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.gallanor.xprint.PhoneProcess;
import com.gallanor.xprint.Start;
import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.host.UserCentreRoutes;
import com.gallanor.xprint.utils.InformationData;
import com.gallanor.xprint.view.InformationWebViewActivity;
import com.gallanor.xprint.view.SharePermissionTest;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * Ends the phone process and stops the fake server after each test.
     */
    @After
    public void tearDown() throws Exception {
        PhoneProcess.end();
        AppServer.stop();
    }

    /** The push id is kept until sign-in, then is registered with the server; a clicked message opens the app on that message. */
    @Test
    public void registrationThenClickedMessageOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start phone = new Start(false);
        phone.settle();
        // Reads the app's private preferences file; the empty default makes the next assertion
        // fail if the app stored no id while settling.
        String regId = app.getSharedPreferences("HISCENE_SP", Context.MODE_PRIVATE).getString("GET_PUSH_REGID", "");
        assertTrue(regId.length() > 0);

        AppServer.Account me = SharePermissionTest.signIn("13800000001");
        // The register command carries the stored id as its only argument, like the SDK's
        // registration result; the app answers it now that a user is signed in.
        MiPushCommandMessage registered = new MiPushCommandMessage();
        registered.setCommand("register");
        registered.setCommandArguments(Collections.singletonList(regId));
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, registered));
        phone.settle();
        // Only one device is expected, so the first entry of the fake server's push-device map is
        // checked.
        JSONObject device = UserCentreRoutes.routes.pushDevices.values().iterator().next();
        assertEquals(regId, device.getString("reg_id"));
        assertEquals(me.id, device.getString("user"));

        // The same JSON goes into the account's server-side message list and into the push
        // content, so the opened screen can be matched by id.
        JSONObject news = new JSONObject().put("id", "m7").put("type", "notice").put("status", "unread").put("title", "新品上市")
                .put("description", "相纸八折").put("url", "about:blank").put("create_time", 1700000000L);
        me.messages.add(news);
        MiPushMessage clicked = new MiPushMessage();
        // Marked as notified, so it arrives as a notification the user tapped.
        clicked.setNotified(true);
        clicked.setContent(news.toString());
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, clicked));
        phone.settle();
        // The cast fails unless the top activity after settling is the information web view; its
        // extra holds the parsed message.
        InformationWebViewActivity shown = (InformationWebViewActivity) phone.top();
        assertEquals("m7", ((InformationData) shown.getIntent().getSerializableExtra("information_model")).id);
    }
}
