// Stand-in for ExoPlayer 2.x's SimpleExoPlayer: hands playback on to android.media.MediaPlayer.
// Like ExoPlayer (playWhenReady false), prepare loads the media and shows the frame at the seek
// position without starting playback; load errors are logged, not thrown.
package com.google.android.exoplayer2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * Drives one MediaPlayer: prepare loads the Uri asynchronously, and a seek made before it is ready
 * is kept and applied once it is.
 */
public class SimpleExoPlayer {
    private static final String TAG = "SimpleExoPlayer";
    private final Context context;
    private final MediaPlayer player = new MediaPlayer();
    private TextureView textureView;
    private Surface surface;
    private boolean prepared;
    private long pendingPositionMs;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    /** The video part of the player is the player itself here. */
    public SimpleExoPlayer getVideoComponent() {
        return this;
    }

    public void setVideoTextureView(TextureView textureView) {
        this.textureView = textureView;
        attachSurface();
    }

    private void attachSurface() {
        // A texture not yet available attaches nothing until a later call, while ExoPlayer waits
        // for it by listener.
        SurfaceTexture texture = textureView == null ? null : textureView.getSurfaceTexture();
        if (surface == null && texture != null) {
            surface = new Surface(texture);
            player.setSurface(surface);
        }
    }

    public void seekTo(long positionMs) {
        pendingPositionMs = positionMs;
        if (prepared) {
            player.seekTo((int) positionMs);
        }
    }

    public void prepare(MediaSource mediaSource) {
        attachSurface();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.seekTo((int) pendingPositionMs);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "playback error " + what + "/" + extra);
                return true;
            }
        });
        try {
            player.setDataSource(context, mediaSource.getUri());
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot load " + mediaSource.getUri(), e);
        }
    }

    public void release() {
        prepared = false;
        player.release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
