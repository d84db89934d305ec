/*
 * Draws the camera background, the game scene and AR widgets on one GL surface, and turns touches
 * into rotate, pinch-scale and animation-toggle requests for those widgets. Recognition callbacks
 * arrive through SingleProcessListener, and like every change to widgetMap they are queued with
 * queueEvent. As a result, widgetMap and state change only on the GL thread, which also reads them
 * in onDrawFrame. Touch handling sets pending values (angles, scale, touchChange) that the next
 * onDrawFrame applies once and clears, and needShot makes that frame read the surface back into a
 * bitmap. onResume registers the listener, opens the camera and resumes the game; onPause undoes
 * this, stops the shared media player and queues destruction of all widgets.
 */
package com.drasarex.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.drasarex.sdk.camera.CameraSource;
import com.drasarex.sdk.camera.RendererController;
import com.drasarex.sdk.core.Gallery;
import com.drasarex.sdk.core.Game;
import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.core.ModelInfo;
import com.drasarex.sdk.core.TargetInfo;
import com.drasarex.sdk.listener.GLCallback;
import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.ShotCallback;
import com.drasarex.sdk.listener.SingleProcessListener;
import com.drasarex.sdk.utils.BitmapUtil;
import com.drasarex.sdk.utils.LogUtil;
import com.drasarex.sdk.widget.GPModel;
import com.drasarex.sdk.widget.GPMusic;
import com.drasarex.sdk.widget.GPVideo;
import com.drasarex.sdk.widget.GPWidget;
import com.drasarex.sdk.widget.SingletonMedia;
import com.drasarex.sdk.widget.Widget;
import com.drasarex.sdk.widget.WidgetFactory;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameView extends GLSurfaceView implements SingleProcessListener, View.OnTouchListener {
    Context mContext;
    MyRenderer mRenderer;
    /**
     * Keys are targetId concatenated with modelId; each value is the widget list built for that
     * target.
     */
    ArrayMap<String, List<Widget>> widgetMap;
    Gallery gallery;
    GLCallback glCallback;
    ShotCallback mShotCallback;

    /**
     * playAnim is the wanted animation state; touchChange marks that it flipped and must be pushed
     * to GPModel widgets on the next frame.
     */
    boolean playAnim = true;
    boolean touchChange = false;
    private float lastX;
    private float lastY;
    /**
     * Per-move rotation angles in degrees and the pinch ratio, written by onTouch and used by the
     * next onDrawFrame.
     */
    private float gpXAngle;
    private float gpYAngle;
    private float gpScale;
    private long touchDownTime;
    private int ONE_TOUCH = 1;
    private int MORE_TOUCH = 2;
    private int currentTouch = ONE_TOUCH;
    /**
     * dis1 is the finger distance from the previous handled pinch step, dis2 the current one.
     */
    private float dis1;
    private float dis2;
    private boolean needScale = false;
    private boolean needRotate = false;
    private long lastTouch = 0;
    /**
     * Move events less than 50 ms after the last handled move are dropped.
     */
    private int TOUCH_INTERVAL = 50;
    private Point startPoint;
    private Point centerPoint;

    /**
     * Set by needShot() and cleared by onDrawFrame after one capture.
     */
    boolean needShot = false;

    public GameView(Context c) {
        super(c);
        mContext = c;
        // Requests an OpenGL ES 2.0 context; GLSurfaceView requires this before setRenderer.
        setEGLContextClientVersion(2);
        mRenderer = new MyRenderer();
        setRenderer(mRenderer);
        // GLSurfaceView accepts setRenderMode only after setRenderer; frames are drawn only when a
        // render is requested or the surface changes.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        widgetMap = new ArrayMap<>();

        startPoint = new Point();
        centerPoint = new Point();
        setOnTouchListener(this);
    }

    public void setGallery(Gallery gallery) {
        this.gallery = gallery;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        LogUtil.Logi("lifecycle: surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        LogUtil.Logi("lifecycle: surfaceDestroyed");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtil.Logi("lifecycle: onDetachedFromWindow");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtil.Logi("lifecycle: onAttachToWindow");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.Logi("lifecycle: onPause");
        // The preview is stopped before the camera is closed, and the listener is removed so no
        // recognition callback queues new widgets after clearWigets is queued.
        CameraSource.Instance().stopPreview();
        CameraSource.Instance().closeCamera();
        RendererController.Instance().release();
        Game.Instance().removeCameraLabel();
        ListenerManager.Instance().removeSingleProcessListener(this);
        SingletonMedia.Instance().getMediaPlayer().stop();
        clearWigets();
        Game.Instance().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.Logi("lifecycle: onResume");

        // Reverse order of onPause: the listener is registered first, then the camera is opened
        // and previewed, then the game resumes.
        ListenerManager.Instance().addSingleProcessListener(this, 0);
        CameraSource.Instance().openCamera(1);
        CameraSource.Instance().startPreview();
        Game.Instance().resume();
    }

    public void pauseMedia() {
        // Runs on the GL thread like all other widgetMap access; only GPVideo and GPMusic widgets
        // are touched.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                int count = widgetMap.size();
                for (int i = 0; i < count; i++) {
                    for (Widget widget : widgetMap.valueAt(i)) {
                        if (widget instanceof GPVideo) ((GPVideo) widget).pause();
                        if (widget instanceof GPMusic) ((GPMusic) widget).pause();
                    }
                }
                // Entries stay in widgetMap so resumeMedia can play them again.
            }
        });
    }

    public void resumeMedia() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                int count = widgetMap.size();
                for (int i = 0; i < count; i++) {
                    for (Widget widget : widgetMap.valueAt(i)) {
                        if (widget instanceof GPVideo) ((GPVideo) widget).play();
                        if (widget instanceof GPMusic) ((GPMusic) widget).play();
                    }
                }
            }
        });
    }

    public void addWidget(final String id, final List<Widget> widgets) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // An existing id keeps its list: a second add with the same id is ignored, not
                // replaced.
                if (!widgetMap.containsKey(id)) widgetMap.put(id, widgets);
            }
        });
    }

    public void removeWidget(final String id) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Removes the list without stopping or destroying its widgets, unlike clearWigets
                // and onLost.
                if (widgetMap.containsKey(id)) widgetMap.remove(id);
            }
        });
    }

    public void clearWigets() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                int count = widgetMap.size();
                for (int i = 0; i < count; i++) {
                    // Each list is destroyed before the map is cleared, so every widget's media is
                    // stopped and its model unloaded.
                    destroyWidgets(widgetMap.valueAt(i));
                }
                widgetMap.clear();
            }
        });
    }

    /** Stops the media of the widgets, unloads their models and destroys them. */
    private static void destroyWidgets(List<Widget> widgets) {
        for (Widget widget : widgets) {
            if (widget instanceof GPVideo) ((GPVideo) widget).stop();
            if (widget instanceof GPMusic) ((GPMusic) widget).stop();
            if (widget instanceof GPWidget) ((GPWidget) widget).unLoadModel();
            widget.destroy();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // ACTION_MASK strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match
        // whichever finger caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // When the game consumes the touch, touchDownTime is not refreshed, so the next UP
                // is timed from an older down and normally is not taken as a tap.
                if (!(Game.Instance().touchEvent(0, (int) event.getX(), (int) event.getY(), 0))) {
                    touchDownTime = System.currentTimeMillis();
                }
                startPoint.set((int) event.getX(), (int) event.getY());
                lastX = event.getX();
                currentTouch = ONE_TOUCH;
                break;
            case MotionEvent.ACTION_UP:
                // A short tap toggles the model animation
                if (System.currentTimeMillis() - touchDownTime < 200) {
                    // Example: a release 150 ms after the recorded down flips playAnim and sets
                    // touchChange; after 250 ms both stay unchanged.
                    playAnim = !playAnim;
                    touchChange = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A throttled event still updates lastX/lastY at the end of the method, so the
                // motion it carried is dropped from rotation.
                if (System.currentTimeMillis() - lastTouch < TOUCH_INTERVAL) {
                    break;
                }

                lastTouch = System.currentTimeMillis();
                if (currentTouch == ONE_TOUCH) {
                    // Both axes are divided by the view width, so a full-width drag is 720
                    // degrees; e.g. 54 px on a 1080 px view gives 36 degrees.
                    gpYAngle = (event.getX() - lastX) / getWidth() * 360 * 2;
                    gpXAngle = (event.getY() - lastY) / getWidth() * 360 * 2;

                    // Only the larger axis is kept, so each step rotates around one axis.
                    if (Math.abs(gpYAngle) > Math.abs(gpXAngle)) {
                        gpXAngle = 0;
                    } else {
                        gpYAngle = 0;
                    }
                    needRotate = true;
                } else if (currentTouch == MORE_TOUCH) {
                    dis2 = getDistance(event);
                    // The scale is incremental: current over previous distance, e.g. 220 / 200 =
                    // 1.1; dis1 is then reset so the next step compares against this one.
                    gpScale = (dis2 / dis1);
                    needScale = true;
                    dis1 = getDistance(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Sets the pinch baseline; getDistance reads pointer index 1, which exists once a
                // second finger is down.
                dis1 = getDistance(event);
                getCenter(event);
                currentTouch = MORE_TOUCH;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger returns to rotate mode.
                currentTouch = ONE_TOUCH;
                break;
            default:
                break;
        }

        // Updated for every action, including throttled moves, so each rotation delta is measured
        // from the latest event seen.
        lastX = event.getX();
        lastY = event.getY();

        return true;
    }

    private float getDistance(MotionEvent event) {
        // Euclidean distance between the first two pointers, e.g. (0,0) and (30,40) give 50.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));//两个手指间的距离
    }

    private void getCenter(MotionEvent event) {
        float x = event.getX(1) + event.getX(0);
        float y = event.getY(1) + event.getY(0);
        // The cast binds before the division, so the sum is truncated and then integer-divided,
        // e.g. 101.6 becomes 101 and then 50.
        centerPoint.set((int) x / 2, (int) y / 2);
    }

    /**
     * A single state shared by all targets gates repeat handling of recognize, track-setup and
     * lost events.
     */
    enum State {
        None,
        Recognized,
        Tracker,
        Lost}

    State state = State.None;

    public void setGlCallback(GLCallback glCallback) {
        this.glCallback = glCallback;
    }

    public void needShot() {
        // Only sets a flag; the capture happens in the next onDrawFrame, so nothing is captured
        // until a frame is drawn.
        needShot = true;
    }

    public void setShotCallback(ShotCallback callback) {
        this.mShotCallback = callback;
    }

    @Override
    public void onRecognized(final TargetInfo info) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // A repeat recognition of a tracking target while already Recognized is ignored;
                // non-tracking targets pass this check.
                if (state == State.Recognized && info.isTracking != 0) return;
                state = State.Recognized;

                // Tracking targets stop after the state change; their widgets are built in
                // onTracking instead.
                if (info.isTracking != 0) return;
                List<Widget> widgets = WidgetFactory.Instance().createWidgets(info.getArItems(), mContext);
                ModelInfo model = gallery.getModelInfo(info.modelId);

                LogUtil.Logi(String.format("recognize model name: %s  modelId: %s targetId: %s", model.name, model.id, info.targetId));
                for (Widget widget : widgets) {
                    widget.setWidth(model.width);
                    widget.setHeight(model.height);

                    // Reaching here means isTracking is 0, so each widget gets the fixed pose for
                    // the model width and can be drawn at once.
                    widget.setFitToDraw(false);
                    if (info.getIsTracking() == 0) {
                        widget.setParentMVMatirx(Global.identifyPose(model.width));
                        widget.setFitToDraw(true);
                    }
                    if (widget instanceof GPWidget)
                        ((GPWidget) widget).initModelTransform(model.width, model.height);
                }
                widgetMap.put(info.targetId + info.modelId, widgets);

                // A newly recognized target starts with animation on and no pending toggle.
                playAnim = true;
                touchChange = false;
            }
        });
    }

    @Override
    public void onTracking(final TargetInfo info) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Widgets are built only when entering Tracker state; later calls while still
                // tracking only update the pose.
                if (state != State.Tracker) {
                    state = State.Tracker;


                    List<Widget> widgets = WidgetFactory.Instance().createWidgets(info.getArItems(), mContext);
                    ModelInfo model = gallery.getModelInfo(info.modelId);
                    LogUtil.Logi("TrackLog", "recognized: " + info.modelId);
                    LogUtil.Logi(String.format("recognize model name: %s  modelId: %s targetId: %s", model.name, model.id, info.targetId));

                    for (Widget widget : widgets) {
                        widget.setWidth(model.width);
                        widget.setHeight(model.height);

                        // For a tracking target the widgets stay hidden until the next onTracking
                        // call supplies a pose.
                        widget.setFitToDraw(false);
                        if (info.getIsTracking() == 0) {
                            widget.setParentMVMatirx(Global.identifyPose(model.width));
                            widget.setFitToDraw(true);
                        }
                        if (widget instanceof GPWidget)
                            ((GPWidget) widget).initModelTransform(model.width, model.height);
                    }
                    // Any list already under the key is stopped, unloaded and destroyed after it
                    // is replaced.
                    List<Widget> old = widgetMap.put(info.targetId + info.modelId, widgets);
                    if (old != null) destroyWidgets(old);

                    playAnim = true;
                    touchChange = false;
                } else {
                    // The entry can be missing while state is still Tracker, e.g. after
                    // removeWidget or clearWigets, which do not change state.
                    List<Widget> widgets = widgetMap.get(info.targetId + info.modelId);
                    if (widgets == null) {
                        LogUtil.Logi("tracker widget is null");
                        return;
                    }

                    for (Widget widget : widgets) {
                        // The tracker pose replaces the parent matrix on each update, and
                        // fitToDraw lets onDrawFrame draw the widget.
                        widget.setParentMVMatirx(info.pose);
                        widget.setFitToDraw(true);
                    }
                }
            }
        });
    }

    @Override
    public void onLost(final TargetInfo info) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Only the first lost event after leaving Lost is handled; repeats return here.
                if (state == State.Lost) return;
                state = State.Lost;

                LogUtil.Logi(String.format("onLost modelId: %s targetId %s", info.modelId, info.targetId));
                // Without this check, remove would return null and the loop below would throw.
                if (!widgetMap.containsKey(info.targetId + info.modelId)) return;
                List<Widget> widgets = widgetMap.remove(info.targetId + info.modelId);
                for (Widget widget : widgets) {
                    widget.setFitToDraw(false);
                    if (widget instanceof GPVideo) ((GPVideo) widget).stop();
                    if (widget instanceof GPMusic) ((GPMusic) widget).stop();
                    if (widget instanceof GPWidget) ((GPWidget) widget).unLoadModel();
                    widget.destroy();
                }
            }
        });
    }

    class MyRenderer implements Renderer {
        /**
         * Reassigned each frame from Global.getIdentifyPose before the pending rotation is
         * applied.
         */
        float[] idenPose = new float[16];


        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig eglconfig) {
            LogUtil.Logi("lifecycle: onSurfaceCreated");
            if (glCallback != null) glCallback.onSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int i, int i1) {
            // i and i1 are the surface width and height in pixels; the controller and game are
            // sized before Game.run starts the game.
            GLES20.glViewport(0, 0, i, i1);

            RendererController.Instance().configScreen(i, i1);
            Game.Instance().setViewSize(i, i1);
            Game.Instance().run();
            LogUtil.Logi("lifecycle: onSurfaceChanged");
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Draw order: camera background first, then the game frame, then widgets on top.
            RendererController.Instance().drawVideoBackground();
            Game.Instance().frame();
            int count = widgetMap.size();
            for (int i = 0; i < count; i++) {
                idenPose = Global.getIdentifyPose();


                // Touch rotation applies only when not tracking; tracked widgets take their pose
                // from onTracking.
                if (needRotate && state != State.Tracker) {
                    Matrix.rotateM(idenPose, 0, gpYAngle, 0, 1, 0);
                    Matrix.rotateM(idenPose, 0, gpXAngle, 1, 0, 0);
                }
                for (Widget widget : widgetMap.valueAt(i)) {
                    if (widget.fitToDraw()) {
                        // Each widget is drawn before its new pose or size is set, so a touch
                        // change appears on the following frame.
                        widget.draw();

                        if (needRotate && state != State.Tracker)
                            widget.setParentMVMatirx(idenPose);

                        if (needScale && state != State.Tracker) {
                            // The size is multiplied, e.g. width 100 with gpScale 1.1 becomes 110,
                            // then the model transform is rebuilt; any widget drawable here during
                            // a pinch must be a GPWidget for the cast.
                            widget.setWidth(widget.getWidth() * gpScale);
                            widget.setHeight(widget.getHeight() * gpScale);
                            ((GPWidget) widget).initModelTransform(widget.getWidth(), widget.getHeight());
                        }

                        // Pushes a tap toggle to animated models only, and only on the frame after
                        // the toggle.
                        if (widget instanceof GPModel && touchChange) {
                            if (playAnim) ((GPModel) widget).playAnim();
                            else ((GPModel) widget).stopAnim();
                        }
                    }
                }

            }
            // The requests are cleared after all entries, so each touch delta is applied once,
            // even when no widget was drawn.
            if (needScale)
                needScale = false;

            if (needRotate)
                needRotate = false;

            if (touchChange) touchChange = false;
            if (needShot) {

                // Reads back the whole surface after all drawing, so the bitmap has the
                // background, game and widgets; the callback runs on the GL thread, and the flag
                // is cleared even with no callback.
                Bitmap output = BitmapUtil.createBitmapFromGLSurface(0, 0, getWidth(), getHeight(), gl);
                if(mShotCallback != null){
                    mShotCallback.onShot(output);
                }
                needShot = false;

            }
        }
    }
}
