package com.gallanor.xprint.view;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.gallanor.xprint.R;
import com.gallanor.xprint.host.XPrintPrinter;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: an ID photo from the size choice through the mask crop to the laid-out print page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdCardPhotoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CinnamonApplication app;
    private XPrintPrinter printer;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void grant() {
        app = (CinnamonApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void off() {
        if (printer != null) {
            printer.switchOff();
        }
        PrintPhotoList.clearRecord();
    }

    /** Runs the app until done, with the services it starts running as on a phone. */
    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                String name = s.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), s).create());
                }
                services.get(name).withIntent(s).startCommand(0, i);
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    private String redPhoto(int width, int height) throws Exception {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f.getPath();
    }

    /** Rows and columns of photo copies on a sheet, and whether a copy is wider than tall. */
    private static int[] copies(Bitmap sheet) {
        int rows = 0, cols = 0, runW = 0, runH = 0;
        for (int y = 0; y < sheet.getHeight(); y += 2) {
            int n = 0;
            for (int x = 0, start = -1; x < sheet.getWidth(); x++) {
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

    private static IdCardPreviewActivity preview(Intent intent) {
        IdCardPreviewActivity preview = Robolectric.buildActivity(IdCardPreviewActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return preview;
    }

    private static Bitmap sheet(IdCardPreviewActivity preview) {
        return ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.id_card_preview_img)).getDrawable()).getBitmap();
    }

    private Bitmap sheet(String photo, ID_CARD_TYPE type) {
        return sheet(preview(new Intent(app, IdCardPreviewActivity.class).putExtra("FILE_PATH", photo).putExtra("SIZE_TYPE", type)));
    }

    @Test
    public void chosenSizeIsCroppedAndLaidOutOnThePage() throws Exception {
        ChooseIDCardSizeActivity choose = Robolectric.buildActivity(ChooseIDCardSizeActivity.class).setup().get();
        choose.findViewById(R.id.id_card_type_one).performClick();
        ShadowActivity.IntentForResult album = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(AlbumListActivity.class.getName(), album.intent.getComponent().getClassName());
        assertEquals(ID_CARD_TYPE.ONE, album.intent.getSerializableExtra("id_card_type"));

        shadowOf(choose).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putExtra("PHOTO_FILE_PATH", redPhoto(600, 800)));
        Intent resizeIntent = shadowOf(choose).getNextStartedActivity();
        ResizeIdCardPhotoActivity resize = Robolectric.buildActivity(ResizeIdCardPhotoActivity.class, resizeIntent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("一寸", resize.mTittle.getText().toString());
        resize.findViewById(R.id.resize_id_confirm).performClick();
        ShadowLooper.idleMainLooper();

        Intent previewIntent = shadowOf(resize).getNextStartedActivity();
        assertEquals(ID_CARD_TYPE.ONE, previewIntent.getSerializableExtra("SIZE_TYPE"));
        IdCardPreviewActivity preview = preview(previewIntent);
        assertArrayEquals(new int[]{2, 2, 0}, copies(sheet(preview)));

        printer = XPrintPrinter.switchOn(tmp.newFolder("printer"));
        app.detectAllVailablePrinters(null, 0);
        waitFor(() -> !app.getPrinters().isEmpty());
        preview.findViewById(R.id.tittle_bar_menu).performClick();
        Intent print = shadowOf(preview).getNextStartedActivity();
        Robolectric.buildActivity(PrintStatusActivity.class, print).setup();
        waitFor(() -> printer.received().size() == 1);
        Bitmap page = BitmapFactory.decodeFile(printer.received().get(0).getPath());
        assertEquals(640 * 1024, page.getWidth() * page.getHeight());
        assertArrayEquals(new int[]{2, 2, 0}, copies(page));
        assertEquals(1, PrintPhotoList.getPrintedPhotoRecords().size());
    }

    @Test
    public void eachSizeTakesTheLayoutThatFitsMostCopies() throws Exception {
        String photo = redPhoto(300, 400);
        // 25x35 mm: 2 x 2 upright on the 54 x 86 mm card; 35x49 mm: 2 turned; 51x51 mm: 1; 22x32 mm: 2 x 2
        assertArrayEquals(new int[]{2, 1, 1}, copies(sheet(photo, ID_CARD_TYPE.TWO)));
        assertArrayEquals(new int[]{1, 1, 0}, copies(sheet(photo, ID_CARD_TYPE.US)));
        assertArrayEquals(new int[]{2, 2, 0}, copies(sheet(photo, ID_CARD_TYPE.SMALL_ONE)));
    }
}
