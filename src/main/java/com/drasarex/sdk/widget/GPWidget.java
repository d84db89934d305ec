package com.drasarex.sdk.widget;

import android.opengl.Matrix;

import com.drasarex.sdk.core.Game;
import com.drasarex.sdk.data.Item;
import com.drasarex.sdk.listener.ListenerManager;

/**
 * A widget drawn by the native game engine as a label or model with the widget's id. Its content
 * is handed to the engine on the first draw, on the GL thread; each draw then sets its pose.
 */
public abstract class GPWidget extends Widget {
    private static int nextId = 0;
    private boolean loaded = false;

    public GPWidget(Item item) {
        super(item);
        setMId(nextId++);
    }

    /**
     * Sizes the widget to a target of w x h; the engine gets the matching scale, the larger side
     * over 1000 as in getFinalMatrix.
     */
    public void initModelTransform(float w, float h) {
        setWidth(w);
        setHeight(h);
        float[] transform = new float[16];
        float scale = Math.max(w, h) / 1000.0f;
        Matrix.setIdentityM(transform, 0);
        Matrix.scaleM(transform, 0, scale, scale, scale);
        Game.Instance().initModelTransform(mId, transform);
    }

    /**
     * Hands the content to the engine; false while it is not available yet, so the next draw
     * tries again.
     */
    protected abstract boolean load();

    @Override
    public void draw() {
        if (!loaded) {
            if (!load()) return;
            loaded = true;
            ListenerManager.Instance().addModelClickedListener(this);
        }
        if (parentMVMatirx == null || projectMatrix == null) return;
        Game.Instance().setModelPoseMatrix(mId, getFinalMatrix());
        Game.Instance().showModel(mId);
    }

    public void unLoadModel() {
        if (!loaded) return;
        loaded = false;
        ListenerManager.Instance().removeModelClickedListener(this);
        Game.Instance().unloadModel(mId);
    }

    @Override
    public void destroy() {
        unLoadModel();
    }
}
