/*
 * Robolectric tests of the ID-photo path, checked by counting red photo copies on the laid-out
 * sheet. The first test drives a whole app through Start. It signs an account in through AppServer
 * and preferences, puts one photo in a registered DCIM folder and switches on XPrintPrinter. It
 * then taps from home through the size, album, photo, crop and preview screens and prints. The
 * other two tests build IdCardPreviewActivity directly from an intent carrying FILE_PATH and
 * SIZE_TYPE. The app's and printer library's static state is reset around each test by
 * PhoneProcess.end, the @After teardown and PrintPhotoList.clearRecord.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.ppvp.DeviceButtonListener;
import com.gallanor.printer.device.DeviceDetector;
import com.gallanor.xprint.R;
import com.gallanor.xprint.Start;
import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.host.CoreRoutes;
import com.gallanor.xprint.host.MediaStoreProvider;
import com.gallanor.xprint.host.XPrintPrinter;
import com.gallanor.xprint.PhoneProcess;
import com.gallanor.xprint.utils.PrintPhotoList;
import com.gallanor.xprint.view.ChooseIDCardSizeActivity.ID_CARD_TYPE;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An ID photo from the home screen through the size, the album and the mask crop to the printed page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdCardPhotoTest {
    /**
     * Holds the DCIM gallery and the printer folder; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CinnamonApplication app;
    /**
     * Set only by the first test; the teardown uses it being non-null to decide whether services,
     * printer and server need stopping.
     */
    private Start phone;
    private XPrintPrinter printer;

    @Before
    public void grant() throws Exception {
        PhoneProcess.end();
        app = (CinnamonApplication) RuntimeEnvironment.getApplication();
        // Permissions are granted up front, so the app's permission checks pass without a request
        // being answered.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The phone's process ends: its services stop and the library's static state goes with it. */
    @After
    public void off() {
        // Only the full-flow test creates phone and printer, so the other tests skip straight to
        // clearing the history record.
        if (phone != null) {
            printer.switchOff();
            // Each service controller the phone started is destroyed, then the library's static
            // listeners, detector singleton and server are cleared so the next test starts empty.
            for (org.robolectric.android.controller.ServiceController<?> s : phone.services.values()) {
                s.destroy();
            }
            DeviceButtonListener.forceStop();
            PickitApplication.activityPaused();
            DeviceDetector.mInstance = null;
            AppServer.stop();
        }
        // Runs for every test; the full-flow test expects exactly one printed record, which an
        // earlier test's leftover record would break.
        PrintPhotoList.clearRecord();
    }

    /**
     * Alternates phone.settle() with checks of done until it holds or PhoneProcess.PATIENCE_MS of
     * wall-clock time pass; done is called once more so a timeout fails the assertion instead of
     * letting the test continue.
     */
    private void settleUntil(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + PhoneProcess.PATIENCE_MS; !done.call() && System.currentTimeMillis() < end; ) {
            phone.settle();
        }
        assertTrue(done.call());
    }

    /**
     * Writes a single-colour red JPEG at quality 95 named id.jpg into dir, creating dir if needed,
     * and returns its path; a second call for the same dir overwrites the file.
     */
    private static String redPhoto(File dir, int width, int height) throws Exception {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        dir.mkdirs();
        File f = new File(dir, "id.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f.getPath();
    }

    /** Rows and columns of photo copies on a sheet, and whether a copy is wider than tall. */
    private static int[] copies(Bitmap sheet) {
        // Scans every second row: each red run that ends before the right edge counts as one copy,
        // and the highest count over all rows is the column count; columns are scanned likewise
        // for rows. runW and runH keep the last run measured in each direction, so the third value
        // is 1 when that width exceeds that height. Example: a 2 x 2 grid of upright copies gives
        // rows crossing two runs and columns crossing two taller runs, so {2, 2, 0}.
        int rows = 0, cols = 0, runW = 0, runH = 0;
        for (int y = 0; y < sheet.getHeight(); y += 2) {
            int n = 0;
            for (int x = 0, start = -1; x < sheet.getWidth(); x++) {
                // Red means red above 150 and green below 100, so JPEG noise on a red copy still
                // counts while white or grey margins do not.
                boolean red = Color.red(sheet.getPixel(x, y)) > 150 && Color.green(sheet.getPixel(x, y)) < 100;
                if (red && start < 0) start = x;
                if (!red && start >= 0) { n++; runW = x - start; start = -1; }
            }
            cols = Math.max(cols, n);
        }
        for (int x = 0; x < sheet.getWidth(); x += 2) {
            int n = 0;
            for (int y = 0, start = -1; y < sheet.getHeight(); y++) {
                boolean red = Color.red(sheet.getPixel(x, y)) > 150 && Color.green(sheet.getPixel(x, y)) < 100;
                if (red && start < 0) start = y;
                if (!red && start >= 0) { n++; runH = y - start; start = -1; }
            }
            rows = Math.max(rows, n);
        }
        return new int[]{rows, cols, runW > runH ? 1 : 0};
    }

    /**
     * The sheet is read straight from the preview image view's drawable, so that drawable must be
     * a BitmapDrawable.
     */
    private static Bitmap sheet(IdCardPreviewActivity preview) {
        return ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.id_card_preview_img)).getDrawable()).getBitmap();
    }

    @Test
    public void idPhotoIsCroppedLaidOutAndPrinted() throws Exception {
        phone = new Start(false);
        // The account is stored in the server's sessions under its token, and the same token, id
        // and union id go into the Gallanor preferences, so the app's requests carry a session the
        // server knows.
        AppServer.Account a = new AppServer.Account();
        a.id = "u6";
        a.unionid = "n6";
        a.token = "t6";
        AppServer.start().sessions.put(a.token, a);
        CoreRoutes.routes.latestApp.put("new_version", "1.1.30");
        app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putInt("HISCENE_SP_FLAG", 1)
                .putString("PHONE_SP", "13900000006").commit();
        app.getSharedPreferences("Gallanor", Context.MODE_PRIVATE).edit().putString("GALLANOR_TOKEN", a.token)
                .putString("GALLANOR_ID", a.id).putString("UNION_ID", a.unionid).commit();
        // One 600 x 800 red photo in DCIM/Camera is registered as the media store's content before
        // launch, so the album can list it.
        File dcim = tmp.newFolder("DCIM");
        redPhoto(new File(dcim, "Camera"), 600, 800);
        MediaStoreProvider.register(dcim);
        printer = XPrintPrinter.switchOn(tmp.newFolder("printer"));

        phone.launch();
        // Tapping waits until the app has found the printer, so the preview later has somewhere to
        // print.
        settleUntil(() -> !app.getPrinters().isEmpty());
        phone.tap("xp_home_idcard_menu_group");
        phone.tap("id_card_type_one");
        // The album screen fills album_containter asynchronously, so the wait also needs at least
        // one row of tiles.
        settleUntil(() -> phone.top() instanceof AlbumListActivity
                && ((ViewGroup) phone.top().findViewById(R.id.album_containter)).getChildCount() > 0);
        ((ViewGroup) ((ViewGroup) phone.top().findViewById(R.id.album_containter)).getChildAt(0)).getChildAt(1).performClick();
        settleUntil(() -> phone.top() instanceof PhotoListActivity);
        GridView grid = phone.top().findViewById(R.id.gv_album);
        // Robolectric never lays the GridView out, so populateItems creates its item views for
        // child 0 to exist.
        shadowOf(grid).populateItems();
        grid.getChildAt(0).findViewById(R.id.relative_item).performClick();
        settleUntil(() -> phone.top() instanceof ResizeIdCardPhotoActivity);
        // The resize screen's title shows the name of the size chosen with id_card_type_one.
        assertEquals("一寸", ((ResizeIdCardPhotoActivity) phone.top()).mTittle.getText().toString());

        phone.tap("resize_id_confirm");
        settleUntil(() -> phone.top() instanceof IdCardPreviewActivity);
        // The 600 x 800 photo cropped to that size must appear as two rows of two upright copies.
        assertArrayEquals(new int[]{2, 2, 0}, copies(sheet((IdCardPreviewActivity) phone.top())));
        phone.tap("tittle_bar_menu");
        // The title bar's menu sends the sheet; the wait ends when the printer has received one
        // page.
        settleUntil(() -> printer.received().size() == 1);
        Bitmap page = BitmapFactory.decodeFile(printer.received().get(0).getPath());
        // Only the pixel count is checked, so a 640 x 1024 page passes in either orientation.
        assertEquals(640 * 1024, page.getWidth() * page.getHeight());
        // The printed page keeps the preview's 2 x 2 upright layout, and the print adds one
        // history record.
        assertArrayEquals(new int[]{2, 2, 0}, copies(page));
        assertEquals(1, PrintPhotoList.getPrintedPhotoRecords().size());
    }

    @Test
    public void eachSizeTakesTheLayoutThatFitsMostCopies() throws Exception {
        // One 300 x 400 photo is reused for every size; only SIZE_TYPE changes between previews.
        String photo = redPhoto(tmp.newFolder(), 300, 400);
        // on the 54 x 86 mm card: 35x49 mm fits 2 turned, 51x51 mm 1, 22x32 mm 2 x 2 upright
        int[][] expected = {{2, 1, 1}, {1, 1, 0}, {2, 2, 0}};
        ID_CARD_TYPE[] types = {ID_CARD_TYPE.TWO, ID_CARD_TYPE.US, ID_CARD_TYPE.SMALL_ONE};
        for (int i = 0; i < types.length; i++) {
            Intent intent = new Intent(app, IdCardPreviewActivity.class).putExtra("FILE_PATH", photo).putExtra("SIZE_TYPE", types[i]);
            IdCardPreviewActivity preview = Robolectric.buildActivity(IdCardPreviewActivity.class, intent).setup().visible().get();
            // Idling the main looper runs the work the preview posted, so the sheet is drawn
            // before it is scanned.
            ShadowLooper.idleMainLooper();
            // The size name labels the failing case in the assertion message.
            assertArrayEquals(types[i].name(), expected[i], copies(sheet(preview)));
        }
    }

    @Test
    public void closingTheEarlierPreviewLeavesThePhotoOfTheReopenedOne() throws Exception {
        Intent intent = new Intent(app, IdCardPreviewActivity.class).putExtra("FILE_PATH", redPhoto(tmp.newFolder(), 300, 400))
                .putExtra("SIZE_TYPE", ID_CARD_TYPE.SMALL_ONE);
        // earlier is fully set up, while reopened is only created from the same intent.
        ActivityController<IdCardPreviewActivity> earlier = Robolectric.buildActivity(IdCardPreviewActivity.class, intent).setup();
        ActivityController<IdCardPreviewActivity> reopened = Robolectric.buildActivity(IdCardPreviewActivity.class, intent).create();
        // earlier is destroyed between reopened's create and start, so whatever the earlier screen
        // releases on destroy happens while the reopened one is half-built.
        earlier.pause().stop().destroy();
        IdCardPreviewActivity preview = reopened.start().resume().visible().get();
        ShadowLooper.idleMainLooper();
        // The reopened preview must still show the SMALL_ONE layout, two rows of two upright
        // copies.
        assertArrayEquals(new int[]{2, 2, 0}, copies(sheet(preview)));
    }
}
