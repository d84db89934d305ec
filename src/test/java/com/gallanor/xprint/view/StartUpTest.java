/*
 * Follows a phone from a fresh install to Home: Start writing a device id, the first-start guide,
 * SMS sign-in against AppServer, the launcher screen routing by stored token, and the country
 * picker. There is no setUp; each test writes only the preferences it needs, such as the guide
 * flag or a token, before building Start or an activity, and tearDown ends the process and stops
 * the server. events reads the queued log events so a test can check which ones were recorded.
 */
package com.gallanor.xprint.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.gallanor.xprint.PhoneProcess;
import com.gallanor.xprint.R;
import com.gallanor.xprint.Start;
import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.utils.LogMessageList;
import com.gallanor.xprint.widget.Tools.CountrySortModel;

import android.support.v4.view.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start, guide, sign-in and Home through the launcher, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        PhoneProcess.end();
        AppServer.stop();
    }

    /**
     * Collects the event_id of each entry LogMessageList returns, in its order.
     */
    private static List<String> events() {
        List<String> ids = new ArrayList<>();
        for (LogMessageList.LogList l : LogMessageList.getBoundPrinterRecords()) {
            ids.add(l.event_id);
        }
        return ids;
    }

    /**
     * Writes a fixed account with `unread` unread messages plus one read message, so with 2 the
     * server holds three messages but Home must report 2. The account is stored under "86
     * 13900000002", the number put in PHONE_SP, and its token, id and union id go into the sign-in
     * preferences.
     */
    private void signedIn(AppServer s, int unread) throws Exception {
        AppServer.Account a = new AppServer.Account();
        a.id = "u1";
        a.unionid = "n1";
        a.token = "t1";
        for (int i = 0; i < unread; i++) {
            a.messages.add(new JSONObject().put("status", "unread"));
        }
        a.messages.add(new JSONObject().put("status", "read"));
        s.accounts.put("86 13900000002", a);
        s.sessions.put(a.token, a);
        app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putInt("HISCENE_SP_FLAG", 1)
                .putString("PHONE_SP", "13900000002").commit();
        app.getSharedPreferences("Gallanor", Context.MODE_PRIVATE).edit().putString("GALLANOR_TOKEN", a.token)
                .putString("GALLANOR_ID", a.id).putString("UNION_ID", a.unionid).commit();
    }

    @Test
    public void appStartQueuesRegisterAndLaunchEventsAndShowsGuide() throws Exception {
        Start phone = new Start(false);
        // Building Start alone already writes the device id, before any launch.
        assertTrue(app.getSharedPreferences("HISCENE_SP", Context.MODE_PRIVATE).contains("GALLANOR_SP_UDID"));
        phone.launch();
        // Without the guide flag the first launch shows AppGuideActivity.
        assertEquals(AppGuideActivity.class, phone.top().getClass());
        assertTrue(events().contains("REGISTER_EVENT"));
        assertTrue(events().contains("LAUNCH_EVENT_Launch_ENTER"));
        // Launch also starts the print service.
        assertTrue(phone.services.containsKey("com.calravio.ppvp.PrintService"));
    }

    @Test
    public void guideLastPageGoesToLoginAndIsNotShownAgain() throws Exception {
        Start phone = new Start(false);
        phone.launch();
        ((ViewPager) phone.find("viewPage")).setCurrentItem(2);
        phone.tap("btn_botton");
        assertEquals(LoginActivity.class, phone.top().getClass());
        // Launching again goes straight to the login, so passing the guide is remembered.
        phone.launch();
        assertEquals(LoginActivity.class, phone.top().getClass());
    }

    @Test
    public void signInSurvivesANetworkErrorRefusesWrongCodeAndTakesTheSentOne() throws Exception {
        app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putInt("HISCENE_SP_FLAG", 1).commit();
        Start phone = new Start(false);
        phone.launch();
        phone.type("login_phone_number", "13900000003");
        // With the server stopped the send fails with the network error toast; restarting it lets
        // the next send go through.
        AppServer.stop();
        phone.tap("login_send_verfity_number_btn");
        assertEquals("网络连接出错，请再次重试", phone.toast());
        AppServer.start();
        phone.tap("login_send_verfity_number_btn");
        // Confirming with no code typed gives one error text, and a wrong code gives another.
        phone.tap("checkbox");
        phone.tap("login_confirm_btn");
        assertEquals("验证码输入有误", phone.toast());
        String code = phone.lastSmsCode();
        // The wrong code is whichever of the two six-digit strings differs from the sent one, so
        // it can never match.
        phone.type("login_verify_number", code.equals("000000") ? "111111" : "000000");
        phone.tap("login_confirm_btn");
        assertEquals("验证码错误", phone.toast());
        assertEquals(LoginActivity.class, phone.top().getClass());
        phone.type("login_verify_number", code);
        phone.tap("login_confirm_btn");
        // The sent code signs in, opens Home and stores the token.
        assertEquals(HomeActivity.class, phone.top().getClass());
        assertTrue(app.getSharedPreferences("Gallanor", Context.MODE_PRIVATE).contains("GALLANOR_TOKEN"));
    }

    @Test
    public void leavingTheLoginWhileTheCodeIsSentDoesNotCrash() throws Exception {
        AppServer.start();
        // Started here because no Start is built in this test.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((TextView) login.get().findViewById(R.id.login_phone_number)).setText("13900000003");
        login.get().findViewById(R.id.login_send_verfity_number_btn).performClick();
        // The screen is destroyed right after the send; the loop then idles the main looper 100
        // times with 20 ms sleeps, about 2 s, so the reply can arrive. The test passes if nothing
        // throws.
        login.pause().stop().destroy();
        // the server's reply reaches the callback after the screen is gone
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void homeShowsTheServersUnreadCount() throws Exception {
        Start phone = new Start(false);
        signedIn(AppServer.start(), 2);
        Activity home = phone.launch();
        assertEquals(HomeActivity.class, home.getClass());
        home.findViewById(R.id.xp_home_user_avatar).performClick();
        // The avatar click starts the next screen with the server's unread count, 2, in its
        // "unread" extra; -1 would mean the extra is missing.
        assertEquals(2, shadowOf(home).peekNextStartedActivity().getIntExtra("unread", -1));
    }

    @Test
    public void launcherRoutesByTokenAndPassesExtrasToHome() throws Exception {
        app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putInt("HISCENE_SP_FLAG", 1).commit();
        // With the guide flag set but no token, the launcher goes to the login.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Any stored token sends the launcher to Home, and the PushMessage extra is passed on.
        app.getSharedPreferences("Gallanor", Context.MODE_PRIVATE).edit().putString("GALLANOR_TOKEN", "t").commit();
        splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(app, SplashActivity.class).putExtra("PushMessage", "m")).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("m", next.getStringExtra("PushMessage"));
    }

    @Test
    public void countryListIsGroupedByPinyinInitialAndThePickReturnsToLogin() throws Exception {
        app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putInt("HISCENE_SP_FLAG", 1).commit();
        Start phone = new Start(false);
        phone.launch();
        phone.tap("relative_country");
        ListView list = (ListView) phone.find("country_lv_list");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((CountrySortModel) list.getAdapter().getItem(i)).countryName);
        }
        // The names are compared as one string in displayed order, so any change to the sorting or
        // the country set changes this expectation.
        assertEquals("[澳门, 阿根廷, 德国, 韩国, 美国, 日本, 台湾, 香港, 新加坡, 英国, 中国大陆]", names.toString());
        // Picking an entry returns to the login, which shows the name and dialling code separated
        // by two spaces.
        list.performItemClick(null, names.indexOf("香港"), 0);
        phone.settle();
        assertEquals(LoginActivity.class, phone.top().getClass());
        assertEquals("香港  +852", ((TextView) phone.find("tv_country")).getText().toString());
    }
}
