/*
 * Dispatches a model-click event for one widget id to listeners from ListenerManager. It finds the
 * first registered clicked-listener that is a Widget with a matching id. It then either passes
 * that widget's AR item to the single click listener or notifies the widget itself.
 */
package com.drasarex.sdk.core;

import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.OnModelClickListener;
import com.drasarex.sdk.listener.OnModelClickedListener;
import com.drasarex.sdk.utils.LogUtil;
import com.drasarex.sdk.widget.Widget;

import java.util.List;

public class GPCallback
{
    void onModelClickedEvent(int widgetId) {

        List<OnModelClickedListener> modelClickedListeners = ListenerManager.Instance().getModelClickedListeners();
        OnModelClickListener modelClickListener = ListenerManager.Instance().getModelClickListener();

        for (OnModelClickedListener listener : modelClickedListeners) {
            if (!(listener instanceof Widget))
            {
                continue;
            }
            Widget widget = (Widget)listener;
            if (widget.getMId() != widgetId) {
                continue;
            }
            // The single click listener takes precedence: when it is set, the matching widget's
            // own onModelClicked is not called.
            if(modelClickListener != null) {
                modelClickListener.onModelClick(widget.getArItem());
            } else {
                listener.onModelClicked(widgetId);
            }
            // Only the first match is handled; if no widget matches, no listener is notified, but
            // the log line still runs.
            break;
        }
        LogUtil.Logi("onModelClickedEvent");
    }
}
