/*
 * Turns message codes posted to this handler into UI and engine updates on an ARFragment that is
 * held only weakly, so messages that arrive after the fragment is collected are dropped. A
 * download-complete message carries an Item array, which becomes sized widgets added to the
 * fragment's game view through its event queue. Tracking hides the back image and scan view and
 * stops camera scanning. Losing tracking shows them again and restarts scanning. The bottom menu
 * and share layout change only when their fragment flags are set.
 */
package com.drasarex.sdk;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.drasarex.sdk.core.Game;
import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.data.Item;
import com.drasarex.sdk.widget.GPWidget;
import com.drasarex.sdk.widget.Widget;
import com.drasarex.sdk.widget.WidgetFactory;

import java.lang.ref.WeakReference;
import java.util.List;

public class MyHandler extends Handler {
    public static final int RADIOGROUP = 2;
    public final static int TRACKING = 3;
    public final static int LOST = 4;
    public final static int DOWNLOADCOMPLETE = 1;
    public final static int SHOW_BACK = 5;

    /**
     * Held weakly so a queued message cannot keep a finished fragment alive; handleMessage checks
     * for null before any case runs.
     */
    private final WeakReference<ARFragment> mFragment;
    /**
     * Shared by every instance and bumped once per downloaded batch, which gives widget groups the
     * keys "0", "1", and so on.
     */
    static int id = 0;

    MyHandler(ARFragment fragment) {
        mFragment = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        final ARFragment fragment = mFragment.get();
        if (fragment == null) {
            return;
        }

        switch (msg.what) {
            case DOWNLOADCOMPLETE:
                // msg.obj must hold an Item array; any other object throws ClassCastException
                // here.
                final Item[] items = (Item[]) msg.obj;
                // Widget creation and registration run later through the game view's event queue,
                // not on this handler's thread.
                fragment.gameView.queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        List<Widget> widgets = WidgetFactory.Instance().createWidgets(
                                items, fragment.getActivity());
                        for (Widget w : widgets) {
                            w.setWidth(fragment.modelWidth);
                            w.setHeight(fragment.modelHeight);
                            if (w instanceof GPWidget) {
                                ((GPWidget) w).initModelTransform(fragment.modelWidth, fragment.modelHeight);
                            }
                            w.setParentMVMatirx(Global.identifyPose(fragment.modelWidth));
                            w.setFitToDraw(true);
                        }
                        fragment.gameView.addWidget("" + id++, widgets);
                    }
                });
                break;
            case RADIOGROUP:
                // Clicks are re-enabled only when the fragment shows its bottom menu.
                if (fragment.mShowBottomMenu) {
                    fragment.radioGroup.setClickable(true);
                    fragment.rb_gallery.setClickable(true);
                    fragment.rb_scan.setClickable(true);
                }
                break;
            case TRACKING:
                fragment.backImg.setVisibility(View.INVISIBLE);
                Game.Instance().switchCameraSanning(false);
                if (fragment.mUseDefaultShare) {
                    fragment.cameraLayout.setVisibility(View.VISIBLE);
                }
                fragment.scanView.setVisibility(View.INVISIBLE);
                if (fragment.mShowBottomMenu) {
                    fragment.radioGroup.setVisibility(View.INVISIBLE);
                }
                break;
            case SHOW_BACK:
                fragment.backImg.setVisibility(View.VISIBLE);
                break;
            case LOST:
                fragment.backImg.setVisibility(View.VISIBLE);
                fragment.scanView.setVisibility(View.VISIBLE);
                Game.Instance().switchCameraSanning(true);
                if (fragment.mShowBottomMenu) {
                    fragment.radioGroup.setVisibility(View.VISIBLE);
                }
                if (fragment.mUseDefaultShare) {
                    fragment.cameraLayout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }
}
