/*
 * Simulates WeChat answering a share: with the information screen open, a success response is
 * packed into a bundle, sent through the SDK's message channel, and the intent that send started
 * is used to build WXEntryActivity. The test then expects the entry screen to be finishing and the
 * phone's toast to read the success text. After each test the phone process is ended and the app
 * server stopped.
 */
package com.gallanor.xprint.wxapi;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.gallanor.xprint.utils.InformationData;
import com.gallanor.xprint.view.InformationWebViewActivity;
import com.gallanor.xprint.PhoneProcess;
import com.gallanor.xprint.Start;
import com.gallanor.xprint.host.AppServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @After
    public void tearDown() throws Exception {
        PhoneProcess.end();
        AppServer.stop();
    }

    /** WeChat answers a share at the app's WXEntryActivity; the sharing screen shows the success. */
    @Test
    public void shareResultShownBySharingScreen() throws Exception {
        Start phone = new Start(false);
        Application app = RuntimeEnvironment.getApplication();
        InformationData message = new InformationData();
        message.id = "m1";
        message.type = "notice";
        message.title = "新品上市";
        message.url = "about:blank";
        message.time = 1700000000L;
        // The information screen is built and set up first, so a sharing screen exists when the
        // response arrives.
        Robolectric.buildActivity(InformationWebViewActivity.class,
                new Intent(app, InformationWebViewActivity.class).putExtra("information_model", message)).setup();

        // What WeChat sends back: the response bundle through the SDK's message channel.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // Under Robolectric the send only records the started intent, so it is taken from the
        // shadow application and the entry activity is built from it by hand.
        Intent fromWeChat = shadowOf(app).getNextStartedActivity();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
        // Idling the main looper lets posted work, such as the toast, run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(entry.isFinishing());
        assertEquals("分享成功", phone.toast());
    }
}
