/*
 * Uploads NV21 camera frames into two OpenGL textures and registers them with Game as camera label
 * 2. One is a one-byte luminance texture for the Y plane; the other is a half-size luminance-alpha
 * texture for the interleaved chroma plane. setNV21Data stores the newest frame under frameLock
 * and sizes the staging buffer from the first frame. draw does nothing until a frame has arrived,
 * then creates both textures once and afterwards refreshes them with glTexSubImage2D. Each upload
 * copies the frame into frameRenderBuffer under the lock before touching GL.
 */
package com.drasarex.sdk.camera;

import android.opengl.GLES20;

import com.drasarex.sdk.Constants;
import com.drasarex.sdk.core.Game;
import com.drasarex.sdk.utils.OpenglUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class GPNV21Renderer extends SourceRenderer {

    private int cameraTextureYID = 0;
    private int cameraTextureUVID = 0;

    private byte[] nv21Data;
    public ByteBuffer frameRenderBuffer = null;
    /**
     * Width/2 × height/2 of the first frame; the buffer holds six times this, which is the full
     * NV21 frame size.
     */
    private int bwSize;
    private boolean bufferInit = false;
    private boolean isReady = false;
    /**
     * Guards nv21Data and the copy into frameRenderBuffer, so setNV21Data cannot swap the frame
     * while an upload is copying it.
     */
    public ReentrantLock frameLock = new ReentrantLock();

    GPNV21Renderer() {

    }

    /**
     * 初始化纹理
     */
    private void initializeTexture() {
        // allocate and bind a texture to reference the preview frames
        int[] texIDs = new int[2];

        frameLock.lock();
        ((Buffer) frameRenderBuffer).position(0);
        // A frame larger than the buffer is not copied, so the textures are built from whatever
        // the buffer already holds.
        if (nv21Data.length <= bwSize * 6) {
            frameRenderBuffer.put(nv21Data);
        }
        ((Buffer) frameRenderBuffer).position(0);
        frameLock.unlock();

        //bind Y component as texture
        GLES20.glGenTextures(1, texIDs, 0);
        cameraTextureYID = texIDs[0];
        // The second id goes into slot 1, so texIDs keeps both texture names.
        GLES20.glGenTextures(1, texIDs, 1);
        cameraTextureUVID = texIDs[1];
        Game.Instance().bindTextureOutGame(GLES20.GL_TEXTURE_2D, cameraTextureYID);
        ((Buffer) frameRenderBuffer).position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, previewWidth, previewHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frameRenderBuffer);

        //bind UV component as texture
        Game.Instance().bindTextureOutGame(GLES20.GL_TEXTURE_2D, cameraTextureUVID);
        ((Buffer) frameRenderBuffer).position(4 * (previewWidth / 2) * (previewHeight / 2));
        // The offset 4 × (w/2) × (h/2) equals w × h for even sizes, so the chroma read begins
        // right after the Y plane. For 640×480 that is byte 307200, followed by 320×240 two-byte
        // texels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, previewWidth / 2, previewHeight / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, frameRenderBuffer);

        // set rendering width=previewWidth, height=previewHeight
        Game.Instance().addCameraLabel(2, previewWidth, previewHeight,
                cameraTextureYID, cameraTextureUVID);
        Game.Instance().switchCameraLabel(true);
        // Constants.SHOW_CAMERA_SCAN decides whether camera scanning starts switched on.
        if (Constants.SHOW_CAMERA_SCAN) {
            Game.Instance().switchCameraSanning(true);
        } else {
            Game.Instance().switchCameraSanning(false);
        }
    }

    @Override
    public void updateCameraLabel() {
        Game.Instance().updateCameraLabel(previewWidth, previewHeight, cameraTextureYID, cameraTextureUVID);
    }

    /**
     * create render buffer
     *
     * @param bwSize
     */
    private void initFrameRenderBuffer(int bwSize) {
        // Example: a 640×480 frame gives bwSize 76800 and a 460800-byte buffer, matching 640 × 480
        // × 1.5.
        frameRenderBuffer = OpenglUtil.makeByteBuffer(bwSize * 6);
        this.bwSize = bwSize;
        bufferInit = true;
    }

    @Override
    public void setNV21Data(byte[] nv21Data, int width, int height) {
        frameLock.lock();
        this.nv21Data = nv21Data;
        // Only the first frame sizes the buffer; later frames of another size reuse it.
        if (!bufferInit) {
            initFrameRenderBuffer(width / 2 * (height / 2));
        }
        isReady = true;
        frameLock.unlock();
    }


    public void putRenderBuffer() {
        frameLock.lock();
        ((Buffer) frameRenderBuffer).position(0);
        if (nv21Data.length <= bwSize * 6) {
            frameRenderBuffer.put(nv21Data);
        }
        ((Buffer) frameRenderBuffer).position(0);
        frameLock.unlock();

        //bind Y component as texture
        Game.Instance().bindTextureOutGame(GLES20.GL_TEXTURE_2D, cameraTextureYID);
        ((Buffer) frameRenderBuffer).position(0);
        // Replaces texel data in the existing textures instead of reallocating them.
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, previewWidth, previewHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frameRenderBuffer);

        //bind UV component as texture
        Game.Instance().bindTextureOutGame(GLES20.GL_TEXTURE_2D, cameraTextureUVID);
        ((Buffer) frameRenderBuffer).position(4 * (previewWidth / 2) * (previewHeight / 2));
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, previewWidth / 2, previewHeight / 2, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, frameRenderBuffer);

    }

    @Override
    public final void draw() {
        if (!isReady) {
            return;
        }
        if (!textureInit) {
            initializeTexture();
            textureInit = true;
        } else {
            // transfer buffer to texture
            putRenderBuffer();
        }
    }
}
