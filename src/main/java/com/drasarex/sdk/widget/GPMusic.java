package com.drasarex.sdk.widget;

import android.content.Context;
import android.media.MediaPlayer;

import com.drasarex.sdk.core.Game;
import com.drasarex.sdk.data.Item;
import com.drasarex.sdk.utils.FilePath;
import com.drasarex.sdk.utils.LogUtil;

import java.io.IOException;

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
        MediaPlayer player = SingletonMedia.Instance().getMediaPlayer();
        try {
            player.reset();
            player.setDataSource(SingletonProxy.getInstance().getProxyUrl(arItem.getContent()));
            player.setLooping(arItem.isLoopPlay());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            LogUtil.Loge("music " + arItem.getContent() + ": " + e);
        }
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
