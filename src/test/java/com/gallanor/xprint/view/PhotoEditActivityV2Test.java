/*
 * Robolectric tests of PhotoEditActivityV2, started with a photo path and a FUNCTION_PATH value:
 * 100 is what the preview's adjust entry sends, and the tests use 200 for filters and 300 for
 * orientation. Each test builds a 1000 x 600 photo, red on the left and blue on the right, opens
 * the editor and clicks a control. It then taps done and reads the edited file from the result
 * intent's edit_photo_file_path. Colour checks use loose thresholds so JPEG compression does not
 * matter, and the main looper is idled after each step so posted work finishes first.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;

import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.ucrop.util.FastBitmapDrawable;
import com.gallanor.xprint.widget.ucrop.view.UCropView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo editor opened from the print preview's adjust, orientation and filter entries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditActivityV2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A 1000 x 600 photo, red on the left half and blue on the right. */
    private String photo() throws Exception {
        Bitmap b = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLUE);
        Paint p = new Paint();
        p.setColor(Color.RED);
        // Red covers x 0 to 500 over the full height, so the colour boundary lies on the vertical
        // centre line.
        c.drawRect(0, 0, 500, 600, p);
        // TemporaryFolder.newFile fails if the name already exists, so photo() can be called only
        // once per test.
        File f = tmp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f.getPath();
    }

    /**
     * A JPEG-compressed red or blue pixel still passes these thresholds, while a pixel mixing both
     * fails.
     */
    private static boolean reddish(int c) {
        return Color.red(c) > 150 && Color.blue(c) < 100;
    }

    private static boolean bluish(int c) {
        return Color.blue(c) > 150 && Color.red(c) < 100;
    }

    /**
     * Clicks the view, then idles the main looper so the handler's posted work finishes before the
     * next assertion.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * setup runs create, start, post-create, resume and visible; the extra idle lets the work the
     * editor posts while loading run.
     */
    private static PhotoEditActivityV2 editor(Intent intent) {
        PhotoEditActivityV2 editor = Robolectric.buildActivity(PhotoEditActivityV2.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    /** Taps 完成 and returns the edited file the editor hands back. */
    private static Intent done(PhotoEditActivityV2 editor) {
        // A successful finish is RESULT_OK with the activity finishing; the returned intent
        // carries the edited file path.
        click(editor, R.id.photo_clip_ok_btn);
        ShadowActivity shadow = shadowOf(editor);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(editor.isFinishing());
        return shadow.getResultIntent();
    }

    /**
     * Wraps a fresh photo() in an editor intent; because photo() uses a fixed file name, call this
     * once per test.
     */
    private Intent editIntent(int functionPath) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), PhotoEditActivityV2.class)
                .putExtra("PHOTO_FILE_PATH", photo()).putExtra("FUNCTION_PATH", functionPath);
    }

    @Test
    public void aPhotoThatCannotBeReadEndsTheFilterEditorWithAnError() throws Exception {
        // The file holds text bytes instead of an image, so decoding it fails.
        File broken = tmp.newFile("broken.jpg");
        java.nio.file.Files.write(broken.toPath(), "not a photo".getBytes());
        PhotoEditActivityV2 editor = editor(new Intent(RuntimeEnvironment.getApplication(), PhotoEditActivityV2.class)
                .putExtra("PHOTO_FILE_PATH", broken.getPath()).putExtra("FUNCTION_PATH", 200));
        // With FUNCTION_PATH 200, the unreadable photo makes the editor finish at once with result
        // code 96.
        assertTrue(editor.isFinishing());
        assertEquals(96, shadowOf(editor).getResultCode());
    }

    @Test
    public void rotatedPhotoComesBackToThePreviewTurned() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class)
                .putExtra("PHOTO_FILE_PATH", photo());
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, start).setup().get();
        ShadowLooper.idleMainLooper();
        // Clicking relative_tiaozheng makes the preview start the editor for a result with
        // FUNCTION_PATH 100; that recorded intent is reused to build the editor.
        click(preview, R.id.relative_tiaozheng);
        ShadowActivity.IntentForResult edit = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(100, edit.intent.getIntExtra("FUNCTION_PATH", 0));

        PhotoEditActivityV2 editor = editor(edit.intent);
        // photo_edit_rotate_group turns the photo once before done is tapped.
        click(editor, R.id.photo_edit_rotate_group);
        Intent result = done(editor);

        // The editor's result is fed back to the preview for the same request, and the looper is
        // idled so the preview reloads its image.
        shadowOf(preview).receiveResult(edit.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        UCropView crop = (UCropView) preview.findViewById(R.id.printer_preview_img);
        // The shown bitmap comes from the crop view's image view, whose drawable must be a
        // FastBitmapDrawable.
        Bitmap shown = ((FastBitmapDrawable) crop.getCropImageView().getDrawable()).getBitmap();
        // turned a quarter to the left: the left (red) half is now at the bottom, the frame stays 16:10
        assertEquals(1.6, shown.getWidth() / (double) shown.getHeight(), 0.02);
        // Samples the centre column at one tenth and nine tenths of the height, away from the
        // colour boundary at mid-height.
        assertTrue(bluish(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 10)));
        assertTrue(reddish(shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 9 / 10)));
    }

    @Test
    public void orientationPortraitCropsALandscapePhotoUpright() throws Exception {
        // Portrait on a 1000 x 600 photo must produce a file whose height is 1.6 times its width,
        // within 0.02.
        PhotoEditActivityV2 editor = editor(editIntent(300));
        click(editor, R.id.photo_edit_portrait_group);
        Bitmap edited = BitmapFactory.decodeFile(done(editor).getStringExtra("edit_photo_file_path"));
        assertEquals(1.6, edited.getHeight() / (double) edited.getWidth(), 0.02);
    }

    @Test
    public void chosenFilterIsSavedAtTheOriginalSize() throws Exception {
        PhotoEditActivityV2 editor = editor(editIntent(200));
        RecyclerView strip = (RecyclerView) editor.findViewById(R.id.edit_filter_recyclerview);
        FilterAdapter adapter = (FilterAdapter) strip.getAdapter();
        assertEquals(9, adapter.getItemCount());
        // RecyclerView creates view holders only during layout, so it is measured and laid out
        // 2000 px wide before findViewHolderForAdapterPosition looks up position 2.
        strip.measure(0, 0);
        strip.layout(0, 0, 2000, 300);
        RecyclerView.ViewHolder second = strip.findViewHolderForAdapterPosition(2);
        // Clicking that item's image makes it the adapter's selected position.
        second.itemView.findViewById(R.id.item_filter_img).performClick();
        assertEquals(2, adapter.getSelectPosition());

        // The filtered file keeps the input's 1000 x 600 size.
        Bitmap edited = BitmapFactory.decodeFile(done(editor).getStringExtra("edit_photo_file_path"));
        assertEquals(1000, edited.getWidth());
        assertEquals(600, edited.getHeight());
    }
}
