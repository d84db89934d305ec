package com.drasarex.sdk.widget;

import com.drasarex.sdk.core.Game;
import com.drasarex.sdk.data.Item;
import com.drasarex.sdk.utils.FilePath;

import java.io.File;

/**
 * A 3D model unpacked in the model folder under the item's file name without its extension (as
 * ARFragment.showItem unpacks it).
 */
public class GPModel extends GPWidget {

    public GPModel(Item item) {
        super(item);
    }

    @Override
    protected boolean load() {
        String fileName = arItem.getFileName();
        int dot = fileName.indexOf('.');
        File dir = new File(FilePath.Instance().getModelPath() + (dot > -1 ? fileName.substring(0, dot) : fileName));
        if (!dir.isDirectory()) return false;
        Game.Instance().loadModel(dir.getPath(), fileName, mId);
        return true;
    }

    public void playAnim() {
        Game.Instance().playAnim(mId);
    }

    public void stopAnim() {
        Game.Instance().stopAnim(mId);
    }
}
