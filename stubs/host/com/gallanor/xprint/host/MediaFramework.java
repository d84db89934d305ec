package com.gallanor.xprint.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.TextureView;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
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
 * with @Config(shadows = ...)). A MediaPlayer given a network address or a readable file, or a
 * VideoView given a network address, reads it and plays the video it answers
 * ({@link ShadowNetworkPlayer}, {@link ShadowNetworkVideoView}: registered for every test in
 * robolectric.properties).
 */
public class MediaFramework {
    private static final Map<DataSource, File> sPlayable = new HashMap<>();
    private static MediaPlayer sLastPlayer;

    public static void register(Context context, File... videos) throws IOException {
        for (File video : videos) {
            Map<String, String> info = probe(video.getAbsolutePath());
            String path = video.getAbsolutePath();
            long durationMs = durationMs(info);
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

    /** What ffprobe reads from a file or a network address. */
    private static Map<String, String> probe(String video) throws IOException {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:stream_tags=rotate:format=duration,bit_rate", "-of", "default=nw=1",
                video).redirectErrorStream(true).start();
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

    /** The length in milliseconds that ffprobe read. */
    private static long durationMs(Map<String, String> info) {
        return Math.round(Double.parseDouble(info.get("duration")) * 1000);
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

    /**
     * A MediaPlayer given a network address or a readable file's path reads it as a phone's would
     * (ffprobe reads it): the video it answers is prepared with its length, plays and completes
     * at its end; an address that answers no video never prepares, and prepareAsync ends in
     * MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO (-1004). Other sources play as Robolectric's
     * ShadowMediaPlayer plays them.
     */
    @Implements(MediaPlayer.class)
    public static class ShadowNetworkPlayer extends ShadowMediaPlayer {
        private boolean unreadable;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            unreadable = false;
            if (path.matches("https?://.*") || new File(path).canRead()) {
                try {
                    addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) durationMs(probe(path)), 0));
                } catch (IOException e) {
                    unreadable = true;
                    addMediaInfo(DataSource.toDataSource(path), new MediaInfo(0, -1));
                }
            }
            super.setDataSource(path);
        }

        @Implementation
        protected void prepareAsync() {
            super.prepareAsync();
            if (unreadable) {
                postEvent((player, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
            }
        }
    }

    /**
     * A VideoView given a network address plays it as a phone's does, through a MediaPlayer (so
     * {@link ShadowNetworkPlayer}) whose prepared, completion and error listeners are the view's:
     * once prepared it starts if the view was started, and its length and position are the
     * view's. Other paths are kept as Robolectric's ShadowVideoView keeps them.
     */
    @Implements(VideoView.class)
    public static class ShadowNetworkVideoView extends ShadowVideoView {
        private MediaPlayer player;

        @Implementation
        protected void setVideoPath(String path) {
            super.setVideoPath(path);
            if (player != null) {
                player.release();
            }
            player = path.matches("https?://.*") ? new MediaPlayer() : null;
            if (player == null) {
                return;
            }
            player.setOnPreparedListener(mp -> {
                getOnPreparedListener().onPrepared(mp);
                if (getCurrentVideoState() == START) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(mp -> getOnCompletionListener().onCompletion(mp));
            player.setOnErrorListener((mp, what, extra) -> getOnErrorListener().onError(mp, what, extra));
            try {
                player.setDataSource(path);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            player.prepareAsync();
        }

        @Implementation
        protected int getDuration() {
            return player != null ? player.getDuration() : super.getDuration();
        }

        @Implementation
        protected int getCurrentPosition() {
            return player != null ? player.getCurrentPosition() : super.getCurrentPosition();
        }

        /** The player playing the network address, or null for none. */
        public MediaPlayer getPlayer() {
            return player;
        }
    }
}
