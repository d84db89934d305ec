/*
 * load creates a GL texture, wraps it in a SurfaceTexture and a Surface, registers a video label
 * and starts playback into that surface. After that, each draw takes the newest frame and passes
 * the texture and its transform to the engine, and destroy releases all three. play, pause and
 * stop act on the shared MediaPlayer, not on this widget alone.
 */
package com.drasarex.sdk.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.drasarex.sdk.core.Game;
import com.drasarex.sdk.data.Item;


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
        SingletonMedia.Instance().play(arItem, surface);
        return true;
    }

    @Override
    public void draw() {
        super.draw();
        if (surfaceTexture == null) return;
        // updateTexImage must run on the thread that owns the GL context in which the texture was
        // created.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(affine);
        // The matrix from getTransformMatrix applies to the frame just taken and is passed along
        // with it.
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
        // Id 0 means there is no texture, so a second destroy deletes nothing.
        if (textureId != 0) GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        surface = null;
        surfaceTexture = null;
        textureId = 0;
    }
}
