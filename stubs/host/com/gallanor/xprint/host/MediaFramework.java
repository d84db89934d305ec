package com.gallanor.xprint.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the phone's media framework for the given video files (Robolectric only shadows
 * it): MediaMetadataRetriever answers the size, rotation, length and bit rate that ffprobe reads
 * from each file, MediaPlayer knows each file's length, and a TextureView a MediaPlayer plays on
 * shows the frame at the player's position, decoded by ffmpeg (install {@link ShadowVideoTexture}
 * with @Config(shadows = ...)).
 */
public class MediaFramework {
    private static final Map<DataSource, File> sPlayable = new HashMap<>();
    private static MediaPlayer sLastPlayer;

    public static void register(Context context, File... videos) throws IOException {
        for (File video : videos) {
            Map<String, String> info = probe(video);
            String path = video.getAbsolutePath();
            long durationMs = Math.round(Double.parseDouble(info.get("duration")) * 1000);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, info.get("width"));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, info.get("height"));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                    info.containsKey("TAG:rotate") ? info.get("TAG:rotate") : "0");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, info.get("bit_rate"));
            for (DataSource source : new DataSource[]{DataSource.toDataSource(path),
                    DataSource.toDataSource(context, Uri.fromFile(video))}) {
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
                sPlayable.put(source, video);
            }
        }
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                sLastPlayer = player;
            }
        });
    }

    private static Map<String, String> probe(File video) throws IOException {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:stream_tags=rotate:format=duration,bit_rate", "-of", "default=nw=1",
                video.getAbsolutePath()).redirectErrorStream(true).start();
        Map<String, String> info = new HashMap<>();
        for (String line : read(p.getInputStream()).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                info.put(line.substring(0, eq), line.substring(eq + 1).trim());
            }
        }
        if (!info.containsKey("width") || !info.containsKey("duration")) {
            throw new IOException("ffprobe cannot read " + video);
        }
        return info;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The frame the last created MediaPlayer shows, or null when it plays none of the files. */
    static Bitmap currentFrame() {
        MediaPlayer player = sLastPlayer;
        if (player == null) {
            return null;
        }
        ShadowMediaPlayer shadow = org.robolectric.shadow.api.Shadow.extract(player);
        File video = shadow.getDataSource() == null ? null : sPlayable.get(shadow.getDataSource());
        if (video == null) {
            return null;
        }
        try {
            File frame = File.createTempFile("frame", ".png");
            int ms = shadow.getCurrentPositionRaw();
            Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-ss",
                    String.format(Locale.US, "%d.%03d", ms / 1000, ms % 1000), "-i", video.getAbsolutePath(),
                    "-frames:v", "1", frame.getAbsolutePath()).redirectErrorStream(true).start();
            read(p.getInputStream());
            Bitmap bitmap = p.waitFor() == 0 ? BitmapFactory.decodeFile(frame.getAbsolutePath()) : null;
            frame.delete();
            return bitmap;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    @Implements(TextureView.class)
    public static class ShadowVideoTexture extends ShadowView {
        @Implementation
        protected Bitmap getBitmap() {
            return currentFrame();
        }
    }
}
