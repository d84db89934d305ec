/*
 * Builds one widget per Item by matching the item's type string, and keeps the list in the same
 * order as the input array. Unknown types add a null entry, so the list length always equals the
 * array length.
 */
package com.drasarex.sdk.widget;

import android.content.Context;

import com.drasarex.sdk.Constants;
import com.drasarex.sdk.data.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget工厂
 *
 */
public class WidgetFactory {

    /**
     * The single instance is created eagerly. The constructor is package-private, so code in other
     * packages goes through Instance().
     */
    private static WidgetFactory _instance = new WidgetFactory();

    public static WidgetFactory Instance() {
        return _instance;
    }

    WidgetFactory() {
    }

    public List<Widget> createWidgets(Item[] arItems, Context ctx) {
        List<Widget> list = new ArrayList<Widget>();
        for (Item arItem : arItems) {
            Widget widget = null;
            // Switching on a String throws NullPointerException if getType returns null.
            switch (arItem.getType()) {
                case "video":
                    widget = new GPVideo(arItem, ctx);
                    break;
                case "image":
                    widget = new GPImage(arItem);
                    break;
                case "text":
                    widget = new GPText(arItem, ctx);
                    break;
                case "link":
                    widget = new GPLink(arItem, ctx);
                    break;
                case "3d":
                    widget = new GPModel(arItem);
                    break;
                case "music":
                    widget = new GPMusic(arItem, ctx);
                    break;
                case "default_video":
                    // The loop flag is set on the Item before the widget is constructed, so the
                    // widget's constructor already sees it.
                    arItem.setLoopPlay(Constants.IS_DEFAULT_VIDEO_LOOPING);
                    widget = new GPDefaultVideoWidget(arItem, ctx);
                    break;
                default:
                    break;
            }
            list.add(widget);
        }
        return list;
    }

}
