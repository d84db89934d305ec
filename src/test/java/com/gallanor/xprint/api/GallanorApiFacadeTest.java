package com.gallanor.xprint.api;

import android.os.Looper;

import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.host.CoreRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GallanorApiFacadeTest {

    @After
    public void tearDown() {
        AppServer.stop();
    }

    /** Calls the facade and waits on the main looper for the callback: {code, data, on main thread}. */
    static Object[] call(java.util.Map<String, String> headers, String method, String body, String path) {
        final List<Object[]> result = new ArrayList<>();
        GallanorApiFacade.getInstance().makeGallanorHttpUrlEncodedRequest(headers, method, body, path,
                (code, data) -> result.add(new Object[]{code, data, Looper.myLooper() == Looper.getMainLooper()}));
        for (int i = 0; i < 1000 && result.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        return result.get(0);
    }

    @Test
    public void codesOkRefusedExpiredAndNetworkError() throws Exception {
        AppServer.start();
        Object[] sent = call(null, "GET", "{\"phone\":\"13900000001\",\"nation_code\":\"86\"}", "/v1/user/signin/mobile/verify_code/");
        assertEquals(0, sent[0]);
        assertEquals(true, sent[2]);
        JSONObject reply = new JSONObject((String) sent[1]);
        String code = CoreRoutes.routes.smsCode("86", "13900000001");

        Object[] wrong = call(null, "GET", new JSONObject().put("phone", "13900000001").put("nation_code", "86")
                .put("verify_code", code.equals("000000") ? "111111" : "000000").put("token", reply.getString("token"))
                .put("timestamp", String.valueOf(reply.getLong("timestamp"))).toString(), "/v1/user/signin/mobile/");
        assertEquals(20004, wrong[0]);
        assertEquals("验证码错误", wrong[1]);

        Object[] expired = call(new GallanorHttpWraper(null).generateRequestHeaderParams("1", "2", "stale"),
                "GET", "{}", "/v1/bd/user_messages/stat/");
        assertEquals(-403, expired[0]);

        AppServer.stop();
        Object[] offline = call(null, "GET", "{}", "/v1/user/signin/mobile/nation_codes/");
        assertEquals(-2, offline[0]);
        assertTrue(offline[2] == Boolean.TRUE);
    }
}
