package com.gallanor.xprint.view;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.ppvp.DeviceButtonListener;
import com.drasarex.sdk.ARFragment;
import com.drasarex.sdk.Constants;
import com.drasarex.sdk.UIState;
import com.drasarex.sdk.camera.CameraSource;
import com.drasarex.sdk.core.Gallery;
import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.utils.FilePath;
import com.drasarex.sdk.widget.GPDefaultVideoWidget;
import com.drasarex.sdk.widget.SingletonMedia;
import com.drasarex.sdk.widget.SingletonProxy;
import com.drasarex.sdk.widget.Widget;
import com.gallanor.printer.device.DeviceDetector;
import com.gallanor.xprint.PhoneProcess;
import com.gallanor.xprint.R;
import com.gallanor.xprint.Start;
import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.host.ArCloud;
import com.gallanor.xprint.host.CoreRoutes;
import com.gallanor.xprint.host.ShadowYuvImage;
import com.gallanor.xprint.host.XPrintPrinter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AR scan of a printed photo, through the phone's camera (frames as the camera delivers
 * them), the AR cloud stand-in and the native engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImage.class)
public class ARDetectActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Start phone;
    private XPrintPrinter printer;

    /** The phone's process ends: its services stop and the library's static state goes with it. */
    @After
    public void tearDown() {
        for (ServiceController<?> s : phone.services.values()) {
            s.destroy();
        }
        DeviceButtonListener.forceStop();
        PickitApplication.activityPaused();
        DeviceDetector.mInstance = null;
        printer.switchOff();
        AppServer.stop();
    }

    @Test
    public void scanRecognisesAKnownPhotoBuildsItsWidgetsLosesItForAnotherAndReleasesTheEngine() throws Exception {
        phone = new Start(false);
        Application app = RuntimeEnvironment.getApplication();
        // A signed-in user with one collection on the server, where an AR video print left an AR photo and its video.
        AppServer.Account user = new AppServer.Account();
        user.id = "u1";
        user.unionid = "n1";
        user.token = "t1";
        user.collections.add(new JSONObject().put("cid", "c1").put("name", "默认集粉箱"));
        AppServer server = AppServer.start();
        server.sessions.put(user.token, user);
        app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putInt("HISCENE_SP_FLAG", 1).commit();
        app.getSharedPreferences("Gallanor", Context.MODE_PRIVATE).edit().putString("GALLANOR_TOKEN", user.token)
                .putString("GALLANOR_ID", user.id).putString("UNION_ID", user.unionid).commit();
        ArCloud.Effect effect = new ArCloud.Effect();
        effect.id = "e1";
        effect.targetId = "t1";
        effect.cid = "c1";
        effect.user = user.id;
        effect.name = "ar_e1";
        effect.photoMd5 = "p1";
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture(1).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        effect.photo = jpeg.toByteArray();
        File clip = tmp.newFile("clip.mp4");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=5:size=160x120:rate=10",
                "-pix_fmt", "yuv420p", clip.getPath()).start().waitFor());
        effect.video = Files.readAllBytes(clip.toPath());
        ArCloud.current.effects.put(effect.id, effect);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        printer = XPrintPrinter.switchOn(tmp.newFolder("printer"));
        CoreRoutes.routes.latestApp.put("new_version", "1.1.30"); // the app is up to date

        phone.launch();
        // The AR menu (which signs in to the AR cloud) prints an AR photo of a phone's portrait video
        // into the same collection.
        clip = tmp.newFile("portrait.mp4");
        File frame = tmp.newFile("portrait.png");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc2=duration=1:size=240x432:rate=25",
                "-pix_fmt", "yuv420p", clip.getPath(), "-frames:v", "1", frame.getPath()).start().waitFor());
        app.getSharedPreferences("HISCENE_SP", Context.MODE_PRIVATE).edit().putString("SELCTED_COLLECTION_ID", "c1").commit();
        phone.tap("xp_home_ar_menu_group");
        phone.top().startActivity(new Intent(app, PhotoPreviewActivity.class).putExtra("PHOTO_FILE_PATH", frame.getPath())
                .putExtra("UNCOMPRESSED_VIDEO_FILE_PATH", clip.getPath()).putExtra("COMPRESSED_VIDEO_FILE_PATH", clip.getPath())
                .putExtra("IS_PORTRAIT_VIDEO", true));
        phone.settle();
        phone.tap("tittle_bar_menu");
        for (long end = System.currentTimeMillis() + PhoneProcess.PATIENCE_MS; printer.received().isEmpty() && System.currentTimeMillis() < end; ) {
            phone.settle();
        }
        phone.tap("print_status_back_btn");
        // The scan runs without the printing phone's key files: the cloud finds each print.
        for (File key : new File(FilePath.Instance().getKeyPath()).listFiles()) {
            assertTrue(key.delete());
        }
        phone.tap("xp_home_ar_scanner");
        assertEquals(ARDetectActivity.class, phone.top().getClass());
        assertEquals("c1", app.getSharedPreferences("Gallanor", Context.MODE_PRIVATE).getString("SELCTED_COLLECTION_ID_ARRAY", null));
        ARFragment ar = (ARFragment) phone.top().getFragmentManager().findFragmentById(R.id.ar_detect_content_group);
        View scan = phone.find("scan");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Gallery gallery = ReflectionHelpers.getField(ar, "gallery");

        // The camera sees the printed photo: the cloud recognises it and its key file is loaded.
        // The first frame's answer is a network gateway's page; that frame is dropped and a later
        // one sent.
        server.http.createContext("/ar/v1/recognize", ex -> {
            byte[] page = "<html>网络繁忙</html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
            server.http.removeContext("/ar/v1/recognize");
        });
        byte[] photo = Start.nv21(picture(1)), other = Start.nv21(picture(2));
        long start = System.currentTimeMillis();
        while (gallery.getModelCount() == 0 && System.currentTimeMillis() - start < PhoneProcess.PATIENCE_MS) {
            CameraSource.Instance().onPreviewFrame(photo, null);
            idle();
        }
        assertEquals(1, gallery.getModelCount());

        // On the next frames the engine recognises and tracks it: the scan leaves its scanning
        // state and the target's widgets are built, its video among them.
        Map<String, List<Widget>> widgets = ReflectionHelpers.getField(ReflectionHelpers.getField(ar, "gameView"), "widgetMap");
        while (widgets.isEmpty() && System.currentTimeMillis() - start < PhoneProcess.PATIENCE_MS) {
            CameraSource.Instance().onPreviewFrame(photo, null);
            idle();
        }
        assertEquals(UIState.SCAN_TRACKGING, ReflectionHelpers.getField(ar, "uiState"));
        assertEquals(View.INVISIBLE, scan.getVisibility());
        Widget video = widgets.get("0t1").get(0);
        assertTrue(video instanceof GPDefaultVideoWidget);
        assertTrue(video.getArItem().getContent().endsWith("/video/t1"));

        // Drawn, the video widget gives the shared player the uploaded video through the proxy;
        // prepared with the video's length, it starts.
        MediaPlayer player = null;
        while ((player == null || !player.isPlaying()) && System.currentTimeMillis() - start < PhoneProcess.PATIENCE_MS) {
            CameraSource.Instance().onPreviewFrame(photo, null);
            idle();
            player = ReflectionHelpers.getField(SingletonMedia.Instance(), "mediaPlayer");
        }
        ShadowMediaPlayer shadow = Shadow.extract(player);
        assertEquals(DataSource.toDataSource(video.getArItem().getContent()), shadow.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        assertEquals(5000, player.getDuration());

        // Another picture: the target is lost (its widgets go, the scan is back) and nothing is
        // recognised; once the scan time is up the tip says so.
        boolean tip = false;
        long lost = System.currentTimeMillis();
        while (System.currentTimeMillis() - lost <= Constants.RECOGNIZE_TIME_OUT + 500) {
            CameraSource.Instance().onPreviewFrame(other, null);
            tip |= (Boolean) ReflectionHelpers.getField(scan, "isTips");
            idle();
        }
        assertTrue(tip);
        assertTrue(widgets.isEmpty());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadow.getState());
        assertEquals(UIState.SCAN, ReflectionHelpers.getField(ar, "uiState"));
        assertEquals(View.VISIBLE, scan.getVisibility());

        // Shown again, the photo is recognised again and its video, cached by now, plays from the
        // cached file.
        while (!player.isPlaying() && System.currentTimeMillis() - lost < PhoneProcess.PATIENCE_MS) {
            CameraSource.Instance().onPreviewFrame(photo, null);
            idle();
        }
        assertEquals(DataSource.toDataSource(SingletonProxy.getInstance().getCachedFile(video.getArItem().getContent())), shadow.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());

        // A plain picture, a fine black and white texture grey on average: the photo is lost and its
        // video stops; the cloud finds no photo in it.
        int[] pixels = new int[640 * 480];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i % 640 / 4 + i / 640 / 4) % 2 == 0 ? Color.BLACK : Color.WHITE;
        }
        File plain = tmp.newFile("plain.png");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        phone.camera(plain);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadow.getState());
        assertEquals(View.VISIBLE, scan.getVisibility());
        assertEquals(1, gallery.getModelCount());

        // The portrait photo's print, held with its photo upright before the phone held upright (its
        // frame lies across the photo), is recognised too (through the cloud, which a busy machine answers later).
        for (long end = System.currentTimeMillis() + PhoneProcess.PATIENCE_MS; scan.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end; ) {
            phone.camera(printer.received().get(0));
        }
        assertEquals(2, gallery.getModelCount());
        assertEquals(View.INVISIBLE, scan.getVisibility());
        ArCloud.Effect portrait = ArCloud.current.effects.values().stream().filter(e -> e != effect).findFirst().get();
        assertTrue(widgets.values().iterator().next().get(0).getArItem().getContent().endsWith("/video/" + portrait.targetId));
        // The plain picture again: the engine, with its key loaded, loses the print and finds none.
        phone.camera(plain);
        assertEquals(View.VISIBLE, scan.getVisibility());

        // Back leaves the screen; the engine's handles are released and frames go nowhere.
        phone.step("back");
        assertEquals(HomeActivity.class, phone.top().getClass());
        assertEquals(-1L, (long) ReflectionHelpers.getField(ReflectionHelpers.getField(ar, "context"), "self"));
        assertTrue(ListenerManager.Instance().getNewFrameListeners().isEmpty());

        // Opened again and turned, the screen is made anew and keeps one AR view.
        phone.tap("xp_home_ar_scanner");
        ActivityController<?> screen = ReflectionHelpers.getField(phone.stack.get(phone.stack.size() - 1), "controller");
        screen.recreate();
        phone.settle();
        assertEquals(1, screen.get().getFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.ar_detect_content_group).count());
        // Sent to the background (Home) and ended there by the system, the screen's processing
        // thread, parked by the pause, ends with it.
        Thread process = ReflectionHelpers.getField(screen.get().getFragmentManager().findFragmentById(R.id.ar_detect_content_group), "processThread");
        for (long end = System.currentTimeMillis() + PhoneProcess.PATIENCE_MS; process.getState() == Thread.State.NEW && System.currentTimeMillis() < end; ) {
            idle();
        }
        screen.pause().stop();
        for (long end = System.currentTimeMillis() + PhoneProcess.PATIENCE_MS; process.getState() != Thread.State.WAITING && System.currentTimeMillis() < end; ) {
            idle();
        }
        assertEquals(Thread.State.WAITING, process.getState());
        screen.destroy();
        process.join(10000);
        assertFalse(process.isAlive());
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }

    /** A photo of coloured blocks, different for each seed. */
    private static Bitmap picture(int seed) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        Random random = new Random(seed);
        for (int i = 0; i < 30; i++) {
            paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            int x = random.nextInt(600), y = random.nextInt(440);
            canvas.drawRect(x, y, x + 20 + random.nextInt(200), y + 20 + random.nextInt(200), paint);
        }
        return bitmap;
    }
}
