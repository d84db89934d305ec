/*
 * Checks the user-centre screens, each built directly with Robolectric, against an AppServer using
 * UserCentreRoutes and CoreRoutes. setUp starts the server, installs Phone on the app, makes an
 * account with a session and writes its sign-in, so no test goes through the login. Screens are
 * followed through the intents they start with next, and asynchronous results are polled with
 * waitFor, which idles the main looper between checks. The tests change user.messages directly and
 * read the server's changes back from it. tearDown resets the printer library's static state and
 * stops the server.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.ppvp.DeviceButtonListener;
import com.gallanor.printer.device.DeviceDetector;
import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.PhoneProcess;
import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.GetFileCode;
import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.host.CoreRoutes;
import com.gallanor.xprint.host.Phone;
import com.gallanor.xprint.host.UserCentreRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user-centre screens and the rules they rest on, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    /**
     * The Robolectric application, read again in each setUp.
     */
    private Application app;
    private AppServer server;
    /**
     * Its fields are what the server returns; its messages list is changed by the tests and read
     * back for status updates.
     */
    private AppServer.Account user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // each test has its own external storage; the static path was set under the first one
        PictureUtils.CINNAMON_APK = Environment.getExternalStorageDirectory().getPath() + "/gallanor/xprint/CinnamonAPK";
        server = AppServer.start();
        Phone.install(app);
        user = new AppServer.Account();
        user.id = AppServer.newId();
        user.unionid = AppServer.newId();
        user.phone = "13800000000";
        user.token = AppServer.newId();
        // Only a session is stored, with no account under a phone key, which is enough for
        // requests carrying the token.
        server.sessions.put(user.token, user);
        app.getSharedPreferences("Gallanor", Context.MODE_PRIVATE).edit().putString("GALLANOR_ID", user.id)
                .putString("UNION_ID", user.unionid).putString("GALLANOR_TOKEN", user.token).commit();
        // The phone number kept at sign-in; the sign-out tests check that it is cleared.
        app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putString("PHONE_SP", user.phone).commit();
    }

    /** The phone's process ends: the printer library's static state goes with it. */
    @After
    public void tearDown() {
        DeviceButtonListener.forceStop();
        PickitApplication.activityPaused();
        // Clearing the instance makes the next test get a new DeviceDetector.
        DeviceDetector.mInstance = null;
        AppServer.stop();
    }

    /**
     * Idles the main looper, then checks the condition, then sleeps 10 ms, until PATIENCE_MS has
     * passed. A timeout throws "timed out" without one last check, and an exception from the
     * condition ends the wait at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + PhoneProcess.PATIENCE_MS; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Takes the next activity intent that `from` started, checks its target class and builds that
     * activity with the intent so its extras arrive. If nothing was started, the intent is null
     * and the call fails.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private UserCenterActivity userCentre() {
        return Robolectric.buildActivity(UserCenterActivity.class, new Intent(app, UserCenterActivity.class)).setup().get();
    }

    /**
     * Each message has id "m" plus its index and a create_time that grows with the index, so later
     * messages are newer; all are unread notices linking to the user manual.
     */
    private void addMessages(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            user.messages.add(new JSONObject().put("id", "m" + i).put("type", "notice").put("status", "unread")
                    .put("title", "消息" + i).put("description", "内容" + i).put("url", server.baseUrl + "static/user_manual.html")
                    .put("create_time", 1500000000L + i));
        }
    }

    @Test
    public void messagesListAndOneOpensMarkedRead() throws Exception {
        addMessages(3);
        UserCenterActivity centre = userCentre();
        centre.findViewById(R.id.xp_home_user_center_information).performClick();
        InformationActivity list = next(centre, InformationActivity.class);
        final RecyclerView rows = list.findViewById(R.id.information_list);
        // Both the adapter count and the laid-out rows are awaited, because the rows are read
        // right after.
        waitFor(() -> rows.getAdapter().getItemCount() == 3 && rows.getChildCount() == 3);
        // The first row is the last message added, the newest, so the list runs newest first.
        assertEquals("消息2", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        // Opening a row loads its url and marks that message, m2 at index 2, read on the server,
        // while m1 stays unread.
        rows.getChildAt(0).findViewById(R.id.relative_item).performClick();
        InformationWebViewActivity page = next(list, InformationWebViewActivity.class);
        assertEquals(server.baseUrl + "static/user_manual.html",
                shadowOf((WebView) page.findViewById(R.id.information_webview)).getLastLoadedUrl());
        waitFor(() -> "read".equals(user.messages.get(2).getString("status")));
        assertEquals("unread", user.messages.get(1).getString("status"));
    }

    @Test
    public void pagingShowsEmptyStateAndStopsAtTheEnd() throws Exception {
        InformationActivity empty = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // With no messages the empty-state view becomes visible.
        waitFor(() -> empty.findViewById(R.id.relative_no_message).getVisibility() == View.VISIBLE);

        addMessages(25);
        InformationActivity list = Robolectric.buildActivity(InformationActivity.class).setup().get();
        final RecyclerView rows = list.findViewById(R.id.information_list);
        // Of 25 messages the first page shows 20 and one more request brings 25. A further request
        // adds nothing: its loading dialog closes, the count stays 25 and the empty state stays
        // hidden.
        waitFor(() -> rows.getAdapter().getItemCount() == 20);
        list.onLoadMoreRequested();
        waitFor(() -> rows.getAdapter().getItemCount() == 25);
        list.onLoadMoreRequested();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(25, rows.getAdapter().getItemCount());
        assertEquals(View.GONE, list.findViewById(R.id.relative_no_message).getVisibility());
    }

    @Test
    public void helpListsFaqOpensManualCallsAndSendsFeedback() throws Exception {
        UserCenterActivity centre = userCentre();
        centre.findViewById(R.id.xp_home_user_center_help_menu_group).performClick();
        HelpActivity help = next(centre, HelpActivity.class);
        final ListView faq = help.findViewById(R.id.help_faq_list);
        // The server has three FAQ entries; the row at position 1 opens help/qa/2.html.
        waitFor(() -> faq.getAdapter().getCount() == 3);
        faq.getAdapter().getView(1, null, faq).performClick();
        FAQActivity answer = next(help, FAQActivity.class);
        assertEquals(server.baseUrl + "help/qa/2.html", shadowOf((WebView) answer.findViewById(R.id.webView)).getLastLoadedUrl());

        help.findViewById(R.id.help_tutorial).performClick();
        // The tutorial needs a server reply before it starts the manual screen, so the test waits
        // for the intent.
        waitFor(() -> shadowOf(help).peekNextStartedActivity() != null);
        ProductionManualActivity manual = next(help, ProductionManualActivity.class);
        assertEquals(server.baseUrl + "static/user_manual.html", shadowOf((WebView) manual.findViewById(R.id.webView)).getLastLoadedUrl());

        // The call permission is granted first; confirming the dialog then starts ACTION_CALL with
        // the number.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        help.findViewById(R.id.help_call_group).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        Intent call = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());

        help.findViewById(R.id.help_feed_back).performClick();
        FeedBackV2Activity feedback = next(help, FeedBackV2Activity.class);
        // Clicking the first photo slot opens the album, marked as coming from feedback.
        feedback.mPhotoGroup.performItemClick(null, 0, 0);
        Intent album = shadowOf(feedback).getNextStartedActivity();
        assertTrue(album.getBooleanExtra("From_Feedback", false));
        ArrayList<String> photos = new ArrayList<>();
        // Five 8x8 JPEGs are returned as the album result, but the counter shows 4/4 and the
        // server gets four image sizes, so four photos are kept.
        for (int i = 0; i < 5; i++) {
            File photo = new File(app.getCacheDir(), "p" + i + ".jpg");
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(photo));
            photos.add(photo.getPath());
        }
        shadowOf(feedback).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SelectedPhotoFilePaths", photos));
        assertEquals("4/4", feedback.tv_num.getText().toString());
        // Measure and layout give the group children, so its second child can be clicked; that
        // choice reaches the server as the "problem" text.
        feedback.mSoftwareGroup.measure(0, 0);
        feedback.mSoftwareGroup.layout(0, 0, 400, 400);
        feedback.mSoftwareGroup.getChildAt(1).performClick();
        feedback.mDescription.setText("打印后无反应");
        // The title-bar menu sends the feedback; the screen finishes once it is sent.
        feedback.findViewById(R.id.tittle_bar_menu).performClick();
        waitFor(() -> feedback.isFinishing());
        JSONObject sent = UserCentreRoutes.routes.feedback.get(0);
        assertEquals("应用闪退", sent.getString("problem"));
        assertEquals(4, sent.getJSONArray("image_sizes").length());
    }

    @Test
    public void buyOpensTheServersLink() throws Exception {
        UserCenterActivity centre = userCentre();
        centre.findViewById(R.id.xp_home_user_center_purchase_menu_group).performClick();
        // The purchase link comes from the server, so the test waits for the view intent.
        waitFor(() -> shadowOf(centre).peekNextStartedActivity() != null);
        Intent shop = shadowOf(centre).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(server.baseUrl + "static/buy_link.html", shop.getDataString());
    }

    @Test
    public void updateDownloadsTheNewVersionAndInstallsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        UserCenterActivity centre = userCentre();
        centre.findViewById(R.id.relative_version).performClick();
        UpdateAppActivity update = next(centre, UpdateAppActivity.class);
        // The download button appears after the version check, with the server's new version in
        // the title.
        waitFor(() -> update.tv_download.getVisibility() == View.VISIBLE);
        assertEquals("检查到最新版本 V " + UserCentreRoutes.NEW_VERSION, update.tv_next_version.getText().toString());
        update.tv_download.performClick();
        // Started services are drained until the UploadService intent, since others may be started
        // before it; with none left the loop fails on a null intent.
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(UploadService.class.getName()));
        // The service is started from that intent, and runDownloads reports one download run.
        Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);
        assertEquals(1, Phone.runDownloads(app));
        waitFor(() -> "100%".equals(update.tv_upload.getText().toString()));
        // The apk is saved as xprint-<version>.apk under CINNAMON_APK, and its MD5 must equal the
        // one the server gave.
        File apk = new File(PictureUtils.CINNAMON_APK, "xprint-" + UserCentreRoutes.NEW_VERSION + ".apk");
        assertEquals(CoreRoutes.routes.latestApp.getString("md5"), GetFileCode.getFileMD5(apk));
        // Installing uses ACTION_VIEW with the package-archive type and a content Uri.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
    }

    @Test
    public void updateCheckFollowsTheServerVersionAndTheDownloadedMd5() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the server's version set to 1.1.30 the screen reports the app as up to date.
        CoreRoutes.routes.latestApp.put("new_version", "1.1.30");
        UpdateAppActivity current = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
        waitFor(() -> "已是最新版本".equals(current.tv_next_version.getText().toString()));

        CoreRoutes.routes.latestApp.put("new_version", UserCentreRoutes.NEW_VERSION);
        File dir = new File(PictureUtils.CINNAMON_APK);
        dir.mkdirs();
        // A file with other bytes does not count, so the download is still offered.
        write(new File(dir, "old.apk"), "other".getBytes());
        UpdateAppActivity stale = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
        waitFor(() -> stale.tv_download.getVisibility() == View.VISIBLE);
        assertEquals("检查到最新版本 V " + UserCentreRoutes.NEW_VERSION, stale.tv_next_version.getText().toString());

        // Only the bytes differ from old.apk, so the screen tells the two apart by content: the
        // file matching the server's apk counts as downloaded but not installed.
        write(new File(dir, "new.apk"), UserCentreRoutes.routes.apk);
        UpdateAppActivity ready = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
        waitFor(() -> ready.tv_download.getVisibility() == View.VISIBLE);
        assertEquals("已下载，但是未安装", ready.tv_next_version.getText().toString());
    }

    @Test
    public void anUpdateThatFinishesWhileNoScreenIsOpenIsKeptForInstall() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String apk = "xprint-" + UserCentreRoutes.NEW_VERSION + ".apk";
        // The service is started directly with the url and apk name while no screen is open.
        Robolectric.buildService(UploadService.class, new Intent(app, UploadService.class)
                .putExtra("uploadappUrl", CoreRoutes.routes.latestApp.getString("url")).putExtra("apkname", apk))
                .create().startCommand(0, 1);
        assertEquals(1, Phone.runDownloads(app));
        // After the download and one idle, the app holds the apk name and its finish flag set to
        // 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(apk, ((CinnamonApplication) app).getUrlString());
        assertEquals(1, ((CinnamonApplication) app).getAppUpdtefinish());
    }

    private static void write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    @Test
    public void logoutUnregistersPushClearsSignInAndReturnsToLogin() throws Exception {
        // The device id written at startup; a push registration for the user is stored on the
        // server under it.
        String udid = app.getSharedPreferences("HISCENE_SP", Context.MODE_PRIVATE).getString("GALLANOR_SP_UDID", "");
        UserCentreRoutes.routes.pushDevices.put(udid, new JSONObject().put("user", user.id).put("reg_id", "r1"));
        UserCenterActivity centre = userCentre();
        centre.findViewById(R.id.xp_home_user_center_logout_menu_group).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        Intent login = shadowOf(centre).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login is started with CLEAR_TASK, and the token and phone number are cleared at
        // once, while the push registration is removed on the server later, so it is awaited.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(app.getSharedPreferences("Gallanor", Context.MODE_PRIVATE).getString("GALLANOR_TOKEN", null));
        assertNull(app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).getString("PHONE_SP", null));
        waitFor(() -> UserCentreRoutes.routes.pushDevices.isEmpty());
    }

    @Test
    public void expiredLoginOnHomeSignsOutToLogin() throws Exception {
        // Removing the session makes the stored token invalid for Home's requests.
        server.sessions.remove(user.token);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> {
            // Each check first advances the main looper by 100 ms, so delayed work runs as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return app.getSharedPreferences("Gallanor", Context.MODE_PRIVATE).getString("GALLANOR_TOKEN", null) == null;
        });
        Intent next;
        // Drains started activities until the login; if none is left the loop fails on a null
        // intent.
        do {
            next = shadowOf(home).getNextStartedActivity();
        } while (!LoginActivity.class.getName().equals(next.getComponent().getClassName()));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).getString("PHONE_SP", null));
    }
}
