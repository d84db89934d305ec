package com.drasarex.sdk.widget;

import com.drasarex.sdk.core.Game;
import com.drasarex.sdk.data.Item;

/**
 * The image at the item's content URL, fetched into the image folder first.
 */
public class GPImage extends GPWidget {

    public GPImage(Item item) {
        super(item);
    }

    @Override
    protected boolean load() {
        String path = SingletonProxy.getInstance().getCachedFile(arItem.getContent());
        if (path == null) return false;
        Game.Instance().addSimpleLabel(mId, path, false, false);
        return true;
    }
}
