package com.gallanor.xprint.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.gallanor.xprint.PhoneProcess;
import com.gallanor.xprint.R;
import com.gallanor.xprint.Start;
import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.host.ArCloud;
import com.gallanor.xprint.host.CoreRoutes;
import com.gallanor.xprint.host.MediaFramework;
import com.gallanor.xprint.host.MediaStoreProvider;
import com.gallanor.xprint.host.XPrintPrinter;
import com.gallanor.xprint.utils.ItemPhotoList;
import com.gallanor.xprint.widget.MessageDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The AR video print (pick a video, clip it, pick a frame, upload the AR effect and video, print) and its rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArVideoPrintTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Held as the app's own application type, because the first test asks it for its list of
     * printers.
     */
    private CinnamonApplication app;
    private File media;
    /**
     * Only the first test switches a printer on, so this stays null in the others.
     */
    private XPrintPrinter printer;

    @Before
    public void setUp() throws Exception {
        app = (CinnamonApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // The server accepts this id and token; the uploaded effect's user is later expected to be
        // "8".
        AppServer.Account a = new AppServer.Account();
        a.id = "8";
        a.token = "t8";
        AppServer.start().sessions.put(a.token, a);
        // The stored id and token match the account above, so the app's requests carry a session
        // the server accepts; the four GLIDE_* flags are set before any screen opens.
        app.getSharedPreferences("Gallanor", Context.MODE_PRIVATE).edit().putString("GALLANOR_ID", a.id)
                .putString("GALLANOR_TOKEN", a.token).putBoolean("GLIDE_VIDEO_LIST", true)
                .putBoolean("GLIDE_VIDEO_CLIP", true).putBoolean("GLIDE_VIDEO_POPUPWINDOW", true)
                .putBoolean("GLIDE_FRAME_SELECT", true).commit();
        // The first test expects the uploaded effect's collection to be this "c8".
        app.getSharedPreferences("HISCENE_SP", Context.MODE_PRIVATE).edit().putString("SELCTED_COLLECTION_ID", "c8").commit();
        app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putInt("HISCENE_SP_FLAG", 1).commit();
        media = tmp.newFolder("DCIM");
    }

    @After
    public void tearDown() throws Exception {
        // Needed because only the first test creates a printer.
        if (printer != null) {
            printer.switchOff();
        }
        PhoneProcess.end();
        AppServer.stop();
    }

    /**
     * Loops until done is true or PATIENCE_MS runs out. Each round idles the main looper so posted
     * UI work runs, then sleeps 10 ms so background threads can progress. The final check makes a
     * timeout fail with "timed out" instead of returning quietly.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + PhoneProcess.PATIENCE_MS; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    /** A 320x240 test video of that many seconds, made by ffmpeg in the phone's gallery. */
    private File galleryVideo(String name, int seconds) throws Exception {
        File video = new File(media, name);
        // The lavfi testsrc source at 25 fps gives seconds × 25 frames, e.g. 125 frames for 5 s.
        // ffmpeg must be on the PATH, or start() throws.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=320x240:rate=25", "-pix_fmt", "yuv420p", video.getPath()).start();
        // A non-zero exit code means no usable video was written, so the test stops here.
        assertEquals(0, p.waitFor());
        // Registers the file so the app's media queries can find it.
        MediaFramework.register(app, video);
        return video;
    }

    /** Prints the photo as the frame of the video on the preview; returns the message shown, if any. */
    private String printArPhoto(File photo, File video) throws Exception {
        // Both the uncompressed and compressed video extras point at the same file.
        Intent intent = new Intent(app, PhotoPreviewActivity.class).putExtra("PHOTO_FILE_PATH", photo.getPath())
                .putExtra("UNCOMPRESSED_VIDEO_FILE_PATH", video.getPath()).putExtra("COMPRESSED_VIDEO_FILE_PATH", video.getPath());
        final PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes one queued start, so the peeks below see only what the print tap
        // starts.
        while (shadowOf(preview).getNextStartedActivity() != null) {
            // started earlier by other screens
        }
        preview.findViewById(R.id.tittle_bar_menu).performClick();
        // Ends either when a screen is started (the print went ahead) or when a MessageDialog is
        // showing; && binds tighter than ||.
        waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        if (shadowOf(preview).peekNextStartedActivity() != null) {
            return null;
        }
        // Returns the dialog's message text for the caller to compare.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    @Test
    @Config(shadows = MediaFramework.ShadowVideoTexture.class)
    public void clipAVideoPickAFrameUploadAndPrint() throws Exception {
        File video = galleryVideo("party.mp4", 5);
        final Start phone = new Start(false);
        printer = XPrintPrinter.switchOn(tmp.newFolder("printer"));
        // The server's latest-app answer is set before launch.
        CoreRoutes.routes.latestApp.put("new_version", "1.1.30");
        MediaStoreProvider.register(media);
        phone.launch();
        // Settles the phone until the app lists a printer, so the print later in the flow has
        // somewhere to go.
        waitFor(() -> { phone.settle(); return !app.getPrinters().isEmpty(); });
        phone.tap("xp_home_ar_menu_group");

        final VideoListActivityV2 list = (VideoListActivityV2) phone.top();
        // Waits for the adapter to hold two items; the click below uses position 1.
        waitFor(() -> list.mRecyclerView.getAdapter().getItemCount() == 2);
        // Lays the list out by hand at 1080x1920, so view holders exist and position 1 can be
        // found.
        list.mRecyclerView.measure(0, 0);
        list.mRecyclerView.layout(0, 0, 1080, 1920);
        list.mRecyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.video_thumb_item_img).performClick();
        phone.settle();
        final RecyclerView frames = phone.top().findViewById(R.id.edit_video_recycler_view);
        // The clip screen is ready only once its frame strip has items.
        waitFor(() -> frames.getAdapter() != null && frames.getAdapter().getItemCount() > 0);
        phone.tap("tittle_bar_menu");
        // Picks the frame source in the popup, which leads to the frame selection screen.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.choose_photo_src_frame_group).performClick();
        waitFor(() -> { phone.settle(); return phone.top() instanceof FrameSelectActivityV2; });
        phone.tap("tittle_bar_menu");
        // Kept so its intent's photo and clipped-video paths can be reused for the refusal checks.
        PhotoPreviewActivity preview = (PhotoPreviewActivity) phone.top();
        phone.tap("tittle_bar_menu");
        waitFor(() -> { phone.settle(); return phone.top() instanceof PrintStatusActivity; });

        // The effect the upload just created in the cloud store.
        final ArCloud.Effect effect = ArCloud.current.effects.values().iterator().next();
        assertEquals("c8", effect.cid);
        assertTrue(effect.video.length > 0);
        // One upload leads to exactly one received print.
        waitFor(() -> printer.received().size() == 1);

        // the cloud's refusals end in the app's messages
        File frame = new File(preview.getIntent().getStringExtra("PHOTO_FILE_PATH"));
        File clipped = new File(preview.getIntent().getStringExtra("COMPRESSED_VIDEO_FILE_PATH"));
        // Printing the same frame again ends in a message dialog, not in a new print.
        assertEquals("图片已存在，请选择其他视频截图", printArPhoto(frame, clipped));
        // Fills the cloud with placeholder effects for user "8" in "c8" up to EFFECT_LIMIT. Each
        // id, photoId and md5 is "e" plus the current size, so every entry is distinct.
        while (ArCloud.current.effects.size() < ArCloud.EFFECT_LIMIT) {
            ArCloud.Effect e = new ArCloud.Effect();
            e.id = e.photoId = e.photoMd5 = "e" + ArCloud.current.effects.size();
            e.user = "8";
            e.cid = "c8";
            e.photo = new byte[1];
            ArCloud.current.effects.put(e.id, e);
        }
        // A new all-blue picture is not a repeat of the printed frame, so its refusal below comes
        // from the count limit.
        Bitmap blue = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        File other = new File(media, "blue.jpg");
        try (FileOutputStream out = new FileOutputStream(other)) {
            blue.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertEquals("你上传的图片已经超过数量限制", printArPhoto(other, clipped));

        // The printed history's player gets the URL the AR cloud serves the uploaded video at and plays the
        // 5 s clip to its end; deleting the printed AR photo removes its photo and video from the cloud
        PrintedImageListActivity printed = Robolectric.buildActivity(PrintedImageListActivity.class,
                new Intent(app, PrintedImageListActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the thumbnail queues the preview screen, which is built from that queued intent.
        printed.findViewById(R.id.video_thumb_item_img).performClick();
        PrintedImagePreviewActivity history = Robolectric.buildActivity(PrintedImagePreviewActivity.class,
                shadowOf(printed).getNextStartedActivity()).setup().get();
        history.findViewById(R.id.edit_video_play).performClick();
        String url = shadowOf((VideoView) history.findViewById(R.id.printed_video)).getVideoPath();
        // The URL the player is given serves the same bytes as the uploaded video.
        assertArrayEquals(effect.video, AppServer.readAll(new URL(url).openStream()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The 5 s clip shows "05" as its end time.
        assertEquals("05", ((TextView) history.findViewById(R.id.tv_end_time)).getText().toString());
        // Advancing the main clock 5 s plays the clip to its end, after which the photo is shown
        // and the video hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, history.findViewById(R.id.iv_photo).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.printed_video).getVisibility());
        history.findViewById(R.id.relative_delete).performClick();
        // Confirming the delete dialog must remove the effect from the cloud store.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> !ArCloud.current.effects.containsKey(effect.id));
    }

    @Test
    public void aPrintedVideoTheServerDoesNotHoldEndsInTheAppsMessage() throws Exception {
        // An AR record whose video URL points under the AR resource base at a file the server does
        // not hold.
        ItemPhotoList record = new ItemPhotoList();
        record.type = "ar";
        record.photoUrl = tmp.newFile("ar.jpg").getPath();
        record.videoUrl = app.getString(R.string.ar_resource_url) + "video/c8/gone.mp4";
        PrintedImagePreviewActivity history = Robolectric.buildActivity(PrintedImagePreviewActivity.class,
                new Intent(app, PrintedImagePreviewActivity.class).putExtra(PrintedImagePreviewActivity.PRINTIMAGEOBJECT, record)).setup().get();
        history.findViewById(R.id.edit_video_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Playback fails without a dialog left showing; the failure shows only as the toast
        // checked below.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        assertEquals("网络文件错误", toast.getText().toString());
    }

    @Test
    public void aVideoFfmpegCannotReadEndsInTheAppsMessage() throws Exception {
        File broken = new File(media, "broken.mp4");
        // Text bytes under a video name, so ffmpeg cannot parse the file.
        java.nio.file.Files.write(broken.toPath(), "not a video".getBytes());
        Intent intent = new Intent(app, VideoClipActivity.class).putExtra(VideoClipActivity.BUNDLE_EXTRA_FILE_PATH, broken.getPath());
        VideoClipActivity clip = Robolectric.buildActivity(VideoClipActivity.class, intent).setup().get();
        // The clip screen finishes during setup and shows the toast instead.
        assertTrue(clip.isFinishing());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        assertEquals("视频文件不能解析", toast.getText().toString());
    }

    @Test
    public void aPortraitVideoStoredTurnedBy270GoesOnAsPortraitWithAnAlbumPhoto() throws Exception {
        // The 2 s video is stored 320x240 landscape; the metadata below marks it rotated by 270.
        File video = galleryVideo("selfie.mp4", 2);
        // the phone was held the other way up: stored landscape, shown portrait
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "270");
        Intent intent = new Intent(app, VideoClipActivity.class).putExtra(VideoClipActivity.BUNDLE_EXTRA_FILE_PATH, video.getPath());
        final VideoClipActivity clip = Robolectric.buildActivity(VideoClipActivity.class, intent).setup().get();
        clip.findViewById(R.id.tittle_bar_menu).performClick();
        // Picks the album source; the album's answer is then fed back as a result holding a photo
        // path.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.choose_photo_src_album_group).performClick();
        Intent album = shadowOf(clip).getNextStartedActivity();
        shadowOf(clip).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("PHOTO_FILE_PATH", tmp.newFile("p.jpg").getPath()));
        waitFor(() -> shadowOf(clip).peekNextStartedActivity() != null);
        Intent next = shadowOf(clip).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), next.getComponent().getClassName());
        // Despite the landscape frames, the rotation makes the app send the video on as portrait.
        assertTrue(next.getBooleanExtra("IS_PORTRAIT_VIDEO", false));
    }

    @Test
    public void aRangeBetweenWholeSecondsIsClippedAtItsEnds() throws Exception {
        File video = galleryVideo("walk.mp4", 5);
        Intent intent = new Intent(app, VideoClipActivity.class).putExtra(VideoClipActivity.BUNDLE_EXTRA_FILE_PATH, video.getPath());
        final VideoClipActivity clip = Robolectric.buildActivity(VideoClipActivity.class, intent).setup().get();
        final RecyclerView frames = clip.findViewById(R.id.edit_video_recycler_view);
        waitFor(() -> frames.getAdapter() != null && frames.getAdapter().getItemCount() > 0);
        // the left end of the range is dragged a little to the right
        View bar = clip.findViewById(R.id.edit_video_seekbar);
        // x is the centre of the left handle: its left margin plus half its width, with integer
        // division.
        float x = clip.getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_margin_left)
                + clip.getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_width) / 2;
        // Down, a 30 px move right, then up: the left handle is dragged so the range starts after
        // zero.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 30, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 30, 10, 0));
        clip.findViewById(R.id.tittle_bar_menu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.choose_photo_src_frame_group).performClick();
        waitFor(() -> shadowOf(clip).peekNextStartedActivity() != null);

        Intent next = shadowOf(clip).getNextStartedActivity();
        long start = next.getLongExtra("START_FRAME_POSITION", -1);
        long end = next.getLongExtra("END_FRAME_POSITION", -1);
        // A remainder above zero shows that the start was not rounded to a whole second.
        assertTrue(start + " ms", start % 1000 > 0);
        // ffprobe measures the clipped file. It must last end − start within 0.1 s; e.g. start
        // 1200 and end 5000 need about 3.8 s.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                next.getStringExtra("COMPRESSED_VIDEO_FILE_PATH")).start();
        double seconds = Double.parseDouble(new String(AppServer.readAll(p.getInputStream()), "UTF-8").trim());
        assertEquals((end - start) / 1000.0, seconds, 0.1);
    }

    @Test
    public void clipTimesAreWholeSecondsWithHoursOnlyWhenThereAreAny() {
        // Milliseconds are cut to whole seconds: 999 gives 00:00 and 75500 gives 75 s, shown as
        // 01:15. 3725000 is 1 h 2 min 5 s, so an unpadded hour field appears only when hours are
        // non-zero.
        assertEquals("00:00", VideoClipActivity.stringForTime(999));
        assertEquals("01:15", VideoClipActivity.stringForTime(75500));
        assertEquals("59:59", VideoClipActivity.stringForTime(3599999));
        assertEquals("1:02:05", VideoClipActivity.stringForTime(3725000));
    }
}
