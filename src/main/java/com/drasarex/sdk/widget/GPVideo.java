package com.drasarex.sdk.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.drasarex.sdk.core.Game;
import com.drasarex.sdk.data.Item;
import com.drasarex.sdk.utils.LogUtil;

import java.io.IOException;

/**
 * The video at the item's content URL, played by the shared MediaPlayer into an external texture
 * that the engine draws as a video label. It loops when the item says so.
 */
public class GPVideo extends GPWidget {
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int textureId;
    private final float[] affine = new float[16];

    public GPVideo(Item item, Context context) {
        super(item);
    }

    @Override
    protected boolean load() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        textureId = tex[0];
        surfaceTexture = new SurfaceTexture(textureId);
        surface = new Surface(surfaceTexture);
        Game.Instance().addVideoLabel(mId);
        MediaPlayer player = SingletonMedia.Instance().getMediaPlayer();
        try {
            player.reset();
            player.setSurface(surface);
            player.setDataSource(SingletonProxy.getInstance().getProxyUrl(arItem.getContent()));
            player.setLooping(arItem.isLoopPlay());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            LogUtil.Loge("video " + arItem.getContent() + ": " + e);
        }
        return true;
    }

    @Override
    public void draw() {
        super.draw();
        if (surfaceTexture == null) return;
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(affine);
        Game.Instance().loadVideoToLabel(mId, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, 0, false, affine);
    }

    public void play() {
        SingletonMedia.Instance().getMediaPlayer().start();
    }

    public void pause() {
        SingletonMedia.Instance().getMediaPlayer().pause();
    }

    public void stop() {
        SingletonMedia.Instance().getMediaPlayer().stop();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (surface != null) surface.release();
        if (surfaceTexture != null) surfaceTexture.release();
        if (textureId != 0) GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        surface = null;
        surfaceTexture = null;
        textureId = 0;
    }
}
