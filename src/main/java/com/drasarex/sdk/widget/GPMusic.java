package com.drasarex.sdk.widget;

import android.content.Context;

import com.drasarex.sdk.core.Game;
import com.drasarex.sdk.data.Item;
import com.drasarex.sdk.utils.FilePath;


/**
 * Music at the item's content URL, played by the shared MediaPlayer while the audio icon
 * (img/audio.png, copied from the assets by ARFragment) shows on the target.
 */
public class GPMusic extends GPWidget {
    public GPMusic(Item item, Context context) {
        super(item);
    }

    @Override
    protected boolean load() {
        Game.Instance().addSimpleLabel(mId, FilePath.Instance().getImgPath() + "audio.png", false, false);
        SingletonMedia.Instance().play(arItem, null);
        return true;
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
}
