/*
 * Robolectric tests of album printing, the printed-photo history and the checks behind them. Tests
 * open screens by intent through open() or follow(), which record their controllers in a static
 * list that tearDown destroys. waitFor() plays the system's part for services: it starts each
 * service the app asked for and idles the main looper until a condition holds or
 * PhoneProcess.PATIENCE_MS runs out. setUp puts a signed-in account on AppServer and in
 * preferences. printerOn() switches on XPrintPrinter and waits for detection, and forgetPrinters()
 * clears the printer library's static state before and after each test.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravio.ppvp.P2PService;
import com.calravio.ppvp.PrintService;
import com.gallanor.printer.device.DeviceDetector;
import com.gallanor.xprint.R;
import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.host.MediaStoreProvider;
import com.gallanor.xprint.host.PrintJobRoutes;
import com.gallanor.xprint.host.XPrintPrinter;
import com.gallanor.xprint.PhoneProcess;
import com.gallanor.xprint.utils.PrintPhotoList;
import com.gallanor.xprint.utils.SavePrintPhoto;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Album printing (album → preview → print), the printed history and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPhotoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CinnamonApplication app;
    /**
     * Null until printerOn(); tearDown switches it off only if the test turned it on.
     */
    private XPrintPrinter printer;
    /**
     * One controller per service class name, created on the first start intent and reused for
     * later ones so the service keeps its state between starts.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Static so that open() and follow() can record screens; tearDown clears it after pausing,
     * stopping and destroying each one.
     */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before the application is read, so no static printer state from an earlier test
        // reaches this one.
        forgetPrinters();
        app = (CinnamonApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // The account is registered in the server's sessions under its token, and the same id,
        // union id, token and phone go into preferences so the app's requests match that session.
        AppServer server = AppServer.start();
        AppServer.Account a = new AppServer.Account();
        a.id = "7";
        a.unionid = "u7";
        a.phone = "13900000007";
        a.token = "t7";
        server.sessions.put(a.token, a);
        app.getSharedPreferences("Gallanor", Context.MODE_PRIVATE).edit().putString("GALLANOR_ID", a.id)
                .putString("UNION_ID", a.unionid).putString("GALLANOR_TOKEN", a.token).commit();
        app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putString("PHONE_SP", a.phone).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Screens are destroyed before the services and the printer go, then the server stops and
        // the printed history is cleared.
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        if (printer != null) {
            printer.switchOff();
        }
        forgetPrinters();
        AppServer.stop();
        PrintPhotoList.clearRecord();
    }

    /** The printer library's singletons outlive a test's application. */
    private static void forgetPrinters() throws Exception {
        PhoneProcess.end();
        DeviceDetector.mInstance = null;
        // Queued print jobs and discovered devices are dropped, and btHandler is destroyed if one
        // exists.
        PrintService.purgeAllJobs();
        P2PService.availableDevices.clear();
        if (P2PService.btHandler != null) {
            P2PService.btHandler.destroy();
        }
    }

    private void printerOn() throws Exception {
        printer = XPrintPrinter.switchOn(tmp.newFolder("printer"));
        // Starts detection, then waits while the started services run until at least one printer
        // is listed.
        app.detectAllVailablePrinters(null, 0);
        waitFor(() -> !app.getPrinters().isEmpty());
    }

    /**
     * Fills the image with one solid colour and saves it as PNG when the name ends in .png,
     * otherwise as JPEG at quality 90; the directory is created if missing.
     */
    static File photo(File dir, String name, int w, int h) throws Exception {
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 60, 30));
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Runs the services the app started, as a phone would, and lets the main thread work until done. */
    void waitFor(Callable<Boolean> done) throws Exception {
        // Wall-clock deadline; each pass first drains every service start the app has queued.
        long end = System.currentTimeMillis() + PhoneProcess.PATIENCE_MS;
        for (int i = 0; !done.call() && System.currentTimeMillis() < end; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                // A service class is built and created on its first start only; every start
                // intent, first or later, then gets onStartCommand with the pass count as its
                // start id.
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                }
                services.get(name).withIntent(intent).startCommand(0, i);
            }
            // Advances the main looper by 10 ms of shadow time, then sleeps 10 ms of real time so
            // background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // done is checked once more so a timeout fails with a message.
        assertTrue("timed out", done.call());
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // The controller is recorded so tearDown can destroy the screen, then setup runs create
        // through visible.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        return screen.setup().get();
    }

    /** Starts the activity the given one started, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) {
        // getNextStartedActivity consumes the recorded intent, so each started activity is
        // followed once; a missing class fails the test.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return open(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static String dialogMessage() {
        // Reads the message view of the most recent dialog, which must use a layout with
        // dialog_message.
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(R.id.dialog_message)).getText().toString();
    }

    /** "name count" of each album tile after the camera tile. */
    static List<String> albums(AlbumListActivity album) {
        // Tiles without tv_name, such as the camera tile, are skipped; each other tile gives its
        // name and its count text joined by a space.
        List<String> names = new ArrayList<>();
        LinearLayout rows = album.findViewById(R.id.album_containter);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                TextView name = row.getChildAt(i).findViewById(R.id.tv_name);
                if (name != null) {
                    names.add(name.getText() + " " + ((TextView) row.getChildAt(i).findViewById(R.id.tv_number)).getText());
                }
            }
        }
        return names;
    }

    private AlbumListActivity openAlbum(File gallery) throws Exception {
        // The gallery is registered before the screen opens, and the wait runs the started
        // services until the first row of tiles appears.
        MediaStoreProvider.register(gallery);
        Intent intent = new Intent(app, AlbumListActivity.class).putExtra(AlbumListActivity.EXTRA_FROM_ALBUM, true);
        final AlbumListActivity album = open(AlbumListActivity.class, intent);
        waitFor(() -> ((LinearLayout) album.findViewById(R.id.album_containter)).getChildCount() > 0);
        return album;
    }

    private PhotoPreviewActivity preview(File photo) {
        Intent intent = new Intent(app, PhotoPreviewActivity.class).putExtra("PHOTO_FILE_PATH", photo.getPath());
        PhotoPreviewActivity preview = open(PhotoPreviewActivity.class, intent);
        // Idles the main looper so the preview finishes loading before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        return preview;
    }

    @Test
    public void albumPhotoPreviewPrint() throws Exception {
        // Two photos, landscape and portrait, in DCIM/Camera make the first folder tile the Camera
        // album with a count of 2.
        File gallery = tmp.newFolder("DCIM");
        photo(new File(gallery, "Camera"), "a.jpg", 1200, 900);
        photo(new File(gallery, "Camera"), "b.jpg", 900, 1200);
        AlbumListActivity album = openAlbum(gallery);
        // The printer is switched on after the album has opened and before anything is printed.
        printerOn();
        assertEquals("相机 2张", albums(album).get(0));

        ((ViewGroup) ((ViewGroup) album.findViewById(R.id.album_containter)).getChildAt(0)).getChildAt(1).performClick();
        // peekNextStartedActivity leaves the intent in place for follow() to consume.
        waitFor(() -> shadowOf(album).peekNextStartedActivity() != null);
        PhotoListActivity list = follow(album);
        GridView grid = list.findViewById(R.id.gv_album);
        // populateItems makes the grid's item views, since the grid is never laid out.
        shadowOf(grid).populateItems();
        grid.getChildAt(0).findViewById(R.id.relative_item).performClick();
        PhotoPreviewActivity preview = follow(list);
        shadowOf(Looper.getMainLooper()).idle();
        preview.findViewById(R.id.tittle_bar_menu).performClick();
        PrintStatusActivity status = follow(preview);
        // Printing runs through the started services, so the wait lasts until the status screen
        // shows its success group.
        waitFor(() -> status.mSuccessGroup.getVisibility() == View.VISIBLE);

        assertEquals(1, printer.received().size());
        // Only the bounds are decoded: the printed file must be a 640 x 1024 JPEG.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(printer.received().get(0).getPath(), o);
        assertEquals("image/jpeg 640x1024", o.outMimeType + " " + o.outWidth + "x" + o.outHeight);
        // The job report reaches the server asynchronously, so its arrival is awaited before
        // finish_status is read.
        waitFor(() -> PrintJobRoutes.routes.jobs.size() == 1);
        assertEquals("打印完成", PrintJobRoutes.routes.jobs.get(0).getString("finish_status"));
        assertEquals(1, PrintPhotoList.getPrintedPhotoRecords().size());
    }

    @Test
    public void cameraShotComesBackThroughTheFileProviderToThePreview() throws Exception {
        // An empty gallery leaves only the camera tile, at child 0 of the first row.
        AlbumListActivity album = openAlbum(tmp.newFolder("none"));
        ((ViewGroup) ((ViewGroup) album.findViewById(R.id.album_containter)).getChildAt(0)).getChildAt(0).performClick();
        Intent capture = shadowOf(album).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture request names a FileProvider URI for its output, and the test writes an 800
        // x 600 shot through the content resolver to that URI.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.gallanor.xprint.fileProvider", output.getAuthority());
        Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result has no data intent, so the app has to find the shot through the URI it handed
        // out; the preview gets a file whose decoded height is the shot's 600.
        shadowOf(album).receiveResult(capture, Activity.RESULT_OK, null);
        PhotoPreviewActivity preview = follow(album);
        assertEquals(600, BitmapFactory.decodeFile(preview.getIntent().getStringExtra("PHOTO_FILE_PATH")).getHeight());
    }

    @Test
    public void printedHistoryReprintAndDelete() throws Exception {
        // The 1024 x 640 photo is saved into the printed history directly, so the list shows its
        // thumbnail.
        File printed = photo(tmp.newFolder("printed"), "p.jpg", 1024, 640);
        SavePrintPhoto.savePrintedPhoto(app, printed.getPath(), null, null);
        PrintedImageListActivity list = open(PrintedImageListActivity.class, new Intent(app, PrintedImageListActivity.class));
        printerOn();
        // The printer is on before the reprint; clicking the thumbnail opens that photo's preview.
        list.findViewById(R.id.video_thumb_item_img).performClick();
        PrintedImagePreviewActivity preview = follow(list);

        // Reprinting goes through the same status screen and adds one received page.
        preview.findViewById(R.id.relative_print).performClick();
        PrintStatusActivity status = follow(preview);
        waitFor(() -> status.mSuccessGroup.getVisibility() == View.VISIBLE);
        assertEquals(1, printer.received().size());

        // Delete asks for confirmation; confirming removes the file and its history record and
        // sets the preview's result to PRINTED_CODE.
        preview.findViewById(R.id.relative_delete).performClick();
        assertEquals("您确定删除这张照片吗？", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertFalse(printed.exists());
        assertEquals(0, PrintPhotoList.getPrintedPhotoRecords().size());
        assertEquals(PrintedImagePreviewActivity.PRINTED_CODE, shadowOf(preview).getResultCode());
    }

    @Test
    public void albumGroupsByFolderCameraAndWeixinFirstSkippingCinnamonAndEmptyFiles() throws Exception {
        // Four folders with one photo each, plus a zero-byte JPEG in Holiday. The expected list
        // puts camera and the WeiXin folder first, leaves out Cinnamon and counts Holiday as 1, so
        // the empty file is skipped.
        File gallery = tmp.newFolder("sd");
        photo(new File(gallery, "Holiday"), "h.jpg", 400, 300);
        photo(new File(gallery, "WeiXin"), "w.png", 300, 400);
        photo(new File(gallery, "Camera"), "c.jpg", 400, 300);
        photo(new File(gallery, "Cinnamon"), "x.jpg", 400, 300);
        new File(gallery, "Holiday/empty.jpg").createNewFile();
        List<String> albums = albums(openAlbum(gallery));
        assertEquals("[相机 1张, 微信 1张, Holiday 1张]", albums.toString());
    }

    @Test
    public void previewCropsToOnePointSixInThePhotosOrientation() throws Exception {
        File dir = tmp.newFolder("crop");
        // A 4:3 landscape and a 9:16 portrait photo: each cropped print file must be 1.6 wide to
        // tall, or its inverse, within 0.01, following the photo's orientation.
        for (File photo : new File[]{photo(dir, "wide.jpg", 1200, 900), photo(dir, "tall.png", 900, 1600)}) {
            PhotoPreviewActivity preview = preview(photo);
            // The printer is switched on once, after the first preview has opened and before its
            // print click.
            if (printer == null) {
                printerOn();
            }
            preview.findViewById(R.id.tittle_bar_menu).performClick();
            // The status intent is only read, not followed, so nothing is printed; its
            // EXTRA_PRINT_FILE_PATH names the cropped file.
            Intent print = shadowOf(preview).getNextStartedActivity();
            Bitmap cropped = BitmapFactory.decodeFile(print.getStringExtra(PrintStatusActivity.EXTRA_PRINT_FILE_PATH));
            float ratio = cropped.getWidth() / (float) cropped.getHeight();
            assertEquals(photo.getName(), photo.getName().startsWith("wide") ? 1.6f : 1 / 1.6f, ratio, 0.01f);
        }
    }

    @Test
    public void printErrorsShowTheirMessageAndEndWithResult100() throws Exception {
        PhotoPreviewActivity preview = preview(photo(tmp.newFolder("e"), "e.jpg", 1024, 640));
        printerOn();
        // The error code is set before printing, so the job fails and the status screen shows a
        // dialog.
        printer.errorCode = 41;
        preview.findViewById(R.id.tittle_bar_menu).performClick();
        PrintStatusActivity status = follow(preview);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("打印机电量过低，请充电后继续打印", dialogMessage());
        // the server's job report names the error
        waitFor(() -> PrintJobRoutes.routes.jobs.size() == 1);
        assertEquals("4_4_41", PrintJobRoutes.routes.jobs.get(0).getString("error_codes"));
        // Confirming the dialog ends the status screen with result code 100.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(100, shadowOf(status).getResultCode());
    }

    @Test
    public void previewWithoutPrinterOrWithABadPhotoEndsInTheAppsMessages() throws Exception {
        File dir = tmp.newFolder("bad");
        // printer is still null here, so the first print attempt finds no printer and shows the
        // not-connected message.
        preview(photo(dir, "ok.jpg", 800, 600)).findViewById(R.id.tittle_bar_menu).performClick();
        assertEquals("打印机未连接，请查看连接", dialogMessage());

        printerOn();
        // With the printer on, a file of text bytes fails as an image, so the second message comes
        // from the photo rather than the connection.
        File broken = new File(dir, "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a photo".getBytes());
        }
        preview(broken).findViewById(R.id.tittle_bar_menu).performClick();
        assertEquals("处理图片出错", dialogMessage());
    }
}
