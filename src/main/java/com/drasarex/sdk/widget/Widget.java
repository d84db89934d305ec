/*
 * Abstract base for objects drawn in a 3D scene, each built from an Item's scale, rotation and
 * position. It keeps per-widget transform values, a copy of the parent model-view matrix and a
 * projection matrix shared by all widgets. getFinalMatrix combines them into one
 * model-view-projection matrix. Call setProjectMatrix and setParentMVMatirx before getFinalMatrix,
 * because both arrays are used there without checks. Subclasses implement draw and destroy, and
 * clicks are ignored by default.
 */
package com.drasarex.sdk.widget;

import android.opengl.Matrix;

import com.drasarex.sdk.data.Item;
import com.drasarex.sdk.listener.OnModelClickedListener;

/**
 * Widget的基类
 *
 */
public abstract class Widget implements OnModelClickedListener {
    /**
     * The id stays -1 until setMId is called.
     */
    int mId = -1;

    public void setMId(int mId) {
        this.mId = mId;
    }

    public int getMId() {
        return mId;
    }

    /**
     * This matrix is shared by every widget. It is stored by reference, unlike the parent matrix,
     * which is cloned.
     */
    protected static float[] projectMatrix;

    public static void setProjectMatrix(float[] projectMatrix) {
        Widget.projectMatrix = projectMatrix;
    }

    protected float[] parentMVMatirx;

    protected Item arItem;

    public Item getArItem() {
        return arItem;
    }

    public void setFitToDraw(boolean fitToDraw) {
        this.fitToDraw = fitToDraw;
    }

    public boolean fitToDraw() {
        return fitToDraw;
    }

    protected boolean fitToDraw = false;

    public void setParentMVMatirx(float[] matrix) {
        // The clone means that later changes to the caller's array do not affect this widget. A
        // null matrix throws.
        this.parentMVMatirx = matrix.clone();
    }

    /**
     * Width and height are used only for the uniform scale in getFinalMatrix.
     */
    protected float width = 1, height = 1;

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public Widget() {
    }

    /**
     * The transform is reset first, so the translate call that adds the Item's position ends up
     * setting it. Rotation angles are in degrees, as rotateM expects.
     */
    public Widget(Item arItem) {

        fitToDraw = false;

        scaleX = 1.0f;
        scaleY = 1.0f;
        scaleZ = 1.0f;
        rotateX = 0.0f;
        rotateY = 0.0f;
        rotateZ = 0.0f;
        translateX = 0.0f;
        translateY = 0.0f;
        translateZ = 0.0f;

        this.arItem = arItem;
        this.setScale(arItem.getScaleX(), arItem.getScaleY(), arItem.getScaleZ());
        this.setRotate(arItem.getRotationX(), arItem.getRotationY(), arItem.getRotationZ());
        this.translate(arItem.getPositionX(), arItem.getPositionY(), arItem.getPositionZ());
    }

    abstract public void draw();

    abstract public void destroy();

    @Override
    public void onModelClicked(int id) {

    }

    float scaleX, scaleY, scaleZ;
    float rotateX, rotateY, rotateZ;
    float translateX, translateY, translateZ;

    public void setScale(float scaleX, float scaleY,
                         float scaleZ) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    public void setTranslate(float translateX,
                             float translateY, float translateZ) {
        this.translateX = translateX;
        this.translateY = translateY;
        this.translateZ = translateZ;
    }

    public void setRotate(float rotateX, float rotateY,
                          float rotateZ) {
        this.rotateX = rotateX;
        this.rotateY = rotateY;
        this.rotateZ = rotateZ;
    }

    /**
     * scale and translate build on the current values, while the set methods replace them.
     */
    public void scale(float sx, float sy, float sz) {
        scaleX *= sx;
        scaleY *= sy;
        scaleZ *= sz;
    }

    public void translate(float tx, float ty, float tz) {
        translateX += tx;
        translateY += ty;
        translateZ += tz;
    }

    // 最终变换矩阵
    private float[] mMVPMatrix = new float[16];
    // 父矩阵与模型变换之积，每帧复用
    private final float[] mMVMatrix = new float[16];

    /**
     * The steps are post-multiplied. Each vertex is therefore rotated about Z, Y and X, then
     * scaled, translated, turned 90 degrees about X and scaled by adapt. After that come the
     * parent model-view matrix and the projection. Example: width 2000 and height 500 give adapt =
     * 2000 / 1000 = 2.0. The returned array is reused on every call, so callers that keep it must
     * copy it.
     */
    float[] getFinalMatrix() {
        Matrix.setIdentityM(mMVPMatrix, 0);
        float max = width > height ? width : height;
        float adapt = max * 1.0f / 1000.0f;
        Matrix.scaleM(mMVPMatrix, 0, adapt, adapt, adapt);

        Matrix.rotateM(mMVPMatrix, 0, 90, 1, 0, 0);

        Matrix.translateM(mMVPMatrix, 0, translateX, translateY,
                translateZ);
        Matrix.scaleM(mMVPMatrix, 0, scaleX, scaleY, scaleZ);
        Matrix.rotateM(mMVPMatrix, 0, rotateX, 1, 0, 0);
        Matrix.rotateM(mMVPMatrix, 0, rotateY, 0, 1, 0);
        Matrix.rotateM(mMVPMatrix, 0, rotateZ, 0, 0, 1);
        Matrix.multiplyMM(mMVMatrix, 0, this.parentMVMatirx, 0,
                mMVPMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, projectMatrix, 0, mMVMatrix, 0);
        return mMVPMatrix;
    }

}
